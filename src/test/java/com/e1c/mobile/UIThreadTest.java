/*
 * Starts the app on a Phone and checks which thread runs each engine callback. Work items and
 * timers dispatched to the engine call back off the main looper's thread, while UI requests, the
 * native loop and TimerImpl ticks run on it. A removed UI request never runs, and a cancelled
 * repeating timer stops ticking. Further cases check that free terminates the engine before
 * unloading libraries and finishes the form without waiting for a pending timer, that a failed
 * forced restart brings the app up again, and that restart relaunches the engine.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.e1c.stubs.NativeEngine;
import com.e1c.stubs.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIThreadTest {
	Phone mPhone = new Phone();

	@After
	public void stop() {
		// JUnit runs this after every test, failed or not, so no test leaves its Phone running
		// into the next.
		mPhone.stop();
	}

	/**
	 * Gives the thread that made the first record of aCall. This needs NativeEngine.threads to
	 * hold one entry per entry of NativeEngine.calls, in the same order.
	 */
	static Thread threadOf(String aCall) {
		return NativeEngine.threads.get(NativeEngine.calls.indexOf(aCall));
	}

	@Test
	public void engineThreadsRunTheirCallbacks() throws Exception {
		mPhone.startApp();
		Thread main = Looper.getMainLooper().getThread();
		UIThread.dispatchWorkItem(7);
		long start = System.nanoTime();
		UIThread.dispatchTimer(8, 300);
		mPhone.runUntil(() -> NativeEngine.calls.contains("UIThread.workItemCallback(7)"));
		assertNotEquals(main, threadOf("UIThread.workItemCallback(7)"));
		mPhone.runUntil(() -> NativeEngine.calls.contains("UIThread.timerCallback(8)"));
		// 300 ms is 300000000 ns, so the timer callback must not arrive before its delay has
		// passed.
		assertTrue(System.nanoTime() - start >= 300000000L);
		assertNotEquals(main, threadOf("UIThread.timerCallback(8)"));

		UIThread.addUIRequest(9);
		Runnable cancelled = UIThread.addUIRequest(10);
		UIThread.removeUIRequest(cancelled);
		// Request 10 was removed before the loop was asked for, so only request 9 reaches the
		// engine when step runs the main looper.
		UIThread.requestLoop();
		mPhone.step(10);
		assertEquals(main, threadOf("UIThread.uiCallback(9)"));
		assertFalse(NativeEngine.calls.contains("UIThread.uiCallback(10)"));
		assertEquals(main, threadOf("UIThread.nativeLoop()"));

		TimerImpl.start(20, 50, false);
		TimerImpl repeating = TimerImpl.start(21, 50, true);
		// At a 50 ms period, three ticks take at least about 150 ms.
		mPhone.runUntil(() -> NativeEngine.callsTo("TimerImpl.tick(21)").size() >= 3);
		repeating.cancel();
		// A tick the timer thread was posting as it was cancelled lands now.
		Thread.sleep(100);
		mPhone.step(10);
		int ticks = NativeEngine.callsTo("TimerImpl.tick(21)").size();
		// 200 ms more would allow about four more ticks at 50 ms, so an unchanged count shows the
		// cancel held.
		Thread.sleep(200);
		mPhone.step(10);
		assertEquals(ticks, NativeEngine.callsTo("TimerImpl.tick(21)").size());
		// The non-repeating timer 20 ticks exactly once, and on the main thread.
		assertEquals(1, NativeEngine.callsTo("TimerImpl.tick(20)").size());
		assertEquals(main, threadOf("TimerImpl.tick(20)"));
	}

	@Test
	public void freeEndsTheEngineAndTheForm() {
		FormImpl form = mPhone.startApp();
		// A timer still waiting does not hold the screen up.
		UIThread.dispatchTimer(8, 60000);
		long start = System.nanoTime();
		UIThread.free();
		mPhone.step(10);
		// The bound of 5 s is far below the 60 s timer still pending.
		assertTrue(System.nanoTime() - start < 5000000000L);
		assertTrue(NativeEngine.calls.contains("UIThread.appTerm()"));
		// indexOf gives -1 for a call never made, so this also fails if unLoadLibs is missing.
		assertTrue(NativeEngine.calls.indexOf("UIThread.unLoadLibs()") > NativeEngine.calls.indexOf("UIThread.appTerm()"));
		assertTrue(form.isFinishing());
		assertNull(UIThread.sSystemCall);
	}

	@Test
	public void failedForceRestartBringsAppUpAgain() {
		FormImpl form = mPhone.startApp();
		NativeEngine.failing.add("UIThread.nativeForceRestart");
		UIThread.forceRestart();
		assertTrue(form.isFinishing());
		assertNull(UIThread.sSystemCall);
		mPhone.step(10);
		assertNotNull(mPhone.running(App.class));
		// The new splash loads the engine again and it shows its first form anew.
		mPhone.runUntil(() -> mPhone.running(FormImpl.class) != null);
		// One appInit comes from the first start and the second from the app brought up again.
		assertEquals(2, NativeEngine.callsTo("UIThread.appInit").size());
	}

	@Test
	public void restartRelaunchesTheEngine() {
		mPhone.startApp();
		UIThread.restart();
		mPhone.step(10);
		assertTrue(NativeEngine.calls.contains("UIThread.relaunch()"));
	}
}

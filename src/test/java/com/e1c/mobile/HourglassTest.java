/*
 * Drives the hourglass dialog through its static calls inside a form started by the FormRun rule,
 * advancing the stub clock with step to cross the appear and disappear delays. Show requests are
 * counted: after two show(true, false) calls, it takes two show(false, true) calls before the
 * dialog goes.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.e1c.stubs.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class HourglassTest {
	@Rule
	public FormRun mRun = new FormRun();

	@Test
	public void spinnerAppearsAfterDelayProgressAtOnceAndBothGoAway() {
		Hourglass.show(true, false);
		Hourglass.show(true, false);
		Hourglass spinner = Hourglass.sDialog;
		// 100 ms before the appear delay the spinner is still hidden; 200 ms later, past the
		// delay, it shows.
		mRun.mPhone.step(Hourglass.HOURGLASS_APPEAR_TIMEOUT - 100);
		assertFalse(spinner.isShowing());
		mRun.mPhone.step(200);
		assertTrue(spinner.isShowing());

		// While it is up the form ignores Back, the menu and touches.
		NativeEngine.calls.clear();
		mRun.mForm.onBackPressed();
		assertFalse(mRun.mForm.onPrepareOptionsMenu(new RoboMenu()));
		assertEquals("[]", NativeEngine.calls.toString());
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		mRun.mForm.onTouchEvent(touch);
		// While the dialog is up the form rewrites a touch into ACTION_CANCEL.
		assertEquals(MotionEvent.ACTION_CANCEL, touch.getActionMasked());

		Hourglass.setMessageStatic("Loading");
		Hourglass.setProgressStatic(40);
		// Setting progress replaces the spinner with a new dialog shown at once, here at 40.
		Hourglass progress = Hourglass.sDialog;
		assertTrue(progress.isShowing());
		assertFalse(spinner.isShowing());
		assertEquals(40, progress.getProgress());

		Hourglass.show(false, true);
		mRun.mPhone.step(Hourglass.HOURGLASS_DISAPPEAR_TIMEOUT + 50);
		assertTrue(progress.isShowing());
		// The second hide balances the two shows, so after the delay the dialog is gone and
		// sDialog is cleared.
		Hourglass.show(false, true);
		mRun.mPhone.step(Hourglass.HOURGLASS_DISAPPEAR_TIMEOUT + 50);
		assertFalse(progress.isShowing());
		assertNull(Hourglass.sDialog);
		// With no dialog up, the form passes Back to the engine again.
		mRun.mForm.onBackPressed();
		assertEquals("[FormImpl.NativeOnBack(1)]", NativeEngine.calls.toString());
	}
}

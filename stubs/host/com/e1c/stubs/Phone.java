package com.e1c.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Host stand-in: plays the phone's part for a Robolectric run, running the main looper and
 * moving Robolectric's clock while the app's own threads work.
 */
public class Phone {
	/**
	 * Runs the main looper and advances the clock by aStepMs at a time until aCondition holds;
	 * fails after aTimeoutMs of real time.
	 */
	public static void waitFor(BooleanSupplier aCondition, long aStepMs, long aTimeoutMs) {
		long end = System.nanoTime() + aTimeoutMs * 1000000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aStepMs));
			if (aCondition.getAsBoolean())
				return;
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void waitFor(BooleanSupplier aCondition) {
		waitFor(aCondition, 20, 20000);
	}
}

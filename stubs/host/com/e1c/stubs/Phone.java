package com.e1c.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.e1c.mobile.App;
import com.e1c.mobile.FormImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host stand-in: plays the phone's part for a Robolectric run. It runs the main looper and moves
 * Robolectric's clock while the app's own threads work, starts each of the app's activities that
 * the app asks for, as Android would, and destroys those that finish.
 */
public class Phone {
	final List<ActivityController<? extends Activity>> mRunning = new ArrayList<>();
	/** Intents for other apps' activities, which this phone only keeps. */
	public final List<Intent> otherIntents = new ArrayList<>();

	/**
	 * Starts the activity that aIntent names and brings it up to the screen.
	 */
	public Activity start(Intent aIntent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>)Class.forName(aIntent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, aIntent);
			mRunning.add(controller);
			// As on a phone, an activity that finishes in onCreate is not started.
			controller.create();
			if (!controller.get().isFinishing())
				controller.start().postCreate(null).resume().visible();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts the app from its launcher and runs it until the engine's first form is on screen.
	 */
	public FormImpl startApp() {
		start(new Intent(RuntimeEnvironment.getApplication(), App.class));
		runUntil(() -> running(FormImpl.class) != null);
		return running(FormImpl.class);
	}

	/**
	 * Turns the phone to aQualifiers ("+land", "+port"); running activities that handle the change
	 * hear of it.
	 */
	public void rotate(String aQualifiers) {
		RuntimeEnvironment.setQualifiers(aQualifiers);
		for (ActivityController<? extends Activity> c : mRunning)
			c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
	}

	/**
	 * The newest running activity of aClass, or null.
	 */
	public <T extends Activity> T running(Class<T> aClass) {
		for (int i = mRunning.size() - 1; i >= 0; i--) {
			Activity a = mRunning.get(i).get();
			if (aClass.isInstance(a))
				return aClass.cast(a);
		}
		return null;
	}

	/**
	 * One step of the phone: aStepMs of clock, the activities asked for started, the finished
	 * ones destroyed.
	 */
	public void step(long aStepMs) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aStepMs));
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			// Android resolves an intent with no component to an activity that matches it, which
			// may be one of this app's; this phone never resolves one and only keeps it in
			// otherIntents.
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName()))
				start(next);
			else
				otherIntents.add(next);
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(mRunning)) {
			if (c.get().isFinishing()) {
				mRunning.remove(c);
				c.pause().stop().destroy();
			}
		}
	}

	/**
	 * Steps the phone by aStepMs at a time until aCondition holds; fails after aTimeoutMs of real
	 * time.
	 */
	public void runUntil(BooleanSupplier aCondition, long aStepMs, long aTimeoutMs) {
		long end = System.nanoTime() + aTimeoutMs * 1000000L;
		while (true) {
			step(aStepMs);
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

	public void runUntil(BooleanSupplier aCondition) {
		runUntil(aCondition, 20, 20000);
	}

	/**
	 * Finishes and destroys every running activity, as when the phone ends the app.
	 */
	public void stop() {
		for (ActivityController<? extends Activity> c : mRunning) {
			c.get().finish();
			c.pause().stop().destroy();
		}
		mRunning.clear();
	}
}

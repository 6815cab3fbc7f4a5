package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.e1c.stubs.Launch;
import com.e1c.stubs.Phone;

import org.junit.rules.ExternalResource;

import java.io.IOException;

/**
 * A rule that starts the app for each test, with an empty UIView as the engine's form content,
 * where a test puts controls as the engine does, and the user's touches on them.
 */
class FormRun extends ExternalResource {
	final Phone mPhone = new Phone();
	FormImpl mForm;
	UIView mRoot;
	long mDownTime;

	@Override
	protected void before() {
		mForm = mPhone.startApp();
		// Handle 100 is the root every test places its controls in.
		mRoot = (UIView)UIView.create(100);
		mRoot.setVisible(true);
		// Without a button bar the root fills the content area.
		FormImpl.setContentStatic(mRoot, false);
		// Lets 10 ms pass so the content is in place before the test begins.
		mPhone.step(10);
	}

	/** Adds the control to the form at the rectangle and shows it, as the engine does. */
	<T extends IView> T place(T aControl, int aLeft, int aTop, int aRight, int aBottom) {
		mRoot.addView((View)aControl);
		// Laid out after it is added, so the rectangle is relative to mRoot.
		aControl.layout(aLeft, aTop, aRight, aBottom);
		aControl.setVisible(true);
		return aControl;
	}

	/** A touch at (aX, aY) of aView, dispatched through its window as the screen does. */
	boolean touch(View aView, int aAction, float aX, float aY) {
		int[] at = new int[2];
		// The event goes in at the root view, so view-local coordinates are shifted by the view's
		// place in the window.
		aView.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// Every later event of a gesture keeps the down time of its ACTION_DOWN.
		if (aAction == MotionEvent.ACTION_DOWN)
			mDownTime = now;
		MotionEvent event = MotionEvent.obtain(mDownTime, now, aAction, at[0] + aX, at[1] + aY, 0);
		boolean handled = aView.getRootView().dispatchTouchEvent(event);
		// The obtained event is returned to the pool once dispatched.
		event.recycle();
		return handled;
	}

	void tap(View aView, float aX, float aY) {
		touch(aView, MotionEvent.ACTION_DOWN, aX, aY);
		touch(aView, MotionEvent.ACTION_UP, aX, aY);
		mPhone.step(10);
	}

	/** A finger drag in aSteps moves of 16 ms each. */
	void drag(View aView, float aX, float aY, float aToX, float aToY, int aSteps) {
		touch(aView, MotionEvent.ACTION_DOWN, aX, aY);
		for (int i = 1; i <= aSteps; i++) {
			mPhone.step(16);
			// Example: from x 0 to 100 in 4 steps the moves go to 25, 50, 75 and 100, so the last
			// move already reaches the end.
			touch(aView, MotionEvent.ACTION_MOVE, aX + (aToX - aX) * i / aSteps, aY + (aToY - aY) * i / aSteps);
		}
		touch(aView, MotionEvent.ACTION_UP, aToX, aToY);
	}

	/** The form's window as drawn now. */
	Bitmap screen() {
		mPhone.step(10);
		View decor = mForm.getWindow().getDecorView();
		// Sized to the decor view; createBitmap throws on a zero width or height, so the window
		// must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Writes the screen to target/<aName>.png, to look at. */
	void shot(String aName) throws IOException {
		Launch.write(screen(), "target/" + aName + ".png");
	}

	/** The pixel at (aX, aY) of aView on the screen. */
	int pixel(Bitmap aScreen, View aView, int aX, int aY) {
		int[] at = new int[2];
		aView.getLocationInWindow(at);
		// Same window offset as touch, so aX and aY are relative to aView.
		return aScreen.getPixel(at[0] + aX, at[1] + aY);
	}

	@Override
	protected void after() {
		mPhone.stop();
	}
}

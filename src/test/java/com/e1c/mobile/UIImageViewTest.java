/*
 * Tests of UIImageView's image loading, fitting, pinch zoom and scrolling, run with native
 * graphics so PNG files really encode and screen pixels can be read. Touch gestures mix mRun.touch
 * for the first finger with twoFingers for the two-pointer events.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIImageViewTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public FormRun mRun = new FormRun();

	/** Two fingers at once, in window coordinates of aView's (0, 0). */
	void twoFingers(UIImageView aView, int aAction, float x0, float y0, float x1, float y1) {
		int[] at = new int[2];
		aView.getLocationInWindow(at);
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[][] xy = {{x0, y0}, {x1, y1}};
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] + xy[i][0];
			coords[i].y = at[1] + xy[i][1];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(mRun.mDownTime, now, aAction, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		mRun.mForm.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void showsImagesScrollsAndZooms() throws Exception {
		UIImageView view = mRun.place((UIImageView)UIImageView.create(40), 0, 0, 200, 200);
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF2040C0);
		File file = mFolder.newFile("picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A file is fitted into the view.
		assertTrue(view.setImageFromFile(file.getPath()));
		// A 400 by 300 picture is scaled by 0.5 into the 200 by 200 view, giving a width of 200.
		assertEquals(200, view.mContent.getWidth());
		assertEquals(0xFF2040C0, mRun.pixel(mRun.screen(), view, 100, 100));
		// A missing file makes setImageFromFile return false.
		assertFalse(view.setImageFromFile(new File(mFolder.getRoot(), "none.png").getPath()));

		// A bitmap larger than the view is shrunk to fit it.
		view.setImage(picture);
		assertEquals(200, view.mContent.getWidth());

		// Two fingers spread twice as far apart zoom in twice.
		mRun.touch(view, MotionEvent.ACTION_DOWN, 50, 50);
		// The second pointer goes down with index 1 shifted into the action.
		twoFingers(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50, 90, 80);
		// The finger distance grows from 50 ((50, 50) to (90, 80)) to 100 ((10, 20) to (90, 80)),
		// so the scale doubles and the width goes from 200 to 400.
		twoFingers(view, MotionEvent.ACTION_MOVE, 10, 20, 90, 80);
		twoFingers(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 90, 80);
		mRun.touch(view, MotionEvent.ACTION_UP, 10, 20);
		assertEquals(400, view.mContent.getWidth());

		// The zoomed image scrolls under the finger.
		mRun.drag(view, 150, 150, 50, 100, 5);
		assertEquals(100, view.getScrollX());
		assertEquals(50, view.getScrollY());
	}
}

package com.e1c.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Device stand-in: Robolectric's SurfaceView gives no canvas. This one's holder draws into a
 * bitmap of the view's size, once the view has one, and keeps the last frame posted.
 */
@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {
	@RealObject
	SurfaceView mView;
	BitmapHolder mHolder;

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		if (mHolder == null)
			mHolder = new BitmapHolder();
		return mHolder;
	}

	/**
	 * The last frame posted, or null before the first one.
	 */
	public Bitmap getFrame() {
		return mHolder == null ? null : mHolder.mFrame;
	}

	class BitmapHolder extends FakeSurfaceHolder {
		Bitmap mBitmap;
		volatile Bitmap mFrame;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public synchronized Canvas lockCanvas(Rect aDirty) {
			// The dirty rectangle is ignored and the canvas covers the whole bitmap, where Android
			// clips drawing to that rectangle.
			int w = mView.getWidth();
			int h = mView.getHeight();
			if (w <= 0 || h <= 0)
				return null;
			if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h)
				mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			return new Canvas(mBitmap);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas aCanvas) {
			mFrame = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, mView.getWidth(), mView.getHeight());
		}
	}
}

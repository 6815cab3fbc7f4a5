/*
 * Long-clickable UIView whose painting is done natively: onDraw clips the canvas to the area
 * inside the border, rounded when a corner radius is set, and passes the clip bounds to
 * NativeOnDraw.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Rect;

public class UIView2 extends UIView {
	public static IView create(long aNativeView) {
		return(new UIView2(aNativeView));
	}
	boolean mCacheEnabled;
	static Rect sClip = new Rect();
	public UIView2(long aNativeView) {
		super(aNativeView);
		setLongClickable(true);
	}
	public void enableCaching(boolean aEnable) {
		super.setDrawingCacheEnabled(aEnable);
		mCacheEnabled = aEnable;
	}
    public native void NativeOnDraw(long aNativeView, Canvas aCanvas, Rect aInvalidateRect);
	@Override
	public void onDraw(Canvas aCanvas) {
		if(mCornerRadius > 0) {
			try  {
				aCanvas.clipPath(Utils.getRoundRect(mBorderWidth, mBorderWidth, getWidth() - mBorderWidth, getHeight() - mBorderWidth, mCornerRadius));
           } catch(UnsupportedOperationException e) {
        	   // Rounded clipping is disabled for all views, and this draw falls back to a
        	   // rectangle.
        	   sClipPathSupported = false;
        	   setCornerRadius(0);
        	   aCanvas.clipRect(mBorderWidth, mBorderWidth, getWidth() - mBorderWidth, getHeight() - mBorderWidth);
           }
		} else {
			aCanvas.clipRect(mBorderWidth, mBorderWidth, getWidth() - mBorderWidth, getHeight() - mBorderWidth);
		}
		aCanvas.getClipBounds(sClip);
		// A border at least half the view's size empties the clip (width 10 with border 5 gives
		// 5..5), which skips native drawing.
		if(!sClip.isEmpty()) {
			NativeOnDraw(mNativeView, aCanvas, sClip);
		}
	}
}

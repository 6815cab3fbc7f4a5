/*
 * A scrollable, pinch-zoomable image view tied to a native view handle. setImage lays a bitmap out
 * at scale 1 and then shrinks it if it is larger than the view. The two touch handlers share the
 * pinch state: start distance, start scale, midpoint and the zooming flag. On each pinch move they
 * call setScale, which rebuilds the image matrix and resizes both the image child and the scroll
 * content. Border, corner and background setters all change the one GradientDrawable installed by
 * init, so init must run first.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class UIImageView extends BiDirectionalScrollView implements IView {

	/**
	 * Handle of the native peer; dettachNative sets it to 0.
	 */
	long mNativeView;

	public static IView create(long aNativeView) {
		return new UIImageView(aNativeView);
	}

	public UIImageView(Context context) {
		super(context);
		init();
	}

	public UIImageView(long aNativeView) {
		super(UIThread.getCurContext());
		mNativeView = aNativeView;
		init();
	}

	/**
	 * Only child of the scroll view; it draws the bitmap through mMatrix and is resized to the
	 * scaled image size.
	 */
	ImageView mContent;
	int mImageWidth;
	int mImageHeight;
	Matrix mMatrix = new Matrix();
	PointF mMiddlePoint = new PointF();
	float mOldDist;
	boolean mZooming;
	float mSavedScale;
	/**
	 * Current zoom relative to the bitmap's pixel size, kept within MIN_SCALE..MAX_SCALE by
	 * setScale.
	 */
	float mScale = 1f;
	static final float MIN_SCALE = 0.1f;
	static final float MAX_SCALE = 10f;
	/**
	 * Finger spacing in pixels at or below which a pinch is not started or updated, which avoids
	 * dividing by a tiny start distance.
	 */
	static final float MIN_DISTANCE = 10f;
	static char[] sBuffer = new char[10000];
	/**
	 * Kept so a later color change reapplies the same stroke width, and the reverse for
	 * mBorderColor.
	 */
	int mBorderWidth;
	int mBorderColor;

	private void init() {
		this.setVisibility(View.INVISIBLE);
		this.setVerticalFadingEdgeEnabled(false);
		this.setHorizontalFadingEdgeEnabled(false);
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setColor(0xFF000000 | (int) (Math.random() * 0x00FFFFFF));
		this.setBackgroundDrawable(background);
		mContent = new ImageView(this.getContext());
		mContent.setScaleType(ImageView.ScaleType.MATRIX);
		super.addView(mContent);
	}

	/**
	 * Resets to scale 1 and lays the image out at its natural size, offset by the padding, before
	 * shrinking it to fit.
	 */
	public void setImage(Bitmap aImage) {
		mImageWidth = aImage.getWidth();
		mImageHeight = aImage.getHeight();
		mContent.setImageBitmap(aImage);
		mMatrix.reset();
		mContent.setImageMatrix(mMatrix);
		final int left = getPaddingLeft();
		final int top = getPaddingTop();
		mContent.layout(left, top, left + mImageWidth, top + mImageHeight);
		setContentSize(mImageWidth, mImageHeight);
		mScale = 1f;
		layoutToMaxSize(getWidth(), getHeight());
	}

	/**
	 * decodeFile yields null for a missing or undecodable file, and then false is returned with no
	 * change; otherwise the image is scaled to fit the view, which may enlarge it.
	 */
	public boolean setImageFromFile(String url) {
		Bitmap bmp = BitmapFactory.decodeFile(url);
		if (bmp != null) {
			setImage(bmp);
			layoutToFit(getWidth(), getHeight());
			return true;
		}
		return false;
	}

	public void setVisible(boolean aVisible) {
		this.setVisibility(aVisible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public boolean getFocus() {
		return this.requestFocus();
	}

	private void setBorder(int aWidth, int aColor) {
		GradientDrawable background = (GradientDrawable) getBackground();
		background.setStroke(aWidth, aColor);
	}

	public void setBorderWidth(int aWidth) {
		mBorderWidth = aWidth;
		setBorder(aWidth, mBorderColor);
		// Padding equal to the stroke width keeps the image inside the border.
		this.setPadding(aWidth, aWidth, aWidth, aWidth);
	}

	public void setBorderColor(int aColor) {
		mBorderColor = aColor;
		setBorder(mBorderWidth, aColor);
	}

	public void setCornerRadius(int aRadius) {
		GradientDrawable background = (GradientDrawable) getBackground();
		background.setCornerRadius(aRadius + 1.5f);
	}

	public void setBackgroundColor(int color) {
		GradientDrawable background = (GradientDrawable) getBackground();
		background.setColor(color);
	}

	@SuppressLint("FloatMath")
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of the first two pointers, used as the pinch's scale origin.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Multiplies mScale by the factor and clamps the result; for example mScale 2 and factor 8
	 * give 16, clamped to 10. When the clamped scale equals mScale nothing is relaid out. The
	 * translation that the pivot scaling adds is removed, so the image's top-left stays at the
	 * content origin. Sizes are rounded: a 333-pixel edge at 0.5 becomes 167.
	 */
	private void setScale(float scale, float px, float py) {
		float newScale = mScale * scale;
		if (newScale > MAX_SCALE)
			newScale = MAX_SCALE;
		if (newScale < MIN_SCALE)
			newScale = MIN_SCALE;
		if (newScale != mScale) {
			final int left = getPaddingLeft();
			final int top = getPaddingTop();
			mScale = newScale;
			mMatrix.reset();
			mMatrix.postScale(newScale, newScale, px, py);
			float[] values = new float[9];
			mMatrix.getValues(values);
			mMatrix.postTranslate(-values[Matrix.MTRANS_X], -values[Matrix.MTRANS_Y]);
			mContent.setImageMatrix(mMatrix);
			int width = (int) ((mImageWidth * newScale) + 0.5f);
			int height = (int) ((mImageHeight * newScale) + 0.5f);
			mContent.layout(left, top, left + width, top + height);
			setContentSize(width, height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean saveZooming = mZooming;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (mZooming) {
				mZooming = false;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				onSecondaryPointerUp(ev);
			} else
				super.onInterceptTouchEvent(ev);
			// Up events are always consumed here, whether or not a pinch was running.
			return true;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mOldDist = spacing(ev);
			if (mOldDist > MIN_DISTANCE) {
				mSavedScale = mScale;
				midPoint(mMiddlePoint, ev);
				mZooming = true;
			}
			break;
		}
		// saveZooming keeps the event claimed on the event that ends a pinch as well.
		if ((mZooming || saveZooming) && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		return mZooming || saveZooming
				|| super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean saveZooming = mZooming;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (mZooming) {
				mZooming = false;
				onSecondaryPointerUp(ev);
			} else {
				super.onTouchEvent(ev);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mZooming) {
				float newDist = spacing(ev);
				if (newDist > MIN_DISTANCE) {
					// Each move rescales from the scale saved at pinch start by the total distance
					// ratio, given relative to the scale shown now. This avoids compounding ratios
					// from one move to the next.
					setScale(mSavedScale * newDist / mOldDist / mScale, mMiddlePoint.x,
							mMiddlePoint.y);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mOldDist = spacing(ev);
			if (mOldDist > MIN_DISTANCE) {
				mSavedScale = mScale;
				midPoint(mMiddlePoint, ev);
				mZooming = true;
			}
			break;
		}
		return mZooming || saveZooming || super.onTouchEvent(ev);
	}

	/**
	 * Logs this view behind one '|' per depth level; depth 2 gives "||2: ...".
	 */
	public void traceViews(int aDepth) {
		String tmp = "";
		for (int i = 0; i < aDepth; i++)
			tmp += '|';
		Utils.trace(tmp + aDepth + ": " + this + " vis=" + getVisibility()
				+ ", rect=" + getLeft() + "," + getTop() + "," + getRight()
				+ "," + getBottom());
	}

	public native void NativeOnScroll(long aNativeView, int x, int y);

	public void dettachNative() {
		mNativeView = 0;
	}

	public boolean isParent(View aView) {
		return aView != null && aView == getParent();
	}

	@Override
	public void addView(View child) {
		Utils.warning(this + ".addView( " + child + " )");
	}

	public void removeView(View child) {
		Utils.warning(this + ".removeView( " + child + " )");
	}

	/**
	 * Shrinks the image to fit the view, but only when that fit is not above 1 and smaller than
	 * the current scale. It never enlarges past the pixel size and never overrides a smaller zoom.
	 */
	void layoutToMaxSize(int aWidth, int aHeight) {
		int availableWidth = aWidth - (getPaddingLeft() + getPaddingRight());
		int availableHeight = aHeight - (getPaddingTop() + getPaddingBottom());
		if (mImageWidth > 0 && mImageHeight > 0) {
			float scaleW = (float) availableWidth / mImageWidth;
			float scaleH = (float) availableHeight / mImageHeight;
			float scale = Math.min(scaleW, scaleH);
			if (scale < mScale && scale <= 1f) {
				// The factor is relative to mScale, so setScale lands on the fit scale.
				setScale(scale / mScale, 0, 0);
			}
		}
	}

	/**
	 * Unlike layoutToMaxSize, always moves to the fit scale, which can enlarge the image up to
	 * MAX_SCALE. Example: an 800x200 image in a 400x300 area gives min(0.5, 1.5) = 0.5. A
	 * zero-size image is skipped, which avoids dividing by zero.
	 */
	void layoutToFit(int aWidth, int aHeight) {
		int availableWidth = aWidth - (getPaddingLeft() + getPaddingRight());
		int availableHeight = aHeight - (getPaddingTop() + getPaddingBottom());
		if (mImageWidth > 0 && mImageHeight > 0) {
			float scaleW = (float) availableWidth / mImageWidth;
			float scaleH = (float) availableHeight / mImageHeight;
			float scale = Math.min(scaleW, scaleH);
			// Relative to mScale, so the image is re-laid-out whenever it is not shown at the fit.
			setScale(scale / mScale, 0, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			layoutToMaxSize(r - l, b - t);
		}
		super.onLayout(changed, l, t, r, b);
	}


	@Override
	public void attachViewToParent(View child, int index,
			ViewGroup.LayoutParams params) {
		super.attachViewToParent(child, index, params);
	}
	
	@Override
	public void detachViewFromParent(View child) {
		super.detachViewFromParent(child);
	}

	public void updateButtons() {
		Utils.warning(this + ".updateButtons()");
	}
}

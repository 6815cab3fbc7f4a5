/*
 * A scroll view for both directions, tied to a native handle, that starts invisible. Its
 * GradientDrawable background is edited by the border, corner and color setters. Layout changes
 * and scroll moves are forwarded to native, and scrollTo passes targets through fixCoord with the
 * viewport and content sizes. onDraw clips to the area inside the border, rounded when a radius is
 * set, and when native drawing is on it passes the canvas and a nonempty clip to NativeOnDraw. It
 * also handles the form's positive and negative buttons and fetches their names from native.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

public class UIScrollView extends BiDirectionalScrollView implements IView, View.OnClickListener {

	long mNativeView;
	int mBorderWidth;
	int mBorderColor;
	/**
	 * Turned on by enableNativeDraw; onDraw calls NativeOnDraw only while it is true.
	 */
	boolean mEnableNativeDraw;
	/**
	 * A value of 0 means a plain rectangular clip.
	 */
	int mCornerRadius;

	/**
	 * Shared by all instances: after one clipPath failure, every scroll view uses a radius of 0.
	 */
	static boolean sClipPathSupported = true;
	/**
	 * Scratch rectangle reused by onDraw across all instances.
	 */
	static Rect sClip = new Rect();

	public static IView create(long aNativeView){
		return new UIScrollView( aNativeView );
	}

	private void initBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Every setter below casts the background to GradientDrawable, so it must stay one.
        drawable.setColor(Color.TRANSPARENT); // initialize it with the fully transparent background color
        this.setBackgroundDrawable(drawable);
	}

	public UIScrollView(long aNativeView) {
		super(UIThread.getCurContext());
		mNativeView = aNativeView;
		setVisibility(INVISIBLE);
		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		initBackground();
		setPadding(0, 0, 0, 0);
		setSmoothScrollingEnabled(false);
	}

	@Override
	public void traceViews(int aDepth) {

		String tmp = "";
		for( int i=0; i<aDepth; i++ )
			tmp += "|";
		Utils.trace(tmp + aDepth + ": " + this + " vis=" + this.getVisibility() +
			", rect=" + this.getLeft() + "," + this.getTop() + "," + this.getRight() + "," + this.getBottom() );

		// Every child is cast to IView here, so each child must implement it.
		int count = this.getChildCount();
		for( int i=0; i< count; i++ )
		{
			((IView)this.getChildAt( i )).traceViews( aDepth+1);
		}
	}

	@Override
	public void dettachNative() {
		mNativeView = 0;
	}

	@Override
	public boolean isParent(View view) {
		return ((view != null) && (view == getParent()));
	}

	public void onClick(View view) {
		// Clicks from any other view are ignored.
		if (view.getId() == R.id.formPositiveButton)
			NativeOnButtonPressed(mNativeView, true);
		else if (view.getId() == R.id.formNegativeButton)
			NativeOnButtonPressed(mNativeView, false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Reapplies the current scroll so the new size goes through the fixCoord limits in
		// scrollTo.
		scrollTo( getScrollX(), getScrollY() );
		// Native hears about layout only when the bounds changed.
		if (changed) {
			NativeOnLayout(mNativeView, l, t, r, b);
		}
	}

	@Override
	public void setVisible(boolean aVisible) {
		this.setVisibility( aVisible ? VISIBLE : INVISIBLE );
	}

	@Override
	public boolean getFocus()
	{
		return requestFocus();
	}

	private void setBorder( int aWidth, int aColor ) {

		GradientDrawable gd = (GradientDrawable)getBackground();
		gd.setStroke(aWidth, aColor);
	}

	@Override
	public void setBorderWidth(int aWidth) {
		mBorderWidth = aWidth;
		setBorder( aWidth, mBorderColor );
	}

	@Override
	public void setBorderColor(int aColor) {
		mBorderColor = aColor;
		setBorder( mBorderWidth, aColor );
	}

	@Override
	public void setCornerRadius(int aRadius) {

		// The background gets radius + 1 while the clip uses the radius itself; for example, 8
		// gives background corners of 9.
		if (aRadius > 0 && sClipPathSupported) {
			mCornerRadius = aRadius;
			GradientDrawable gd = (GradientDrawable)getBackground();
			gd.setCornerRadius(mCornerRadius + 1);
		}
		else {
			mCornerRadius = 0;
			GradientDrawable gd = (GradientDrawable)getBackground();
			gd.setCornerRadius(0);
		}
	}

	@Override
	public void setBackgroundColor(int aColor) {
		final GradientDrawable gd = (GradientDrawable)getBackground();
		gd.setColor(aColor);
	}

	@Override
	public void scrollTo(int aX, int aY) {
		// Ignored with no child, since there is no content to scroll.
		if (getChildCount() > 0) {
			int x = fixCoord(aX, getWidth() - getPaddingRight() - getPaddingLeft(), mContentWidth);
			int y = fixCoord(aY, getHeight() - getPaddingBottom() - getPaddingTop(), mContentHeight);
			// Calls super only when the position really changes.
			if (x != getScrollX() || y != getScrollY()) {
				super.scrollTo(x, y);
			}
		}
	}

	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged( l, t, oldl, oldt );
		NativeOnScroll(mNativeView, l, t);
	}

	@Override
	public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
		super.attachViewToParent(child, index, params);
	}

	@Override
	public void detachViewFromParent(View child) {
		super.detachViewFromParent(child);
	}

    public native void NativeOnLayout(long aNativeView, int l, int t, int r, int b);
    public native void NativeOnScroll(long aNativeView, int l, int t);
    public native void NativeOnButtonPressed(long aNativeView, boolean positive);
    public native String NativeGetButtonName(long aNativeView, boolean positive);

	public void setButtons(FormImpl aForm)
	{
		aForm.setButtons(NativeGetButtonName(mNativeView, true), NativeGetButtonName(mNativeView, false),
			mNativeView, this);
	}

	public void enableNativeDraw(boolean aEnable)
	{
		mEnableNativeDraw = aEnable;
	}

	@Override
	public void onDraw(Canvas aCanvas)
	{
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		// The clip rectangle is in scrolled coordinates: width 200, border 2 and scrollX 50 give l
		// = 52 and r = 248.
		int l = mBorderWidth + scrollX;
		int t = mBorderWidth + scrollY;
		int r = getWidth() - mBorderWidth + scrollX;
		int b = getHeight() - mBorderWidth + scrollY;

		if( mCornerRadius > 0 ) {
			try {
				aCanvas.clipPath( Utils.getRoundRect( l, t, r, b, mCornerRadius ) );
			}
			catch (UnsupportedOperationException e) {
				sClipPathSupported = false;
				setCornerRadius(0);
				aCanvas.clipRect( l, t, r, b );
			}
		}
		else {
			aCanvas.clipRect( l, t, r, b );
		}

		if( mEnableNativeDraw )
		{
			aCanvas.getClipBounds( sClip );
			if( !sClip.isEmpty() )
				NativeOnDraw( mNativeView, aCanvas, sClip );
		}
	}

	public native void NativeOnDraw(long aNativeView, Canvas aCanvas, Rect aRect);
	@Override
	public void updateButtons()
	{
		// Only the form's current content view pushes its button names to the form.
		if( FormImpl.sContentView == this )
			setButtons( FormImpl.sActivity );
	}
}

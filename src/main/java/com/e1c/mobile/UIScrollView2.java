/*
 * Wraps a two-way scroll container as a view that native code drives through the handle in
 * mNativeView. The scrollBy and scrollTo overrides clamp requests to the content size stored by
 * setContentRect and report them through NativeOnScroll instead of moving the view, except that
 * scrollBy scrolls directly when mAutoScroll is false. setContentRect moves the view through the
 * base scrollTo, which skips that clamping. The border, corner and colour setters all cast and
 * change the GradientDrawable background made in the constructor, and onDraw clips to the area
 * inside the border.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

public class UIScrollView2 extends BiDirectionalScrollView implements IView
{
	public static IView create(long aNativeView)
	{
		return new UIScrollView2(aNativeView);
	}
	
	/**
	 * The setters below cast getBackground() to GradientDrawable, so this drawable must stay the
	 * background. The transparent fill shows nothing until setBackgroundColor is called.
	 */
	private void initBackground()
	{
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.RECTANGLE);
		d.setColor(Color.TRANSPARENT);
		setBackgroundDrawable(d);
	}
	
	public UIScrollView2(long aNativeView)
	{
		super(UIThread.getCurContext());
		mNativeView = aNativeView;
		// The view starts hidden. setVisible(false) uses INVISIBLE, so the view keeps its space in
		// the layout.
		setVisibility(View.INVISIBLE);
		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setSmoothScrollingEnabled(false);		
		initBackground();
		setPadding(0, 0, 0, 0);
	}
		
	public void setVisible(boolean aVisible)
	{
		setVisibility(aVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public boolean getFocus()
	{
		return requestFocus();
	}
	
	/**
	 * The stroke always takes both width and colour, so setBorderWidth and setBorderColor each
	 * keep the other value in a field.
	 */
	private void setBorder(int aWidth, int aColor)
	{
		((GradientDrawable)getBackground()).setStroke(aWidth, aColor);
	}
	
	public void setBorderWidth(int aWidth)
	{
		mBorderWidth = aWidth;
		setBorder(aWidth, mBorderColor);
	}
	
	public void setBorderColor(int aColor)
	{
		mBorderColor = aColor;
		setBorder(mBorderWidth, aColor);
	}
	
	/**
	 * A radius is kept only while sClipPathSupported is true. Once onDraw clears that flag, every
	 * radius becomes 0. The background radius is one more than mCornerRadius, so 8 gives a clip
	 * radius of 8 and a drawn radius of 9.
	 */
	public void setCornerRadius(int aRadius)
	{
		if (aRadius > 0 && sClipPathSupported)
		{
			mCornerRadius = aRadius;
			((GradientDrawable)getBackground()).setCornerRadius(mCornerRadius + 1);
		}
		else
		{
			mCornerRadius = 0;
			((GradientDrawable)getBackground()).setCornerRadius(0);
		}
	}
	
	public void setBackgroundColor(int color)
	{
		((GradientDrawable)getBackground()).setColor(color);
	}
	
	/**
	 * Each depth level adds one bar to the prefix, so depth 2 prints "||2:". The method recurses
	 * into each child, and each child must implement IView or the cast throws.
	 */
	public void traceViews(int aDepth)
	{
		String tmp = "";
		int i;
		for (i = 0; i < aDepth; i++) {
			tmp = tmp + "|";
		}
		Utils.trace(tmp + aDepth + ": " + this + " vis=" + getVisibility() + ", rect=" + getLeft() + ","
				+ getTop() + "," + getRight() + "," + getBottom());
		int count = getChildCount();
		for (i = 0; i < count; i++)
		{
			IView view = (IView)getChildAt(i);
			view.traceViews(aDepth + 1);
		}
	}
		
	public void dettachNative()
	{
		mNativeView = 0L;
	}
	
	public void scrollBy(int dx, int dy)
	{
		if (mAutoScroll)
		{
			int scrollX = getScrollX();
			int scrollY = getScrollY();
			// fixCoord gets the target, the visible size inside the padding and the content size.
			// Subtracting scrollX turns the clamped target back into a delta. Native code is told
			// only when either delta is non-zero.
			dx = fixCoord(scrollX + dx, getWidth() - getPaddingRight() - getPaddingLeft(), mContentWidth) - scrollX;
			dy = fixCoord(scrollY + dy, getHeight() - getPaddingBottom() - getPaddingTop(), mContentHeight) - scrollY;
			if (dx != 0 || dy != 0)
			{
				NativeOnScroll(mNativeView, dx, dy, false);
			}
		}
		else
		{
			super.scrollBy(dx, dy);
		}		
	}
	
	/**
	 * The clamped position is sent as absolute (true), and the view is not moved here.
	 */
	public void scrollTo(int x, int y)
	{
		x = fixCoord(x, getWidth() - getPaddingRight() - getPaddingLeft(), mContentWidth);
		y = fixCoord(y, getHeight() - getPaddingBottom() - getPaddingTop(), mContentHeight);
		NativeOnScroll(mNativeView, x, y, true);	
	}
	
	protected int computeVerticalScrollExtent()
	{
		int visHeight = getHeight() - getPaddingBottom() - getPaddingTop();
		int result = 0;
		if (visHeight > 0)
		{
			// The extent is at least the visible height and grows with the content. For example,
			// visible 400 and content 7000 give max(400, max(1000, 700)) = 1000. A height of zero
			// returns 0 and avoids the division.
			result = Math.max(visHeight, Math.max(mContentHeight / 7, mContentHeight * 40 / visHeight));
		}
		return result;
	}

	/**
	 * Same rule as computeVerticalScrollExtent, using widths.
	 */
	protected int computeHorizontalScrollExtent()
	{
		int visWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int result = 0;
		if (visWidth > 0)
		{
			result = Math.max(visWidth, Math.max(mContentWidth / 7, mContentWidth * 40 / visWidth));
		}
		return result;		
	}

	public void setContentRect(int x, int y, int width, int height)
	{
		mContentWidth = width;
		mContentHeight = height;
		// The base scrollTo is called so the clamping override and NativeOnScroll are bypassed.
		super.scrollTo(x, y);
	}

	public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params)
	{
		super.attachViewToParent(child, index, params);
	}
	
	public void detachViewFromParent(View child)
	{
		super.detachViewFromParent(child);
	}
	
	public boolean isParent(View view)
	{
		return (view != null) && (view == getParent());
	}
	
	public void onDraw(Canvas canvas)
	{
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		// The canvas is already offset by the scroll position, so the inner rectangle, inset by
		// mBorderWidth, is shifted by that position to stay on the visible frame.
		if (mCornerRadius > 0)
		{
			try
			{
				canvas.clipPath(Utils.getRoundRect(mBorderWidth + scrollX, mBorderWidth + scrollY, 
					getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY, mCornerRadius));
			}
			catch (UnsupportedOperationException e)
			{
				// The first UnsupportedOperationException turns off rounded clipping for every
				// instance through the static flag. It then drops this view's radius and clips to
				// a plain rectangle.
				sClipPathSupported = false;
				setCornerRadius(0);
				canvas.clipRect(mBorderWidth + scrollX, mBorderWidth + scrollY, 
					getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY);
			}
		}
		else
		{
			canvas.clipRect(mBorderWidth + scrollX, mBorderWidth + scrollY, 
				getWidth() - mBorderWidth + scrollX, getHeight() - mBorderWidth + scrollY);
		}
	}
	
	/**
	 * Each child is made focusable. ViewGroup children offer focus to their own descendants first,
	 * and SelfDrawingView children get child drawing cache before being added.
	 */
	public void addView(View child)
	{
		child.setFocusable(true);
		child.setFocusableInTouchMode(true);
		if (child instanceof ViewGroup)
		{
			((ViewGroup)child).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
		if (child instanceof SelfDrawingView)
		{
			((SelfDrawingView)child).setChildrenDrawnWithCacheEnabled(true);
		}
		super.addView(child);
	}
	
	public void updateButtons()
	{
		Utils.warning(this + ".updateButtons()");
	}
		
	long mNativeView;
	int mBorderWidth;
	int mBorderColor;
	int mCornerRadius;
		
    public native void NativeOnScroll(long aNativeView, int aDeltaX, int aDeltaY, 
															boolean aAbsolute);
	
	static boolean sClipPathSupported = true;
}

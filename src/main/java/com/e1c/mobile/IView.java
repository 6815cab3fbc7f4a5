/*
 * Lists the operations a host view offers to the rest of the code: position and layout, focus and
 * visibility queries, invalidation, adding, removing, attaching and detaching child views, and
 * background, border and corner styling, plus button update, native detach and tracing calls.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public interface IView {
	public int getBottom();
	public int getLeft();
	public int getRight();
	public int getTop();

	public boolean getFocus();
	public boolean hasFocus();
	public boolean isFocusable();
	public int getVisibility();
	public ViewParent getParent();

	public void layout(int l, int t, int r, int b);
	public void invalidate();
	public void invalidate(int l, int t, int r, int b);
	public void postInvalidate();
	public void postInvalidate(int left, int top, int right, int bottom);
	public void bringToFront();
	public void addView(View aView);

	public void attachViewToParent(View view, int i, ViewGroup.LayoutParams layoutparams);
	public void detachViewFromParent(View view);

	public void updateButtons();

	public void setBackgroundColor(int intColor);
	public void setBorderColor(int aRGB);
	public void setBorderWidth(int intWidth);
	public void setCornerRadius(int intRadius);

	public void clearFocus();
	public void setVisible(boolean aVisible);
	public void setEnabled(boolean aEnabled);
	public void removeView(View aView);
	public boolean isParent(View aParent);
	public void dettachNative();
	public void traceViews(int intPref);

}

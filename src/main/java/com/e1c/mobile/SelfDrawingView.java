package com.e1c.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Container that draws itself (so subclasses' onDraw runs) and leaves its children where the
 * engine puts them with layout().
 */
public class SelfDrawingView extends ViewGroup {
	public SelfDrawingView(Context aContext) {
		this(aContext, null);
	}
	public SelfDrawingView(Context aContext, AttributeSet aAttrs) {
		this(aContext, aAttrs, 0);
	}
	public SelfDrawingView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		// A ViewGroup skips onDraw by default; clearing the flag lets subclasses draw.
		setWillNotDraw(false);
	}
	/**
	 * Left empty so children keep the bounds set by layout(); placing them here would move them.
	 */
	@Override
	protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
	}
	/**
	 * Reachable from the package: UIScrollView2 sets it on the containers it holds.
	 */
	@Override
	public void setChildrenDrawnWithCacheEnabled(boolean aEnabled) {
		super.setChildrenDrawnWithCacheEnabled(aEnabled);
	}
}

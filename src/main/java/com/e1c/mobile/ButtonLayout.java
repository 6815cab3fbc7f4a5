package com.e1c.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Horizontal bar that holds a dialog's buttons between its spacers.
 */
public class ButtonLayout extends LinearLayout {
	/**
	 * Two-argument constructor so the bar can be inflated from a layout XML.
	 */
	public ButtonLayout(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}
}

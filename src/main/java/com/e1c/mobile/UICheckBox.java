/*
 * A check box tied to a native object by its handle, which reports the checked state to native
 * code after each click. It is created invisible and sized to its own measured size, so it has
 * bounds before any parent lays it out. The IView container and border calls, which a check box
 * doesn't support, only log a warning.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class UICheckBox extends CheckBox implements IView, View.OnClickListener {

    public static IView create (long aNativeView) {
        return new UICheckBox (aNativeView);
    }

    /**
     * Handle passed back on click; dettachNative sets it to 0.
     */
    long mNativeView;
    
    public native void NativeOnClick (long aCallbackObject, boolean aChecked);
    
    public UICheckBox (long aNativeView) {
        super (UIThread.getCurContext());

        mNativeView = aNativeView;
        setVisibility (INVISIBLE);
        // A spec of 0 is UNSPECIFIED with size 0, so this measures the box's natural size. The
        // layout below uses the larger of that size and the suggested minimum, e.g. measured 40
        // against a minimum of 48 gives 48.
        measure (0, 0);
        layout (0, 0, Math.max (getMeasuredWidth (), getSuggestedMinimumWidth ()), Math.max (getMeasuredHeight (), getSuggestedMinimumHeight ()));
        setOnClickListener (this);
    }
    
    @Override
    public void onClick (View aCheckBox) {
        // CompoundButton toggles its state before the listener runs, so this sends the new state.
        NativeOnClick (mNativeView, isChecked ());
    }
    
    @Override
    public void setVisible (boolean aVisible) {
        // INVISIBLE keeps the box's layout space, unlike GONE.
        setVisibility (aVisible ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean getFocus () {
        // Returns whether the focus request succeeded.
        return requestFocus ();
    }
    
    public void traceViews (int aDepth) {
        // One "|" per depth level, e.g. depth 1 logs "|1: ..." followed by visibility and bounds.
        String tmp = "";
        for (int i = 0; i < aDepth; i++) {
            tmp += "|";
        }
        Utils.trace (tmp + aDepth + ": " + this + " vis=" + getVisibility () + ", rect=" + getLeft () + "," + getTop () + "," + getRight () + "," + getBottom ());
    }

    @Override
    public void dettachNative () {
        mNativeView = 0;
    }

    @Override
    public boolean isParent (View aView) {
        return aView != null && aView == getParent();
    }
    
    /**
     * A check box can't hold children; only logs a warning.
     * @param aChild
     */
    @Override
    public void addView (View aChild) {
        Utils.warning (this + ".addView()");
    }
 
    /**
     * A check box can't hold children; only logs a warning.
     * @param aChild
     */
    @Override
    public void removeView (View aChild) {
        Utils.warning (this + ".removeView()");
    }

    @Override
    public void attachViewToParent (View aChild, int aIndex, ViewGroup.LayoutParams aLayoutParams) {
        Utils.warning (this + ".attachViewToParent()");
    }

    @Override
    public void detachViewFromParent (View aChild) {
        Utils.warning (this + ".detachViewFromParent()");
    }

    @Override
    public void setBorderWidth (int aBorderWidth) {
        Utils.warning (this + ".setBorderWidth()");
    }

    @Override
    public void setBorderColor (int aBorderColor) {
        Utils.warning (this + ".setBorderColor()");
    }

    @Override
    public void setCornerRadius (int aCornerRadius) {
        Utils.warning (this + ".setCornerRadius()");
    }
    
    @Override
    public void updateButtons() {
        Utils.warning (this + ".updateButtons()");
    }
}

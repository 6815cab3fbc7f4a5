/*
 * A push button tied to a native object by its handle, which reports clicks to native code through
 * NativeOnClick. It starts invisible, is shown and hidden through setVisible, and its text gravity
 * can be changed one axis at a time. The IView container and border calls, which a button doesn't
 * support, only log a warning.
 */
package com.e1c.mobile;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class UIButton extends Button implements IView , View.OnClickListener {
    
    public static IView create (long aNativeView) {
        return new UIButton (aNativeView);
    }

    /**
     * Handle passed back on click; dettachNative sets it to 0.
     */
    long mNativeView;
    
    public static native void NativeOnClick (long aCallbackObject);
    
    public UIButton (long aNativeView) {
        super (UIThread.getCurContext());

        mNativeView = aNativeView;
        // Stays hidden until setVisible(true) is called.
        setVisibility (INVISIBLE);
        setOnClickListener (this);
        
        // Starts with no gravity bits, so setHGravity and setVGravity each fill in one axis from
        // zero.
        setGravity (Gravity.NO_GRAVITY);
    }
    
    @Override
    public void setVisible (boolean aVisible) {
        // INVISIBLE keeps the button's layout space, unlike GONE.
        setVisibility (aVisible ? VISIBLE : INVISIBLE);
    }
    @Override
    public boolean getFocus() {
        return requestFocus ();
    }
    
    /**
     * The size goes straight to the paint, so it is in pixels.
     */
    public void setTypeface (Typeface aTypeface, float aTextSize) {
        getPaint ().setTextSize (aTextSize);
        super.setTypeface (aTypeface);
    }

    // keeps the vertical bits, replaces the horizontal ones
    public void setHGravity (int aGravity) {
        // e.g. current TOP (0x30) with argument CENTER_HORIZONTAL (0x01) gives 0x31.
        setGravity ((getGravity () & Gravity.VERTICAL_GRAVITY_MASK) | (aGravity & Gravity.HORIZONTAL_GRAVITY_MASK));
    }

    // keeps the horizontal bits, replaces the vertical ones
    public void setVGravity (int aGravity) {
        // e.g. current 0x31 with argument BOTTOM (0x50) gives 0x51.
        setGravity ((getGravity () & Gravity.HORIZONTAL_GRAVITY_MASK) | (aGravity & Gravity.VERTICAL_GRAVITY_MASK));
    }
    
    public void traceViews (int aDepth) {
        // One "|" per depth level, e.g. depth 2 logs "||2: ..." followed by visibility and bounds.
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
     * A button can't hold children; only logs a warning.
     * @param aChild
     */
    @Override
    public void addView (View aChild) {
        Utils.warning (this + ".addView()");
    }
 
    /**
     * A button can't hold children; only logs a warning.
     * @param aChild
     */
    @Override
    public void removeView (View aChild) {
        Utils.warning (this + ".removeView()");
    }

    @Override
    public void onClick (View aSender) {
        // Reports only clicks on this button itself.
        if (aSender == this) {
            NativeOnClick (mNativeView);
        }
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
    public void onLayout (boolean aIsChanged, int aLeft, int aTop, int aRight, int aBottom) {
        // When the bounds change, remeasures to exactly the new width and height.
        if (aIsChanged) {
            measure (MeasureSpec.makeMeasureSpec(aRight - aLeft, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(aBottom - aTop, MeasureSpec.EXACTLY));
        }
    }
    
    @Override
    public void updateButtons() {
        Utils.warning (this + ".updateButtons()");
    }
}

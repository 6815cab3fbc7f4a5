/*
 * A calculator dialog whose display is written by native code: each key press goes to native code
 * as that key's index in BUTTON_IDS, and native code updates the display through setText, addText
 * and backspace. While shown it is registered as a window of the FormImpl current at that time. On
 * dismissal it unregisters, reports NativeOnDismiss and drops its native handle. The view calls of
 * IView that a dialog lacks return fixed values with a warning, or do nothing.
 */
package com.e1c.mobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class UICalculator extends Dialog implements IView, DialogInterface.OnDismissListener, View.OnClickListener {
    
    public static IView create (long aNativeView) {
        return new UICalculator (aNativeView);
    }

    long mNativeView;

    LinearLayout mLayout;
    EditText     mEditText;
    /**
     * Form the dialog was registered with in show; onDismiss unregisters it and clears it.
     */
    FormImpl     mForm;
    
    public native void NativeOnClick (long aCallbackObject, int aButtonId);
    public native void NativeOnDismiss (long aCallbackObject);
    
    public UICalculator (long aNativeView) {
        super (UIThread.getCurContext());
        // Window features must be requested before setContentView.
        getWindow ().requestFeature (Window.FEATURE_NO_TITLE);

        mNativeView = aNativeView;
        
        setContentView (R.layout.calculator);  
        mLayout = (LinearLayout)findViewById (R.id.calculatorLayout);
        mEditText = (EditText)findViewById (R.id.calculatorEdit);
        // The display can't be focused and shows no cursor, so it can't be typed into directly;
        // text arrives only through the key handlers.
        mEditText.setFocusable (false);
        mEditText.setFocusableInTouchMode (false);
        mEditText.setCursorVisible (false);
        // Needs the content view set above, since the buttons are found by their layout ids.
        adjustButtons ();
        setOnDismissListener (this);
    }
    
    /**
     * The order sets the index native code gets for each key: k0 to k9 are 0 to 9, k00 is 10, kDot
     * 11, and on to kOk at 23. Reordering the array changes every code after the change.
     */
    static final int[] BUTTON_IDS = { R.id.k0, R.id.k1, R.id.k2, R.id.k3, R.id.k4, R.id.k5, R.id.k6, R.id.k7, R.id.k8, R.id.k9, R.id.k00,
        R.id.kDot, R.id.kPlus, R.id.kMinus, R.id.kMul, R.id.kDiv, R.id.kNeg, R.id.kInv, R.id.kClr, R.id.kCe, R.id.kPrc, R.id.kDel, R.id.kEval, R.id.kOk };
    // renumbers the buttons by their index so the native side gets that index on click
    public void adjustButtons () {
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            // After setId(i) the original layout id no longer finds the button, so this loop works
            // only once per dialog.
            Button b = (Button) findViewById (BUTTON_IDS[i]) ;
            b.setId (i);
            b.setOnClickListener (this);
        }
    }
    
    @Override
    public void onDismiss (DialogInterface aSender) {
        if (mForm != null) {
            mForm.unregisterWindow (this);
            mForm = null;
        }
        // When setVisible(false) started the dismissal, the handle is already 0 by this point.
        NativeOnDismiss (mNativeView);
        dettachNative ();
    }
    
    @Override
    public void show () {
        // Captures the current form so that onDismiss unregisters from the same form.
        mForm = FormImpl.sActivity;
        if (mForm != null) {
            mForm.registerWindow (this);
        }
        super.show ();
    }
    
    @Override
    public void setVisible (boolean aVisible) {
        if (aVisible) {
            show ();
        } else {
            // Detaches before dismissing, so the dismiss callback passes a zero handle to native
            // code.
            dettachNative ();
            dismiss ();
        }
    }

    @Override
    public int getLeft () {
        Utils.warning (this + ".getLeft()");
        return 0;
    }

    @Override
    public int getRight () {
        Utils.warning (this + ".getRight()");
        return 0;
    }

    @Override
    public int getTop () {
        Utils.warning (this + ".getTop()");
        return 0;
    }

    @Override
    public int getBottom () {
        Utils.warning (this + ".getBottom()");
        return 0;
    }

    @Override
    public void layout (int l, int t, int r, int b) {
    }

    @Override
    public void setEnabled (boolean aIsEnabled) {
    }

    @Override
    public boolean isFocusable () {
        Utils.warning (this + ".isFocusable()");
        return false;
    }

    @Override
    public boolean getFocus () {
        Utils.warning (this + ".getFocus()");
        return false;
    }

    /**
     * Reports VISIBLE regardless of whether the dialog is showing.
     */
    @Override
    public int getVisibility () {
        Utils.warning (this + ".getVisibility()");
        return View.VISIBLE;
    }

    @Override
    public void invalidate () {
        Utils.warning (this + ".invalidate()");
    }

    @Override
    public void invalidate (int l, int t, int r, int b) {
        Utils.warning (this + ".invalidate( " + l + ", " + t + ", " + r + ", " + b + " )");
    }

    @Override
    public void postInvalidate () {
        Utils.warning (this + ".postInvalidate()");
    }

    @Override
    public void postInvalidate (int l, int t, int r, int b) {
        Utils.warning (this + ".postInvalidate( " + l + ", " + t + ", " + r + ", " + b + " )");
    }

    public void setText(CharSequence text) {
        mEditText.setText (text);    
    }
    
    public void addText(CharSequence text) {
        mEditText.getText().append(text);    
    }
    
    public void backspace() {
        // Removes the last character, e.g. "12.5" becomes "12."; an empty display is left as it
        // is.
        Editable ed = mEditText.getText();
        if (ed.length() > 0) {
            ed.replace(ed.length() - 1, ed.length(), "");
        }
    }
    
    public String getText() {
        return mEditText.getText().toString();
    }

    public void traceViews (int aDepth) {
        String tmp = "";
        for (int i = 0; i < aDepth; i++) {
            tmp += "|";
        }
        // One "|" per depth level before the depth, then the dialog's string form.
        Utils.trace (tmp + aDepth + ": " + this);
    }

    @Override
    public void dettachNative () {
        mNativeView = 0;
    }

    @Override
    public boolean isParent (View aView) {
        // getParent returns null here, so this returns false for any argument.
        return aView != null && aView == getParent();
    }
    
    /**
     * The calculator can't hold children; only logs a warning.
     * @param aChild
     */
    @Override
    public void addView (View aChild) {
        Utils.warning (this + ".addView()");
    }
 
    /**
     * The calculator can't hold children; only logs a warning.
     * @param aChild
     */
    @Override
    public void removeView (View aChild) {
        Utils.warning (this + ".removeView()");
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
    public void setBackgroundColor (int aColor) {
        Utils.warning (this + ".setBackgroundColor()");
    }

    @Override
    public boolean hasFocus () {
        Utils.warning (this + ".hasFocus()");
        return false;
    }

    @Override
    public void clearFocus () {
        Utils.warning (this + ".clearFocus()");
    }

    @Override
    public void bringToFront () {
        Utils.warning (this + ".bringToFront()");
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
    public ViewParent getParent () {
        return null;
    }

    @Override
    public void updateButtons() {
        Utils.warning (this + ".updateButtons()");
    }

    @Override
    public void onClick (View aSender) {
        // The id is the key's index from adjustButtons, not its layout id.
        NativeOnClick (mNativeView, aSender.getId ());
    }
}

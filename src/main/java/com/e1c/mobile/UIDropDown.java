/*
 * Shows a UIList in a popup window below an anchor, and keeps a static stack of open dropdowns so
 * the back key and dismissAll can close them newest first. The anchor is either the given view,
 * when it has an edit field, or a zero-handle UIView placeholder laid out inside the given view
 * group at the setAnchorRect rectangle and moved on scroll. setAnchorRect must precede
 * setAnchorView, and both setAnchorView and setContentView must precede setVisible(true), which
 * sizes the popup and shows or updates it. Closes go through dismiss; if the dismiss listener is
 * still set, onDismiss then calls NativeOnDissapear.
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.Vector;

class UIDropDown extends PopupWindow implements IView, PopupWindow.OnDismissListener {
    /**
     * When true, setVisible opens the popup without the soft keyboard and hides an open keyboard.
     */
    boolean mModalState;
    /**
     * Fixed popup height: 120 passed through Utils.dp2px.
     */
    int mGeneralHeight;
    View mAnchorView;
    UIList mList;
    boolean mHasEdit;
    UIView mVirtualView;
    /**
     * Rectangle in window coordinates; setAnchorView and the scroll listener turn it into the
     * parent's content coordinates.
     */
    Rect mVirtualViewRect;

    long mNativeView;

    /**
     * Open dropdowns in registration order; the last element is the one onBack closes.
     */
    static Vector<UIDropDown> sDropdowns = new Vector<>();

    public static IView create(long aNativeView) {
        return new UIDropDown(aNativeView);
    }

    UIDropDown(long aNativeView) {
        // Uses the auto-complete text view style, whose background padding is read later when
        // sizing the list.
        super(UIThread.getCurContext(), null,
                android.R.attr.autoCompleteTextViewStyle);

        mNativeView = aNativeView;
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setOutsideTouchable(true);
        mGeneralHeight = Utils.dp2px(UIThread.getCurContext(), 120);

    }

    public static void dismissAll() {
        // Walks backwards because each dismiss calls unregister and removes its entry; a forward
        // walk would skip elements.
        for (int i = sDropdowns.size() - 1; i >=0; i--) {
            sDropdowns.get(i).dismiss();
        }
    }

    /**
     * Returns true when a dropdown was open and has been closed, false when none was open.
     */
    public static boolean onBack() {
        boolean res = sDropdowns.size() > 0;
        if (res) {
            sDropdowns.lastElement().dismiss();
        }

        return res;
    }


    public void register() {
        // Keeps each dropdown in the stack at most once.
        if (sDropdowns.contains(this)) {
            return;
        }
        sDropdowns.add(this);
    }

    public void unregister() {
        sDropdowns.remove(this);
    }

    /**
     * Call before setAnchorView; without a rectangle, a non-edit anchor falls back to the view
     * itself.
     */
    public void setAnchorRect(int left, int top, int right, int bottom) {
        mVirtualViewRect = new Rect(left, top, right, bottom);
    }


    public void setAnchorView(IView view, boolean hasEdit) {
        setInputMethodMode(hasEdit
                ? PopupWindow.INPUT_METHOD_NEEDED
                : PopupWindow.INPUT_METHOD_NOT_NEEDED);

        // Without an edit field, anchor to a placeholder view placed at the requested rectangle
        if (!hasEdit && mVirtualViewRect != null) {
            // The view must be a ViewGroup here, since the placeholder is added to it.
            ViewGroup parent = ((ViewGroup) view);

            int[] loc = new int[2];
            parent.getLocationInWindow(loc);

            // Offset from window to the parent's content coordinates: a parent at window x 100
            // scrolled by 30 gives dx -70, so rect.left 150 lands at 80.
            int dx = - loc[0] + parent.getScrollX();
            int dy = - loc[1] + parent.getScrollY();

            mVirtualView = new UIView(0);
            parent.addView(mVirtualView);

            mVirtualView.layout(mVirtualViewRect.left + dx, mVirtualViewRect.top + dy,
                    mVirtualViewRect.right + dx, mVirtualViewRect.bottom + dy);

            // Registered on the placeholder's tree and removed again in dismiss.
            ViewTreeObserver vto = mVirtualView.getViewTreeObserver();
            if (vto != null) {
                vto.addOnScrollChangedListener(mOnScrollChangedListener);
            }

            mAnchorView = mVirtualView;
        } else {
            mAnchorView = (View) view;
        }

        mHasEdit = hasEdit;
    }

    public void setContentView(UIList aList) {
        mList = aList;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            View content = mList;
            int w = mAnchorView.getWidth();
            int anchorDX = 0;

            // Without an edit field the popup may grow past the anchor. The list's natural width
            // plus background padding is compared with the screen: if wider, the popup takes the
            // screen width and shifts left by the anchor's x; if only wider than the anchor, it
            // shifts left so the right edges align. Example: an anchor 200 wide at x 300 with list
            // 260 plus padding 20 gives w 280 and anchorDX -80; a total of 800 on a 720 screen
            // gives w 720 and anchorDX -300.
            if (!mHasEdit) {
                Rect padding = new Rect();
                super.getBackground().getPadding(padding);
                int paddingWidth = padding.left + padding.right;
                int screenW = Utils.getScreenWidth();
                // measure(0, 0) passes UNSPECIFIED for both sides, giving the list's natural size.
                content.measure(0, 0);
                int totalW = content.getMeasuredWidth() + paddingWidth;

                int [] anchorViewLocation = new int[2];
                mAnchorView.getLocationInWindow(anchorViewLocation);

                int anchorViewX = anchorViewLocation[0];

                if (totalW > screenW) {
                    w = screenW;
                    anchorDX = -anchorViewX;
                } else if(totalW > w) {
                    w = totalW;
                    anchorDX = mAnchorView.getWidth() - w;
                }
            }

            // An open popup is resized and moved in place, which is the path the scroll listener
            // takes.
            if (isShowing()) {
                setWidth(w);
                setHeight(mGeneralHeight);
                update(mAnchorView, anchorDX, 0, w, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                setInputMethodMode(
                        mModalState
                        ? PopupWindow.INPUT_METHOD_NOT_NEEDED
                        : PopupWindow.INPUT_METHOD_NEEDED);

                if (mModalState && FormImpl.sActivity != null) {
                    FormImpl.sActivity.hideKeyboard();
                }

                // Set on every show because hiding and onDismiss both clear it.
                setOnDismissListener(this);

                super.setContentView(content);

                setWidth(w);
                setHeight(mGeneralHeight);
                setWindowLayoutMode(w, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Registered before showing so onBack and dismissAll can find it.
                register();
                showAsDropDown(mAnchorView, anchorDX, 0);
            }

            //set padding to list
            Rect padding = new Rect();
            super.getBackground().getPadding(padding);

            // The list is laid out inside the background padding of the popup's set width and
            // height.
            mList.update(padding.left, padding.top, getWidth() - padding.right, getHeight() - padding.bottom);
        } else if (isShowing()) {
            // Clearing the listener first means a hide requested through setVisible does not call
            // NativeOnDissapear.
            setOnDismissListener(null);
            dismiss();

            super.setContentView(null);
        }
    }

    /**
     * Every close passes here: the placeholder and its scroll listener go first, then the stack
     * entry, then the window.
     */
    public void dismiss() {
        if (mVirtualView != null) {
            ViewGroup parent = (ViewGroup) mVirtualView.getParent();
            ViewTreeObserver vto = mVirtualView.getViewTreeObserver();
            if (vto != null) {
                vto.removeOnScrollChangedListener(mOnScrollChangedListener);
            }
            if (parent != null) {
                parent.removeView(mVirtualView);
            }
            mVirtualView = null;
        }

        unregister();
        super.dismiss();
    }

    @Override
    public void onDismiss() {
        // Runs after a close with the listener still set, such as through onBack or dismissAll,
        // then clears the listener and the content view.
        this.NativeOnDissapear(mNativeView);

        setOnDismissListener(null);
        super.setContentView(null);
    }

    public void setModalState(boolean modal) {
        mModalState = modal;
    }

    public native void NativeOnDissapear(long nativeView);

    @Override
    public void setBorderWidth(int aWidth) {
        Utils.warning(this + ".setBorderWidth()");
    }

    @Override
    public void setBorderColor(int aColor) {
        Utils.warning(this + ".setBorderColor()");
    }

    @Override
    public void setCornerRadius(int aRadius) {
        Utils.warning(this + ".setCornerRadius()");
    }

    @Override
    public void setBackgroundColor(int color) {
        Utils.warning(this + ".setBackgroundColor()");
    }

    @Override
    public boolean getFocus() {
        // requestFocus below only logs and returns false, so this is always false.
        return requestFocus();
    }

    @Override
    public void traceViews(int aDepth) {
        String tmp = "";
        for (int i = 0; i < aDepth; i++) {
            tmp += "|";
        }
        Utils.trace(tmp + aDepth + ": " + this);
    }

    @Override
    public void dettachNative() {
        mNativeView = 0;
    }

    @Override
    public boolean isParent(View view) {
        // getParent returns null, so this is false for any argument.
        return view != null && view == this.getParent();
    }

    @Override
    public void addView(View view) {
        Utils.warning(this + ".addView()");
    }

    @Override
    public void removeView(View view) {
        Utils.warning(this + ".removeView()");
    }

    @Override
    public int getLeft() {
        Utils.warning(this + ".getLeft()");

        return 0;
    }

    @Override
    public int getRight() {
        Utils.warning(this + ".getRight()");

        return 0;
    }

    @Override
    public int getTop() {
        Utils.warning(this + ".getTop()");

        return 0;
    }

    @Override
    public int getBottom() {
        Utils.warning(this + ".getBottom()");

        return 0;
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Unlike layout, this logs a warning.
        Utils.warning(this + ".setEnabled()");
    }

    public boolean requestFocus() {
        Utils.warning(this + ".requestFocus()");

        return false;
    }

    @Override
    public int getVisibility() {
        Utils.warning(this + ".getVisibility()");

        return View.VISIBLE;
    }

    @Override
    public void invalidate() {
        Utils.warning(this + ".invalidate()");

    }

    @Override
    public void invalidate(int left, int top, int right, int bottom) {
        Utils.warning(this + ".invalidate()");
    }

    @Override
    public void postInvalidate() {
        Utils.warning(this + ".postInvalidate()");

    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom) {
        Utils.warning(this + ".postInvalidate( "+left+", "+top+", "+right+", "+bottom+" )");

    }

    @Override
    public boolean hasFocus() {
        Utils.warning(this + ".hasFocus()");
        return false;
    }

    @Override
    public void clearFocus() {
        Utils.warning(this + ".clearFocus()");
    }

    @Override
    public void bringToFront() {
        Utils.warning(this + ".bringToFront()");
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        Utils.warning(this + ".attachViewToParent()");
    }

    @Override
    public void detachViewFromParent(View child) {
        Utils.warning(this + ".detachViewFromParent()");
    }

    @Override
    public ViewParent getParent() {
        return null;
    }

    public void updateButtons() {
        Utils.warning(this + ".updateButtons()");
    }

    // Keeps the placeholder anchor in place while the parent scrolls
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        // Recomputes the window-to-parent offset, lays out the placeholder again and calls
        // setVisible(true), which takes the update branch since the popup is showing.
        public void onScrollChanged() {
            if (mVirtualView != null && isShowing()) {
                ViewGroup parent = (ViewGroup) mVirtualView.getParent();

                int[] loc = new int[2];
                parent.getLocationInWindow(loc);

                int dx = - loc[0] + parent.getScrollX();
                int dy = - loc[1] + parent.getScrollY();

                mVirtualView.layout(mVirtualViewRect.left + dx, mVirtualViewRect.top + dy,
                                    mVirtualViewRect.right + dx, mVirtualViewRect.bottom + dy);
                setVisible(true);
            }
        }
    };
}

/*
 * Shows a titleless dialog listing rows that native code fills through addRow and setTitle, and
 * reports the chosen row back through NativeOnClick with the stored native handle. Each row's id
 * is stamped onto its list view in the adapter, so the click handler reads the id straight from
 * the clicked view. show registers the dialog with the current FormImpl activity, and onDismiss
 * unregisters it, sends -1 and zeroes the handle. The remaining IView geometry, focus and drawing
 * calls are stubs that log a warning and return fixed values.
 */
package com.e1c.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog is its own dismiss and row-click listener, so every callback reaches the object that
 * holds the native handle.
 */
public class UIContextMenu extends Dialog implements IView, DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

    /**
     * Native peer handle passed to each native call; once dettachNative sets it to 0, callbacks
     * still fire but carry 0.
     */
    long mNativeView;
    /**
     * Activity registered with in show; kept so onDismiss unregisters from that same form even if
     * FormImpl.sActivity has changed since.
     */
    FormImpl mForm;
    ListView mList;
    private ArrayList<Item> mItems = new ArrayList<Item>();
    ContextAdapter mAdapter;

    public static IView create(long aNativeView) {
        return new UIContextMenu(aNativeView);
    }

    public UIContextMenu(long aNativeView) {
        super(UIThread.getCurContext());
        mNativeView = aNativeView;
        // Window features must be requested before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.context_menu);

        this.setOnDismissListener(this);

        // The adapter wraps mItems, so rows must be added through mAdapter for the list to be
        // notified.
        mAdapter = new ContextAdapter(getContext(), R.layout.context_menu_item, mItems);

        mList = (ListView) findViewById(R.id.context_menu_list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
    }

    /**
     * Row model; ArrayAdapter shows toString, so the row text is mName.
     */
    class Item {
        String mName;

        int mId;
        boolean mEnabled;

        Item(String aText, int aId, boolean aEnabled) {
            mName = aText;
            mId = aId;
            mEnabled = aEnabled;
        }

        public String toString() {
            return mName;
        }
    }

    class ContextAdapter extends ArrayAdapter<Item> {
        public ContextAdapter(Context context, int textViewResourceId, List<Item> objects) {
            super(context, textViewResourceId, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row and fills its text from Item.toString.
            View view = super.getView(position, convertView, parent);
            Item item = getItem(position);

            // The row id is reported back to native code on click
            view.setId(item.mId);
            // Disabled rows are drawn disabled; isEnabled keeps their clicks from the list.
            view.setEnabled(item.mEnabled);

            return view;
        }

        /**
         * ListView asks this per position, so a row added with aEnabled false never reaches
         * onItemClick.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItem(position).mEnabled;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregisters only once; mForm is null if show found no activity.
        if (mForm != null) {
            mForm.unregisterWindow(this);
            mForm = null;
        }

        // -1 is sent in place of a row id on every close; the handle is then zeroed so later
        // callbacks carry 0.
        NativeOnClick(mNativeView, -1);
        dettachNative();
    }

    @Override
    public void show() {
        mForm = FormImpl.sActivity;
        if (mForm != null) {
            mForm.registerWindow(this);
        }

        super.show();
    }

    /**
     * Hiding zeroes the handle before dismissing, so the -1 that onDismiss sends goes out with
     * handle 0, not the live one.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            show();
        } else {
            dettachNative();
            this.dismiss();
        }
    }

    public void setTitle(String aTitle) {
        TextView view = (TextView) findViewById(R.id.context_menu_title);
        // A null or empty title hides the title view with GONE, so it takes no space.
        if (aTitle != null && aTitle.length() > 0) {
            view.setVisibility(View.VISIBLE);
            view.setText(aTitle);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void addRow(String aText, int aId, boolean aEnabled) {
        // Appends to mItems and refreshes the list; duplicate ids are kept as separate rows.
        mAdapter.add(new Item(aText, aId, aEnabled));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The view id was set to Item.mId in getView, so a row added with id 7 sends
        // NativeOnClick(handle, 7).
        NativeOnClick(mNativeView, view.getId());
    }

    /**
     * Geometry getters here only log a warning and return 0.
     */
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

    /**
     * Ignored, as is setEnabled below.
     */
    @Override
    public void layout(int left, int top, int right, int bottom) {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    /**
     * Receives the native handle and either a row id or -1.
     */
    public native void NativeOnClick(long nativeView, int id);

    @Override
    public boolean isFocusable() {
        Utils.warning(this + ".isFocusable()");

        return false;
    }

    @Override
    public boolean getFocus() {
        Utils.warning(this + ".getFocus()");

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
        Utils.warning(this + ".invalidate( " + left + ", " + top + ", " + right + ", " + bottom + " )");

    }

    @Override
    public void postInvalidate() {
        Utils.warning(this + ".postInvalidate()");

    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom) {
        Utils.warning(this + ".postInvalidate( " + left + ", " + top + ", " + right + ", " + bottom + " )");

    }

    /**
     * Prefixes one '|' per depth level, so depth 3 logs "|||3: " followed by this object.
     */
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
        // getParent always returns null here, so this is false for every argument.
        return view != null && view == this.getParent();
    }

    public void addView(View view) {
        Utils.warning(this + ".addView()");
    }

    public void removeView(View view) {
        Utils.warning(this + ".removeView()");
    }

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
    public void setBackgroundColor(int aColor) {
        Utils.warning(this + ".setBackgroundColor()");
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

    /**
     * Reports no parent, which makes isParent false.
     */
    @Override
    public ViewParent getParent() {
        return null;
    }

    public void updateButtons() {
        Utils.warning(this + ".updateButtons()");
    }
}

/*
 * A dialog message box that reports button clicks and closing to native code. It reports through a
 * native view handle or, when there is none, through a one-shot callback handle. Buttons get ids
 * 0, 1, 2… in the order they are added, and that id is what gets reported; -1 means cancel, back
 * or dismissal. show registers the dialog with the current form and installs the dismiss listener,
 * dismiss unregisters it, and hide removes the listener first so that closing reports nothing.
 * Most other IView members only log a warning.
 */
package com.e1c.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class UIMessageBox extends Dialog implements View.OnClickListener, IView,
		Dialog.OnCancelListener, Dialog.OnDismissListener {

	/**
	 * Form the dialog was registered with in show, so dismiss can unregister from that same one.
	 */
	FormImpl mForm;

	long mNativeView;
	long mCallback;
	View.OnClickListener mListener;

	public static IView create(long aNativeView) {
		return new UIMessageBox(aNativeView, 0);
	}

	/**
	 * Not bound to a native view, so the result goes only to aCallback, once, through onClick or
	 * onDismiss.
	 */
	public static void showUnlinked(String aTitle, String aMessage,
			String aButton1, String aButton2, long aCallback) {
		UIMessageBox dialog = new UIMessageBox(0, aCallback);
		dialog.setTitle(aTitle);
		dialog.setMessage(aMessage);
		dialog.addButton(aButton1);
		if (aButton2 != null)
			dialog.addButton(aButton2);
		dialog.show();
	}

	/**
	 * Both handles are 0, so nothing is reported to native code; only aListener sees the clicks.
	 * It must be set before addButton, which reads mListener when each button is made.
	 */
	public static UIMessageBox showError(int aMessageId, int aButton1,
			int aButton2, View.OnClickListener aListener) {
		UIMessageBox dialog = new UIMessageBox(0, 0);
		dialog.setTitle(R.string.error);
		dialog.setOnClickListener(aListener);
		dialog.setMessage(aMessageId);
		dialog.addButton(aButton1);
		if (aButton2 != 0)
			dialog.addButton(aButton2);
		dialog.show();
		return dialog;
	}

	/**
	 * Source of button ids; it starts at 0 for each dialog.
	 */
	int mCounter;

	public UIMessageBox(long aNativeView, long aCallback) {
		super(UIThread.getCurContext());
		mNativeView = aNativeView;
		mCallback = aCallback;
		mCounter = 0;
		setContentView(R.layout.dialog);
		final ScrollView scrollView = (ScrollView) this
				.findViewById(R.id.scrollView);
		scrollView.setFocusable(false);
		// The cancel listener is installed only with a native view, since onCancel reports only to
		// that handle.
		if (aNativeView != 0) {
			super.setCancelable(true);
			setOnCancelListener(this);
		}
		// limit the title to two lines, ellipsized at the end
		TextView textView = (TextView) getWindow().getDecorView()
				.findViewById(android.R.id.title);
		textView.setMaxLines(2);
		textView.setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setTitle(CharSequence aTitle) {
		// A null or empty title hides the title view.
		if (aTitle == null || aTitle.length() <= 0)
			getWindow().findViewById(android.R.id.title).setVisibility(View.GONE);
		else
			super.setTitle(aTitle);
	}

	public void setMessage(CharSequence aMessage) {
		TextView textView = (TextView) findViewById(R.id.dialogText);
		// A null message shows as empty text.
		if (aMessage == null)
			aMessage = "";
		textView.setText(aMessage);
	}

	public void setMessage(int aResId) {
		setMessage(getContext().getText(aResId));
	}

	public void setDefaultButton(int aID) {
	}

	public void setOnClickListener(View.OnClickListener aListener) {
		mListener = aListener;
	}

	public int addButton(int aResId) {
		return addButton(getContext().getText(aResId));
	}

	/**
	 * mListener, if set, replaces this dialog as the click handler, and then the native reporting
	 * in onClick is skipped.
	 */
	public int addButton(CharSequence aText) {
		ButtonLayout layout = (ButtonLayout) this.findViewById(R.id.dialogBarLayout);
		Context context = getContext();
		Button button = new Button(context);
		button.setOnClickListener(mListener != null ? mListener : this);
		button.setText(aText);
		button.setTextSize(18);
		button.setSingleLine(true);
		button.setEllipsize(TextUtils.TruncateAt.END);
		button.setId(mCounter++);
		// Inserted before the bar's current last child, so that child stays at the end.
		layout.addView(button, layout.getChildCount() - 1);
		return button.getId();
	}

	/**
	 * With exactly one button both bar spacers are shown; with none the whole button bar is
	 * hidden.
	 */
	public void alignButtons() {
		ButtonLayout layout = (ButtonLayout) this
				.findViewById(R.id.dialogBarLayout);
		int count = layout.getChildCount();
		int buttonsNum = 0;
		for (int i = 0; i < count; i++)
			if (layout.getChildAt(i) instanceof Button)
				buttonsNum++;
		if (buttonsNum == 1) {
			// correct layout
			layout.findViewById(R.id.leftBarSpacer).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.rightBarSpacer).setVisibility(
					View.VISIBLE);
		} else if (buttonsNum == 0) {
			findViewById(R.id.buttonBar).setVisibility(View.GONE);
		}
	}

	@Override
	public void show() {
		mForm = FormImpl.sActivity;
		if (mForm != null)
			mForm.registerWindow(this);
		// The dismiss listener is set here and not in the constructor, since hide removes it.
		setOnDismissListener(this);
		Hourglass.onDialogShow();
		alignButtons();
		super.show();
	}

	@Override
	public void dismiss() {
		if (mForm != null)
			mForm.unregisterWindow(this);
		super.dismiss();
	}

	public void hide() {
		// Removing the listener first keeps onDismiss from reporting a -1 for this close.
		setOnDismissListener(null);
		dismiss();
	}

	/**
	 * Each handle is cleared after its -1 report, so a dialog reports dismissal at most once.
	 */
	public void onDismiss(DialogInterface dialog) {
		if (mNativeView != 0) {
			NativeOnClick(mNativeView, -1);
			mNativeView = 0;
		} else if (mCallback != 0) {
			NativeCallback(mCallback, -1);
			mCallback = 0;
		}
	}

	public void onClick(View v) {
		// With a native view, the click is only reported and the dialog stays open. With a
		// callback, it is reported and then hidden without the dismiss report.
		if (mNativeView != 0) {
			NativeOnClick(mNativeView, v.getId());
		} else if (mCallback != 0) {
			NativeCallback(mCallback, v.getId());
			hide();
		}
	}

	/**
	 * Does not call super, so Back does not close the dialog here; it only reports -1 to the
	 * native view.
	 */
	public void onBackPressed() {
		if (mNativeView != 0) {
			NativeOnClick(mNativeView, -1);
		}
	}

	public void onCancel(DialogInterface dialog) {
		// Cleared after its -1 report, so onDismiss does not report the cancel again.
		if (mNativeView != 0) {
			NativeOnClick(mNativeView, -1);
			mNativeView = 0;
		}
	}

	public int getLeft() {
		Utils.warning(this + ".getLeft()");
		return 0;
	}

	public int getRight() {
		Utils.warning(this + ".getRight()");
		return 0;
	}

	public int getTop() {
		Utils.warning(this + ".getTop()");
		return 0;
	}

	public int getBottom() {
		Utils.warning(this + ".getBottom()");
		return 0;
	}

	public void layout(int l, int t, int r, int b) {
		Utils.warning(this + ".layout()");
	}

	public void setVisible(boolean aVisible) {
		Utils.warning(this + ".setVisible()");
	}

	public void setEnabled(boolean aEnabled) {
		Utils.warning(this + ".setEnabled()");
	}

	public boolean hasFocus() {
		Utils.warning(this + ".hasFocus()");
		return false;
	}

	public boolean isFocusable() {
		Utils.warning(this + ".isFocusable()");
		return false;
	}

	public boolean getFocus() {
		Utils.warning(this + ".getFocus()");
		return false;
	}

	public void clearFocus() {
		Utils.warning(this + ".clearFocus()");
	}

	public void bringToFront() {
		Utils.warning(this + ".bringToFront()");
	}

	public int getVisibility() {
		Utils.warning(this + ".getVisibility()");
		return View.VISIBLE;
	}

	public void invalidate() {
		Utils.warning(this + ".invalidate()");
	}

	public void invalidate(int l, int t, int r, int b) {
		Utils.warning(this + ".invalidate()");
	}

	public void postInvalidate() {
		Utils.warning(this + ".postInvalidate()");
	}

	public void postInvalidate(int left, int top, int right, int bottom) {
		Utils.warning(this + ".postInvalidate( " + left + ", " + top + ", "
				+ right + ", " + bottom + " )");
	}

	public void traceViews(int aDepth) {
		String tmp = "";
		for (int i = 0; i < aDepth; i++)
			tmp += '|';
		Utils.trace(tmp + aDepth + ": " + this);
	}

	public void dettachNative() {
		mNativeView = 0;
	}

	public boolean isParent(View aView) {
		return aView != null && aView == getParent();
	}

	public void addView(View child) {
		Utils.warning(this + ".addView()");
	}

	public void removeView(View child) {
		Utils.warning(this + ".removeView()");
	}

	public void setBorderWidth(int aWidth) {
		Utils.warning(this + ".setBorderWidth()");
	}

	public void setBorderColor(int aColor) {
		Utils.warning(this + ".setBorderColor()");
	}

	public void setCornerRadius(int aRadius) {
		Utils.warning(this + ".setCornerRadius()");
	}

	public void setBackgroundColor(int aColor) {
		Utils.warning(this + ".setBackgroundColor()");
	}
	
	/**
	 * Always null, so isParent always returns false for this dialog.
	 */
	public ViewParent getParent() {
		return null;
	}
	
	public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
		Utils.warning(this + ".attachViewToParent()");
	}

	public void detachViewFromParent(View child) {
		Utils.warning(this + ".detachViewFromParent()");
	}
	
	public void updateButtons() {
		Utils.warning(this + ".updateButtons()");
	}
	
	public native void NativeOnClick(long aNativeView, int which);

	public native void NativeCallback(long aCallback, int which);

}

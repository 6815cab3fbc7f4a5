/*
 * Wraps the platform date picker dialog for a native peer: it opens on the current date, forwards
 * each date change through NativeOnDateChanged and reports 1 when the positive button is pressed.
 * Dismissal unregisters the dialog from the form it registered with in show, sends -1 through
 * NativeOnClick and zeroes the handle held here and in the date-set listener. On large enough
 * screens the calendar view is switched on through reflection. Most IView layout and focus calls
 * are stubs that log a warning.
 */
package com.e1c.mobile;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.DatePicker;

import java.lang.reflect.Method;
import java.util.Calendar;

public class UIDatePicker extends DatePickerDialog implements IView,
		DialogInterface.OnDismissListener {

	long mNativeView;
	FormImpl mForm;
	/**
	 * Listener handed to the base dialog; it carries its own copy of the handle, cleared in
	 * onDismiss.
	 */
	UIOnDateSetListener mListener;


	public static IView create(long aNativeView) {
		// Starts at today's date; Calendar.MONTH is zero-based, the same as DatePickerDialog's
		// month argument.
		return new UIDatePicker(aNativeView, Calendar.getInstance(),
				new UIOnDateSetListener(aNativeView));
	}

	public UIDatePicker(long aNativeView, Calendar cal,
			UIOnDateSetListener listener) {
		super(UIThread.getCurContext(), 0, listener,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));

		mNativeView = aNativeView;
		mListener = listener;

		// Show the calendar view on large screens; accessed via reflection for older SDKs
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Any Throwable, such as a missing method, is swallowed and leaves the default picker.
			try {
				Method getDatePicker = DatePickerDialog.class
						.getMethod("getDatePicker");
				Object datePicker = getDatePicker.invoke(this);

				// The calendar view is shown only when Utils.px2dp of Utils.minScreenDimention()
				// exceeds 500; otherwise nothing changes.
				if (Utils.px2dp(getContext(), Utils.minScreenDimention()) > 500) {
					Method setCalendarViewShown = DatePicker.class.getMethod(
							"setCalendarViewShown", boolean.class);
					setCalendarViewShown.invoke(datePicker, true);
				}
			} catch (Throwable e) {
			}
		}

		// Both buttons route to this.onClick below.
		setButton(DatePickerDialog.BUTTON_POSITIVE, Utils
				.loadString("IDS_DLGRETCODE_OK"), this);

		setButton(DatePickerDialog.BUTTON_NEGATIVE, Utils
				.loadString("IDS_DLGRETCODE_CANCEL"), this);

		this.setOnDismissListener(this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// Only the positive button reaches native code here, with 1; the handle is then zeroed so
		// the -1 sent from onDismiss carries 0. The negative button sends nothing here, leaving
		// only the -1 from onDismiss.
		switch (which) {
		case DatePickerDialog.BUTTON_POSITIVE:
			NativeOnClick(mNativeView, 1);
			mNativeView = 0;
			break;
		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mForm != null) {
			mForm.unregisterWindow(this);
			mForm = null;
		}

		this.NativeOnClick(mNativeView, -1);
		mNativeView = 0;

		// The listener's handle is cleared too, so it holds 0 once the dialog has closed.
		if (mListener != null) {
			mListener.mNativeView = 0;
			mListener = null;
		}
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
	 * Unlike the context menu, hiding does not detach first, so onDismiss sends -1 with the live
	 * handle.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			show();
		} else {
			this.dismiss();
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		super.onDateChanged(view, year, monthOfYear, dayOfMonth);

		// The month stays zero-based as the picker gives it.
		NativeOnDateChanged(mNativeView, year, monthOfYear, dayOfMonth);
	}

	/**
	 * Geometry getters only log a warning and return 0.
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

	@Override
	public void layout(int left, int top, int right, int bottom) {
	}

	@Override
	public void setEnabled(boolean enabled) {
	}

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
		// Logs without the rectangle, unlike postInvalidate with a rectangle.
		Utils.warning(this + ".invalidate()");
	}

	@Override
	public void postInvalidate() {
		Utils.warning(this + ".postInvalidate()");

	}

	@Override
	public void postInvalidate(int left, int top, int right, int bottom) {
		Utils.warning(this + ".postInvalidate( " + left + ", " + top + ", "
				+ right + ", " + bottom + " )");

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
		// getParent returns null, so this is false for every argument.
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
	public void attachViewToParent(View child, int index,
			ViewGroup.LayoutParams params) {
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

	native void NativeOnClick(long nativeView, int which);

	static native void NativeOnDateChanged(long nativeView, int year,
			int monthOfYear, int dayOfMonth);

	@Override
	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		// If the base call throws, the year is clamped to 1900..2100 and the call repeated: 2500
		// becomes 2100, 1850 becomes 1900. An exception from the second call is not caught.
		try {
			super.updateDate(year, monthOfYear, dayOfMonth);
		} catch (Exception e) {
			// Clamp the year into the supported range and retry
			super.updateDate(Math.max(1900, Math.min(2100, year)), monthOfYear,
					dayOfMonth);
		}
	}
}

/*
 * Passes the date chosen in a DatePickerDialog, with the month 0-based as DatePicker gives it, to
 * native code for the stored native view.
 */
package com.e1c.mobile;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

public class UIOnDateSetListener implements DatePickerDialog.OnDateSetListener {
	
	long mNativeView;
	
	public UIOnDateSetListener(long aNativeView) {
		mNativeView = aNativeView;
	}

	public void onDateSet(DatePicker aView, int aYear, int aMonth,
			int aDayOfMonth) {
		UIDatePicker.NativeOnDateChanged(mNativeView, aYear, aMonth, aDayOfMonth);
	}

}

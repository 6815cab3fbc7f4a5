/*
 * Tests the engine's dialogs on a form started by the FormRun rule: message boxes, the date
 * picker, the calculator and the rename dialog. Each dialog is made by a static create call with
 * the engine object id. It is then driven by clicks, back presses or cancel, and checked through
 * the calls it records in NativeEngine. Those calls carry the chosen button or -1 for cancel,
 * changed values, results and dismissals. A step follows each dismissal before the calls are
 * checked.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.e1c.stubs.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	@Rule
	public FormRun mRun = new FormRun();

	static Button button(UIMessageBox aBox, int aIndex) {
		// Buttons in the bar are found by their index, used as the view id.
		return (Button)aBox.findViewById(R.id.dialogBarLayout).findViewById(aIndex);
	}

	@Test
	public void messageBoxReportsButtonsAndCancel() {
		UIMessageBox box = (UIMessageBox)UIMessageBox.create(78);
		box.setTitle("Question");
		box.setMessage("Save the changes?");
		box.addButton("Yes");
		box.addButton("No");
		box.addButton("Later");
		box.show();
		assertEquals("Save the changes?", ((TextView)box.findViewById(R.id.dialogText)).getText().toString());
		// With three buttons, the left spacer in the bar is hidden.
		assertEquals(View.GONE, box.findViewById(R.id.leftBarSpacer).getVisibility());
		// A shown box is registered in the form's window list until it is cancelled.
		assertTrue(mRun.mForm.mWindows.contains(box));
		button(box, 1).performClick();
		// A tap outside the box cancels it: -1 is reported once, and the form forgets the box.
		View decor = box.getWindow().getDecorView();
		// The touch at -50,-50 lies outside the box's window.
		decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -50, -50, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -50, -50, 0));
		mRun.mPhone.step(10);
		assertFalse(box.isShowing());
		assertEquals("[UIMessageBox.NativeOnClick(78, 1), UIMessageBox.NativeOnClick(78, -1)]",
				NativeEngine.callsTo("UIMessageBox.").toString());
		assertFalse(mRun.mForm.mWindows.contains(box));

		// A box with no title shows without one.
		UIMessageBox.showUnlinked("", "Done", "OK", "More", 99);
		// showUnlinked is not tied to a create id. The box it shows is found as the latest dialog,
		// and its click goes to NativeCallback with the id 99 passed as the last argument.
		UIMessageBox unlinked = (UIMessageBox)ShadowDialog.getLatestDialog();
		assertTrue(unlinked.isShowing());
		assertEquals(View.GONE, unlinked.getWindow().findViewById(android.R.id.title).getVisibility());
		assertEquals(View.GONE, unlinked.findViewById(R.id.leftBarSpacer).getVisibility());
		button(unlinked, 1).performClick();
		assertFalse(unlinked.isShowing());
		// Clicking index 1 both closes the box and reports (99, 1).
		assertEquals("[UIMessageBox.NativeCallback(99, 1)]", NativeEngine.callsTo("UIMessageBox.NativeCallback").toString());
	}

	@Test
	public void datePickerReportsChangesOkAndDismiss() {
		UIDatePicker picker = (UIDatePicker)UIDatePicker.create(80);
		// The year 2500 is beyond what the picker accepts, so it is held at 2100.
		picker.updateDate(2500, 5, 10);
		assertEquals(2100, picker.getDatePicker().getYear());
		picker.setVisible(true);
		assertEquals("OK", picker.getButton(DatePickerDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", picker.getButton(DatePickerDialog.BUTTON_NEGATIVE).getText().toString());
		picker.getDatePicker().updateDate(2024, 1, 29);
		// Changing the picker's date reports the new values at once, with the month passed through
		// as given.
		assertTrue(NativeEngine.calls.contains("UIDatePicker.NativeOnDateChanged(80, 2024, 1, 29)"));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		mRun.mPhone.step(10);
		assertTrue(NativeEngine.calls.contains("UIDatePicker.NativeOnClick(80, 1)"));
		// OK reports 1, and the dismissal that follows does not add a -1.
		assertFalse(NativeEngine.calls.contains("UIDatePicker.NativeOnClick(80, -1)"));

		UIDatePicker other = (UIDatePicker)UIDatePicker.create(81);
		other.setVisible(true);
		// Cancelling a picker with no button pressed reports -1.
		other.cancel();
		mRun.mPhone.step(10);
		assertTrue(NativeEngine.calls.contains("UIDatePicker.NativeOnClick(81, -1)"));
	}

	@Test
	public void calculatorKeysTextAndDismiss() {
		UICalculator calc = (UICalculator)UICalculator.create(82);
		calc.setVisible(true);
		// The calculator's keys have ids 0 to 23, and each click reports its own id. So 24 clicks
		// give 24 calls, and the last one is 23, the OK key.
		for (int i = 0; i < 24; i++)
			calc.findViewById(i).performClick();
		assertEquals(24, NativeEngine.callsTo("UICalculator.NativeOnClick(82, ").size());
		assertEquals("UICalculator.NativeOnClick(82, 23)", NativeEngine.callsTo("UICalculator.NativeOnClick").get(23));
		assertEquals("OK", ((Button)calc.findViewById(23)).getText().toString());
		calc.setText("12");
		calc.addText("3");
		calc.backspace();
		calc.addText("5");
		// Worked example: "12" plus "3" gives "123", backspace removes the last character to leave
		// "12", and "5" then gives "125".
		assertEquals("125", calc.getText());
		calc.cancel();
		mRun.mPhone.step(10);
		assertEquals("[UICalculator.NativeOnDismiss(82)]", NativeEngine.callsTo("UICalculator.NativeOnDismiss").toString());
	}

	@Test
	public void renameDialogGivesTheTypedTextOrDismisses() {
		UIRenameDialog dialog = (UIRenameDialog)UIRenameDialog.create(84);
		dialog.setMessage("New name");
		dialog.setText("old");
		dialog.setVisible(true);
		EditText edit = (EditText)dialog.findViewById(R.id.edit);
		// Showing the dialog puts focus on the edit field.
		assertTrue(edit.hasFocus());
		edit.setText("fresh");
		dialog.findViewById(R.id.buttonOk).performClick();
		// OK reports the typed text but leaves the dialog open; only Cancel closes it and reports
		// the dismissal.
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.buttonCancel).performClick();
		mRun.mPhone.step(10);
		assertFalse(dialog.isShowing());
		assertEquals("[UIRenameDialog.NativeOnResult(84, fresh), UIRenameDialog.NativeOnDismiss(84)]",
				NativeEngine.callsTo("UIRenameDialog.").toString());

		UIRenameDialog back = (UIRenameDialog)UIRenameDialog.create(85);
		back.setVisible(true);
		// Back closes the dialog the same way, ending with a single dismissal report as the last
		// recorded call.
		back.onBackPressed();
		mRun.mPhone.step(10);
		assertEquals("UIRenameDialog.NativeOnDismiss(85)", NativeEngine.calls.get(NativeEngine.calls.size() - 1));
	}
}

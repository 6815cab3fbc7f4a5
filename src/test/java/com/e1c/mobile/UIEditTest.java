/*
 * Tests of UIEdit, which wraps an inner text field, mEdit, and reports focus, filtering,
 * selection, return, button taps and layout to the engine. Keyboard input goes through an
 * InputConnection from the inner field, and key presses go through the form's decor view. Buttons
 * are placed in the rectangles NativeEngine.buttonRects holds, and the text area uses the
 * rectangle under id -1.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.List;

import com.e1c.stubs.NativeEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIEditTest {
	@Rule
	public FormRun mRun = new FormRun();
	UIEdit mEdit;

	@Before
	public void start() {
		mEdit = (UIEdit)UIEdit.create(12);
		// The edit is entered in NativeEngine.controls under its handle 12 before any test places
		// it.
		NativeEngine.controls.put(12L, mEdit);
	}

	InputConnection keyboard() {
		// Each call opens a new input connection on the inner field, as a soft keyboard would.
		return mEdit.mEdit.onCreateInputConnection(new EditorInfo());
	}

	void press(int aKeyCode) {
		// A down and then an up event go through the decor view, so the focused view receives
		// them.
		View decor = mRun.mForm.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, aKeyCode));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, aKeyCode));
	}

	@Test
	public void focusTypingSelectionReturnAndButtons() {
		// In field coordinates, button 1 spans x 160–200, button 2 spans x 110–160, and the text
		// area (id -1) spans x 0–110.
		NativeEngine.buttonRects.put(1, new Rect(160, 0, 200, 40));
		NativeEngine.buttonRects.put(2, new Rect(110, 0, 160, 40));
		NativeEngine.buttonRects.put(-1, new Rect(0, 0, 110, 40));
		mEdit.addButton(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), 1);
		mEdit.addButton("...", 2);
		mRun.place(mEdit, 10, 10, 210, 50);
		// Layout reports the text area with the field's size of 200 by 40.
		assertTrue(NativeEngine.calls.contains("UIEdit.NativeOnButtonLayout(12, -1, 200, 40)"));
		// The right padding of 200 - 110 + 1 = 91 keeps the text clear of both buttons.
		assertEquals(200 - 110 + 1, mEdit.mEdit.getPaddingRight());

		// A tap on the field asks the engine, which gives it the focus.
		mRun.tap(mEdit, 20, 20);
		assertTrue(mEdit.hasFocus());
		List<String> focus = NativeEngine.callsTo("UIEdit.NativeOnRequestFocus");
		assertEquals("[UIEdit.NativeOnRequestFocus(12)]", focus.toString());
		// The focus change is reported only after the request.
		assertTrue(NativeEngine.calls.indexOf("UIEdit.NativeOnFocusChanged(12, true)") > NativeEngine.calls.indexOf("UIEdit.NativeOnRequestFocus(12)"));

		keyboard().commitText("abc", 1);
		assertEquals("abc", mEdit.mEdit.getText().toString());
		assertTrue(NativeEngine.calls.contains("UIEdit.NativeOnFilter(12, abc, 0, 0)"));
		keyboard().setSelection(1, 3);
		assertTrue(NativeEngine.calls.contains("UIEdit.NativeOnSelectionChanged(12, 1, 3)"));
		// In single-line mode Enter leaves the text alone and reports a return; in multi-line mode
		// it inserts a newline.
		press(KeyEvent.KEYCODE_ENTER);
		assertEquals("abc", mEdit.mEdit.getText().toString());
		assertEquals("[UIEdit.NativeOnReturnPressed(12)]", NativeEngine.callsTo("UIEdit.NativeOnReturnPressed").toString());
		mEdit.setMultiLine(true);
		press(KeyEvent.KEYCODE_ENTER);
		assertTrue(mEdit.mEdit.getText().toString().contains("\n"));

		// x 180 falls in button 1's rectangle and x 130 in button 2's, so they are reported in
		// that order.
		mRun.tap(mEdit, 180, 20);
		mRun.tap(mEdit, 130, 20);
		assertEquals("[UIEdit.NativeOnButtonClicked(12, 1), UIEdit.NativeOnButtonClicked(12, 2)]",
				NativeEngine.callsTo("UIEdit.NativeOnButtonClicked").toString());
	}

	@Test
	public void multiLineTextAtTheTopFlingsOnUpward() {
		mRun.place(mEdit, 10, 10, 210, 110);
		mEdit.setMultiLine(true);
		keyboard().commitText("1\n2\n3\n4\n5\n6\n7\n8", 1);
		mEdit.mEdit.setSelection(0);
		mRun.mPhone.step(10);
		assertEquals(0, mEdit.mEdit.getScrollY());
		// A quick flick up, all within one moment: the text is to move up, towards its end.
		mRun.touch(mEdit, MotionEvent.ACTION_DOWN, 50, 30);
		mRun.touch(mEdit, MotionEvent.ACTION_MOVE, 50, 25);
		mRun.touch(mEdit, MotionEvent.ACTION_UP, 50, 25);
		assertTrue(mEdit.mEdit.mAutoScroller.getFinalY() > 0);
	}

	@Test
	public void maxLengthPasswordKeyboardAndReset() {
		mRun.place(mEdit, 10, 10, 210, 50);
		// A limit of 4 cuts the committed "abcdef" to "abcd".
		mEdit.setMaxLength(4);
		keyboard().commitText("abcdef", 1);
		assertEquals("abcd", mEdit.mEdit.getText().toString());

		mEdit.setPasswordMode(true);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, mEdit.mEdit.getInputType() & InputType.TYPE_MASK_VARIATION);
		// Turning password mode off gives the visible-password variation, not the plain-text one.
		mEdit.setPasswordMode(false);
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, mEdit.mEdit.getInputType() & InputType.TYPE_MASK_VARIATION);
		mEdit.setKeyboardType(UIEdit.KeyboardTypeURL);
		// The URL keyboard adds the URI variation to the visible-password one.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_URI,
				mEdit.mEdit.getInputType() & InputType.TYPE_MASK_VARIATION);
		mEdit.setKeyboardType(UIEdit.KeyboardTypeNumberPad);
		assertEquals(InputType.TYPE_CLASS_NUMBER, mEdit.mEdit.getInputType() & InputType.TYPE_MASK_CLASS);

		// reset empties the text and keeps the inner field as a child, so the edit can be placed
		// and typed into again.
		mEdit.reset();
		assertEquals("", mEdit.mEdit.getText().toString());
		assertEquals(mEdit, mEdit.mEdit.getParent());
		mRun.place(mEdit, 10, 10, 210, 50);
		keyboard().commitText("12", 1);
		assertEquals("[UIEdit.NativeOnFilter(12, abcd, 0, 0), UIEdit.NativeOnFilter(12, 12, 0, 0)]",
				NativeEngine.callsTo("UIEdit.NativeOnFilter").toString());
	}
}

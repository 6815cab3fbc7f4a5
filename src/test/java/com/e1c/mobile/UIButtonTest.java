/*
 * Tests of the button controls: UIButton's text, font and gravity; UICheckBox's toggling; and
 * UIImageButton's icon and label layout. Each also checks the click callback it records with its
 * handle.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

import com.e1c.stubs.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIButtonTest {
	@Rule
	public FormRun mRun = new FormRun();

	@Test
	public void buttonShowsItsTextAndReportsTaps() {
		UIButton button = mRun.place((UIButton)UIButton.create(7), 10, 10, 150, 60);
		button.setText("Go");
		button.setTypeface(Typeface.DEFAULT_BOLD, 20f);
		// The size passed with the typeface is applied to the paint.
		assertEquals(20f, button.getPaint().getTextSize(), 0);
		button.setHGravity(Gravity.RIGHT);
		button.setVGravity(Gravity.BOTTOM);
		// Setting the horizontal gravity again replaces RIGHT but keeps the vertical BOTTOM.
		button.setHGravity(Gravity.CENTER_HORIZONTAL);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, button.getGravity());
		mRun.tap(button, 20, 20);
		assertEquals("[UIButton.NativeOnClick(7)]", NativeEngine.callsTo("UIButton.").toString());
	}

	@Test
	public void checkBoxTogglesAndReportsItsState() {
		UICheckBox box = mRun.place((UICheckBox)UICheckBox.create(8), 10, 10, 60, 60);
		// Each tap flips the state and reports the new value: true first, then false.
		mRun.tap(box, 20, 20);
		assertTrue(box.isChecked());
		mRun.tap(box, 20, 20);
		assertEquals("[UICheckBox.NativeOnClick(8, true), UICheckBox.NativeOnClick(8, false)]",
				NativeEngine.callsTo("UICheckBox.").toString());
	}

	@Test
	public void imageButtonShowsIconAndLabelAndReportsTaps() {
		UIImageButton button = mRun.place((UIImageButton)UIImageButton.create(9), 10, 10, 200, 80);
		button.setIcon(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
		button.setText("Scan");
		assertEquals(View.VISIBLE, button.mIconView.getVisibility());
		assertEquals("Scan", button.mTextView.getText().toString());
		// The label is laid out beside the icon, so it shows.
		button.layout(10, 10, 210, 80);
		assertTrue(button.mTextView.getWidth() > 0);
		assertTrue(button.mTextView.getLeft() >= button.mIconView.getRight());
		// An empty text hides the label entirely (GONE).
		button.setText("");
		assertEquals(View.GONE, button.mTextView.getVisibility());
		mRun.tap(button, 20, 20);
		// The image button reports through UIButton's click callback, with its own handle 9.
		assertEquals("[UIButton.NativeOnClick(9)]", NativeEngine.callsTo("UIButton.").toString());
	}
}

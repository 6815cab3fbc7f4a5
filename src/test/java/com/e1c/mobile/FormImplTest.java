/*
 * Checks how the form activity shows engine content through its static entry points, using the
 * Phone stub to start the app and the NativeEngine stub to supply button names and record each
 * native call as a string. Tests read the last recorded call to see which engine callback a click,
 * Back, the menu key or a rotation produced. Each test starts its own app, and the after-step
 * stops it so the next test begins fresh.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.e1c.stubs.NativeEngine;
import com.e1c.stubs.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FormImplTest {
	/**
	 * The stub device; startApp returns the running form that the tests then drive.
	 */
	Phone mPhone = new Phone();

	@After
	public void stop() {
		mPhone.stop();
	}

	@Test
	public void contentWithButtonsAndWithout() {
		FormImpl form = mPhone.startApp();
		// Button names are looked up per view handle; the empty second name for handle 10 gives a
		// bar with only the positive button, with both spacers visible as asserted below.
		NativeEngine.buttonNames.put(10L, new String[] {"Save", ""});
		UIView one = (UIView)UIView.create(10);
		FormImpl.setContentStatic(one, true);
		Button positive = (Button)form.findViewById(R.id.formPositiveButton);
		assertEquals("Save", positive.getText().toString());
		assertEquals(View.GONE, form.findViewById(R.id.formNegativeButton).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.formLeftBarSpacer).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.formRightBarSpacer).getVisibility());
		// performClick returns true only when a click listener is set, so this confirms the button
		// is wired before the recorded call is checked.
		assertTrue(positive.performClick());
		assertEquals("UIView.NativeOnButtonPressed(10, true)", NativeEngine.calls.get(NativeEngine.calls.size() - 1));

		// Two names give both buttons, so the left spacer is hidden and "Cancel" labels the
		// negative button.
		NativeEngine.buttonNames.put(11L, new String[] {"OK", "Cancel"});
		UIView two = (UIView)UIView.create(11);
		FormImpl.setContentStatic(two, true);
		// Setting new content detaches the previous view from the form.
		assertNull(one.getParent());
		assertEquals(View.GONE, form.findViewById(R.id.formLeftBarSpacer).getVisibility());
		Button negative = (Button)form.findViewById(R.id.formNegativeButton);
		assertEquals("Cancel", negative.getText().toString());
		negative.performClick();
		assertEquals("UIView.NativeOnButtonPressed(11, false)", NativeEngine.calls.get(NativeEngine.calls.size() - 1));

		// With false as the second argument no button bar exists, and the view goes straight into
		// the window's content frame.
		UIView three = (UIView)UIView.create(12);
		FormImpl.setContentStatic(three, false);
		assertNull(form.findViewById(R.id.formButtonBar));
		assertEquals(form.findViewById(android.R.id.content), three.getParent());
		FormImpl.setTitleStatic("Orders");
		assertEquals("Orders", form.getTitle().toString());
	}

	/**
	 * Sends a full Menu key press, down then up, through the decor view so the activity's key
	 * handling runs as it would for a real key.
	 */
	static void pressMenuKey(FormImpl aForm) {
		View decor = aForm.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	@Test
	public void backMenuAndRotationReachTheEngine() {
		FormImpl form = mPhone.startApp();
		// Clears the calls recorded during start-up so the toString comparison sees only the Back
		// callback.
		NativeEngine.calls.clear();
		form.onBackPressed();
		assertEquals("[FormImpl.NativeOnBack(1)]", NativeEngine.calls.toString());

		// The first Menu key asks the engine for its menu; none shows until it enables one.
		ShadowWindowManagerImpl windows = Shadow.extract(form.getWindowManager());
		// Counts windows before the key press so an opened menu shows up as exactly one more
		// window.
		int shown = windows.getViews().size();
		pressMenuKey(form);
		assertTrue(NativeEngine.calls.contains("FormImpl.NativeOnMenu(1)"));
		assertEquals(shown, windows.getViews().size());
		FormImpl.enableOptionsMenu(true);
		pressMenuKey(form);
		assertEquals(shown + 1, windows.getViews().size());
		Menu menu = shadowOf(form).getOptionsMenu();
		assertEquals(2, menu.size());
		assertEquals("OK", menu.findItem(1).getTitle().toString());
		assertEquals("Cancel", menu.findItem(2).getTitle().toString());
		// Item 2 is "Cancel", and choosing it reports false to the engine, the same as the
		// negative button.
		menu.performIdentifierAction(2, 0);
		assertEquals("FormImpl.NativeOnButtonPressed(1, false)", NativeEngine.calls.get(NativeEngine.calls.size() - 1));

		// After the rotation to landscape the engine receives the new size, 470 by 320 here.
		mPhone.rotate("+land");
		assertEquals("FormImpl.NativeOnConfigurationChanged(1, 470, 320)", NativeEngine.calls.get(NativeEngine.calls.size() - 1));
	}

	@Test
	public void showZeroLeavesSnapshotAndShowHandleAsksEngine() {
		FormImpl form = mPhone.startApp();
		// show(0) returns 1 and clears sContentView, leaving an ImageView as the first child of
		// the content frame.
		assertEquals(1, FormImpl.show(0));
		assertNull(FormImpl.sContentView);
		ViewGroup content = (ViewGroup)form.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof ImageView);

		// A non-zero handle is passed on to the engine's NativeShow together with the form.
		FormImpl.show(5);
		assertEquals("FormImpl.NativeShow(FormImpl, 5)", NativeEngine.calls.get(NativeEngine.calls.size() - 1));
	}
}

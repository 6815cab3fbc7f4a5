/*
 * Tests of the popup widgets: a drop-down, a popup menu with a submenu, and a context menu. They
 * check when each one closes and which native callbacks it records in NativeEngine's call list.
 * Each test runs inside the form that the FormRun rule sets up. Lists get their rows from
 * NativeEngine.lists, keyed by handle. A popup is closed in one of three ways: a synthetic outside
 * touch, the form's back press, or the engine's own setVisible(false).
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.e1c.stubs.NativeEngine;
import com.e1c.stubs.NativeEngine.Group;
import com.e1c.stubs.NativeEngine.Row;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
	@Rule
	public FormRun mRun = new FormRun();
	/**
	 * Anchor button that start recreates before each test, placed at (10, 10)–(150, 50) in the
	 * form.
	 */
	UIButton mAnchor;

	@Before
	public void start() {
		mAnchor = mRun.place((UIButton)UIButton.create(69), 10, 10, 150, 50);
	}

	/**
	 * Builds a list of one untitled group holding aRows, in that order.
	 */
	UIList list(long aHandle, String... aRows) {
		Row[] rows = new Row[aRows.length];
		for (int i = 0; i < aRows.length; i++)
			rows[i] = new Row(aRows[i]);
		// The rows must be in NativeEngine.lists under aHandle before create and
		// reloadData(false), because that is where the list reads them from.
		NativeEngine.lists.put(aHandle, new ArrayList<>(Arrays.asList(new Group(null, rows))));
		UIList list = (UIList)UIList.create(aHandle);
		list.reloadData(false);
		list.setVisible(true);
		return list;
	}

	/** A tap outside the popup's window, as the window system reports it. */
	static void tapOutside(View aPopupContent) {
		long now = SystemClock.uptimeMillis();
		// An ACTION_OUTSIDE event at (1000, 1000), sent to the root of the popup content's window
		// rather than to the content itself.
		MotionEvent outside = MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 1000, 1000, 0);
		aPopupContent.getRootView().dispatchTouchEvent(outside);
	}

	@Test
	public void dropDownClosesOnOutsideTapOrBackButNotOnEnginesHide() {
		UIDropDown drop = (UIDropDown)UIDropDown.create(72);
		UIList list = list(71, "One", "Two");
		drop.setContentView(list);
		drop.setAnchorView(mAnchor, false);
		drop.setVisible(true);
		assertTrue(drop.isShowing());
		tapOutside(list);
		// The outside tap closes the drop-down and records exactly one disappear callback for
		// handle 72.
		assertFalse(drop.isShowing());
		assertEquals("[UIDropDown.NativeOnDissapear(72)]", NativeEngine.callsTo("UIDropDown.").toString());

		drop.setVisible(true);
		// The back press is used up by the open drop-down: it records the second disappear call,
		// and the form never reports NativeOnBack.
		mRun.mForm.onBackPressed();
		assertFalse(drop.isShowing());
		assertEquals(2, NativeEngine.callsTo("UIDropDown.").size());
		assertTrue(NativeEngine.callsTo("FormImpl.NativeOnBack").isEmpty());

		drop.setVisible(true);
		// Hiding at the engine's request closes it without another callback, so the count stays at
		// 2.
		drop.setVisible(false);
		assertFalse(drop.isShowing());
		assertEquals(2, NativeEngine.callsTo("UIDropDown.").size());

		// Under a rectangle of the form, it is anchored to a stand-in view there while it shows.
		UIDropDown under = (UIDropDown)UIDropDown.create(73);
		under.setContentView(list(74, "Three"));
		under.setAnchorRect(20, 100, 120, 130);
		under.setAnchorView(mRun.mRoot, false);
		under.setVisible(true);
		assertTrue(under.isShowing());
		// The anchor view is a child of mRoot, placed at the rectangle's left and top, (20, 100).
		assertEquals(mRun.mRoot, under.mAnchorView.getParent());
		int[] at = new int[2];
		under.mAnchorView.getLocationInWindow(at);
		assertEquals(20, at[0]);
		assertEquals(100, at[1]);
		mRun.mForm.onBackPressed();
		// Closing by back clears mVirtualView and records the third disappear call.
		assertEquals(null, under.mVirtualView);
		assertEquals(3, NativeEngine.callsTo("UIDropDown.").size());
	}

	@Test
	public void popupMenuWithSubmenuClosesBoth() {
		UIPopup menu = (UIPopup)UIPopup.create(73);
		UIList items = list(74, "File", "Edit");
		menu.setContentView((IView)items);
		menu.setAnchorView(mAnchor);
		menu.setVisible(true);
		assertTrue(menu.isShowing());
		mRun.mPhone.step(10);

		// A tap on the first row reports list 74, group 0, row 0.
		mRun.tap(items.getItem(0, 0), 10, 10);
		assertTrue(NativeEngine.calls.contains("UIList.NativeOnClick(74, 0, 0)"));
		UIPopup sub = (UIPopup)UIPopup.create(75);
		sub.setContentView((IView)list(76, "Open", "Close"));
		// The submenu is anchored to the menu popup itself, not to a view.
		sub.setAnchorView(menu);
		sub.setVisible(true);
		assertTrue(sub.isShowing());

		// One outside tap closes both popups, and the submenu (75) is reported before its parent
		// (73).
		tapOutside(items);
		assertFalse(menu.isShowing());
		assertFalse(sub.isShowing());
		assertEquals("[UIPopup.NativeOnDismiss(75), UIPopup.NativeOnDismiss(73)]", NativeEngine.callsTo("UIPopup.").toString());
	}

	@Test
	public void contextMenuReportsTheRowIdThenMinusOneOnDismiss() {
		UIContextMenu menu = (UIContextMenu)UIContextMenu.create(77);
		menu.setTitle("Actions");
		menu.addRow("Copy", 11, true);
		menu.addRow("Delete", 12, false);
		menu.setVisible(true);
		// The context menu shows as a dialog.
		assertEquals(menu, ShadowDialog.getLatestDialog());
		assertEquals("Actions", ((TextView)menu.findViewById(R.id.context_menu_title)).getText().toString());
		ListView rows = (ListView)menu.findViewById(R.id.context_menu_list);
		// getView builds row 1 outside the list, so its text and disabled state can be checked
		// directly.
		View second = rows.getAdapter().getView(1, null, rows);
		assertEquals("Delete", ((TextView)second).getText().toString());
		assertFalse(second.isEnabled());
		// A tap on the disabled row reports nothing; one on the enabled row reports its id.
		mRun.mPhone.step(10);
		// This tap lands on the disabled "Delete" row, and the expected calls below contain no id
		// 12 for it.
		mRun.tap(rows.getChildAt(1), 5, 5);
		mRun.mPhone.step(200);
		mRun.tap(rows.getChildAt(0), 5, 5);
		mRun.mPhone.step(200);
		// Cancelling reports -1 after the id 11 of the tapped "Copy" row.
		menu.cancel();
		mRun.mPhone.step(10);
		assertEquals("[UIContextMenu.NativeOnClick(77, 11), UIContextMenu.NativeOnClick(77, -1)]",
				NativeEngine.callsTo("UIContextMenu.").toString());
	}
}

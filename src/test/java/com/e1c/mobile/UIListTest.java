/*
 * Tests of UIList, whose inner list view holds one ListGroup per engine group, with a spacer
 * between groups when the list is grouped. Start registers two groups for handle 70: Fruit (Apple
 * with a description, a disabled Pear, Plum) and Vegetables (Carrot). The tests cover row content,
 * taps and long taps, inserting and deleting rows and sections, dragging a row by its move button,
 * and the form buttons.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;

import com.e1c.stubs.NativeEngine;
import com.e1c.stubs.NativeEngine.Group;
import com.e1c.stubs.NativeEngine.Row;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UIListTest {
	@Rule
	public FormRun mRun = new FormRun();
	UIList mList;

	@Before
	public void start() {
		Row apple = new Row("Apple");
		apple.description = "red";
		Row pear = new Row("Pear");
		pear.enabled = false;
		NativeEngine.lists.put(70L, new ArrayList<>(Arrays.asList(
				new Group("Fruit", apple, pear, new Row("Plum")), new Group("Vegetables", new Row("Carrot")))));
		mList = (UIList)UIList.create(70);
	}

	/** The groups' texts in the order the list shows them, with "-" for each spacer. */
	String order() {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < mList.mList.getChildCount(); i++) {
			View child = mList.mList.getChildAt(i);
			if (child instanceof UIList.ListGroup) {
				UIList.ListGroup group = (UIList.ListGroup)child;
				View title = group.getChildAt(0);
				result.add(group.mGroupPos + ":" + (title instanceof TextView ? ((TextView)title).getText() : ""));
			} else {
				result.add("-");
			}
		}
		return result.toString();
	}

	UIListItem item(int aGroup, int aRow) {
		return mList.getItem(aGroup, aRow);
	}

	String name(UIListItem aItem) {
		return ((TextView)aItem.findViewById(R.id.list_item_name)).getText().toString();
	}

	@Test
	public void reloadDataShowsRowsAndReportsTapsOnEnabledOnes() {
		mRun.place(mList, 0, 0, 300, 400);
		mList.enableLongClick(true);
		// reloadData(true) shows the groups with a spacer between them.
		mList.reloadData(true);
		mRun.mPhone.step(10);
		assertEquals("[0:Fruit, -, 1:Vegetables]", order());
		assertEquals("Apple", name(item(0, 0)));
		assertEquals("red", ((TextView)item(0, 0).findViewById(R.id.list_item_desc)).getText().toString());
		// A row without a description hides that field.
		assertEquals(View.GONE, item(0, 2).findViewById(R.id.list_item_desc).getVisibility());
		assertFalse(item(0, 1).isEnabled());
		assertEquals(0x7F000000, ((TextView)item(0, 1).findViewById(R.id.list_item_name)).getCurrentTextColor());

		mRun.tap(item(0, 0), 10, 10);
		mRun.mPhone.step(200);
		// The tap on the disabled Pear is not reported in the expected calls.
		mRun.tap(item(0, 1), 10, 10);
		mRun.mPhone.step(200);
		mRun.touch(item(1, 0), MotionEvent.ACTION_DOWN, 10, 10);
		// Carrot is held past the long-press timeout; the long tap is reported because
		// enableLongClick was set.
		mRun.mPhone.step(ViewConfiguration.getLongPressTimeout() + 100);
		mRun.touch(item(1, 0), MotionEvent.ACTION_UP, 10, 10);
		mRun.mPhone.step(10);
		assertEquals("[UIList.NativeOnClick(70, 0, 0), UIList.NativeOnLongClick(70, 1, 0)]",
				NativeEngine.callsTo("UIList.NativeOn").toString());
	}

	@Test
	public void itemsAndSectionsInsertAndDelete() {
		mRun.place(mList, 0, 0, 300, 400);
		mList.reloadData(true);
		// Inserting at 0 shifts the existing groups to positions 1 and 2.
		mList.insertSection(0, "New", true);
		assertEquals("[0:New, -, 1:Fruit, -, 2:Vegetables]", order());
		mList.deleteSection(1);
		assertEquals("[0:New, -, 1:Vegetables]", order());
		// The first group's spacer goes with it.
		mList.deleteSection(0);
		// With only Vegetables left, the new section at 1 goes after it.
		mList.insertSection(1, "Tools", true);
		assertEquals("[0:Vegetables, -, 1:Tools]", order());

		mList.insertItem(0, 1, true, null, "Beet", null, null, true, null);
		assertEquals("Beet", name(item(0, 1)));
		// Deleting row 0 moves Beet up to row 0.
		mList.deleteItem(0, 0);
		assertEquals("Beet", name(item(0, 0)));
		mList.setSelectedChild(0, 0);
		assertTrue(item(0, 0).isSelected());
		assertEquals(0xFFFFE08A, ((GradientDrawable)item(0, 0).getBackground().getCurrent()).getColor().getDefaultColor());

		// Rows inserted in compact view still have a name field.
		mList.setCompactView(true);
		mList.insertItem(1, 0, true, null, "Small", null, null, true, null);
		assertNotNull(item(1, 0).findViewById(R.id.list_item_name));
		mList.scrollToItem(0, 0);

		// A flat list has no spacers.
		NativeEngine.lists.get(70L).add(new Group("Herbs", new Row("Mint")));
		// reloadData(false) shows the groups flat, with no spacers and empty titles.
		mList.reloadData(false);
		assertEquals("[0:, 1:, 2:]", order());
		// Deleting group 1 moves Herbs into its place, so Mint becomes row 0 of group 1.
		mList.deleteSection(1);
		assertEquals("[0:, 1:]", order());
		assertEquals("Mint", name(item(1, 0)));
	}

	@Test
	public void rowDraggedByItsMoveButtonIsMoved() {
		mRun.place(mList, 0, 0, 300, 400);
		mList.reloadData(true);
		// Controlled mode shows a move button on each row.
		mList.setControlled(true);
		mRun.mPhone.step(10);
		View move = item(0, 0).findViewById(R.id.move_button);
		assertNotNull(move);
		int rowHeight = item(0, 1).getTop() - item(0, 0).getTop();
		mRun.touch(move, MotionEvent.ACTION_DOWN, 5, 5);
		// Dropped a little below the next row's top: it goes after that row.
		for (int i = 1; i <= 2; i++)
			mRun.touch(move, MotionEvent.ACTION_MOVE, 5, 5 + i * rowHeight / 2 + 2);
		mRun.touch(move, MotionEvent.ACTION_UP, 5, 5 + rowHeight + 2);
		// The move is reported as group 0 row 0 to group 0 row 1, and the list swaps Apple and
		// Pear.
		assertEquals("[UIList.NativeOnRowMoved(70, 0, 0, 0, 1)]", NativeEngine.callsTo("UIList.NativeOnRowMoved").toString());
		assertEquals("Pear", name(item(0, 0)));
		assertEquals("Apple", name(item(0, 1)));
	}

	@Test
	public void formButtonsOfAListReachTheEngine() {
		// The engine names two buttons for list 70.
		NativeEngine.buttonNames.put(70L, new String[] {"OK", "Cancel"});
		mList.setVisible(true);
		// Showing the list as the form's content brings up the positive and negative buttons,
		// which report true and false.
		FormImpl.setContentStatic(mList, true);
		((Button)mRun.mForm.findViewById(R.id.formPositiveButton)).performClick();
		((Button)mRun.mForm.findViewById(R.id.formNegativeButton)).performClick();
		assertEquals("[UIList.NativeOnButtonPressed(70, true), UIList.NativeOnButtonPressed(70, false)]",
				NativeEngine.callsTo("UIList.NativeOnButtonPressed").toString());
	}
}

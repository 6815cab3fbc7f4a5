/*
 * Checks a switch control end to end: each added state becomes a tab, and a tab shows its icon
 * only when a bitmap was given. A tap on a tab selects it and is reported to the engine as
 * NativeOnChange with the tab index. setStateColor paints a tab's background and title, and tabs
 * are renumbered after a state is removed.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.e1c.stubs.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UISwitchTest {
	@Rule
	public FormRun mRun = new FormRun();

	@Test
	public void tabsSelectByTapAndTakeStateColor() {
		// The handle 50 given to create comes back as the first argument of every recorded
		// NativeOnChange.
		UISwitch tabs = mRun.place((UISwitch)UISwitch.create(50), 0, 0, 300, 60);
		tabs.addState("One", null);
		tabs.addState("Two", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		View second = tabs.getChildTabViewAt(1);
		assertEquals(View.GONE, tabs.getChildTabViewAt(0).findViewById(R.id.tab_icon).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.tab_icon).getVisibility());
		assertEquals("Two", ((TextView)second.findViewById(R.id.tab_title)).getText().toString());

		mRun.tap(second, 10, 10);
		assertTrue(second.isSelected());
		assertEquals("[UISwitch.NativeOnChange(50, 1)]", NativeEngine.callsTo("UISwitch.").toString());

		// The background colour comes first and the title colour second: the tab's pixel at (2, 2)
		// gets 0xFF20A040 and its title gets 0xFFFFFFFF.
		tabs.setStateColor(0, 0xFF20A040, 0xFFFFFFFF);
		View first = tabs.getChildTabViewAt(0);
		assertEquals(0xFFFFFFFF, ((TextView)first.findViewById(R.id.tab_title)).getCurrentTextColor());
		assertEquals(0xFF20A040, mRun.pixel(mRun.screen(), first, 2, 2));

		// With the first tab gone, a tap on the last one selects it at its new index.
		tabs.addState("Three", null);
		// The states go One, Two, Three, and removing index 0 leaves Two at 0 and Three at 1.
		tabs.removeState(0);
		mRun.mPhone.step(10);
		// Clearing the log drops the record of the first tap, so the list checked below holds only
		// the new one.
		NativeEngine.calls.clear();
		mRun.tap(tabs.getChildTabViewAt(1), 10, 10);
		assertEquals("[UISwitch.NativeOnChange(50, 1)]", NativeEngine.callsTo("UISwitch.").toString());
	}
}

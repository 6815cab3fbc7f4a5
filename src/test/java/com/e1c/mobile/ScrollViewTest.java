/*
 * Tests of the two scroll views. UIScrollView scrolls itself when dragged or flung, and reports
 * layout, scroll and draw to the engine. UIScrollView2 only reports the position a drag asks for,
 * and moves only when setContentRect tells it to.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e1c.stubs.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollViewTest {
	@Rule
	public FormRun mRun = new FormRun();

	@Test
	public void scrollViewScrollsByDragFromChildAndByFling() {
		// Placing the view records NativeOnLayout with its handle and bounds.
		UIScrollView scroll = mRun.place((UIScrollView)UIScrollView.create(20), 0, 0, 200, 200);
		assertTrue(NativeEngine.calls.contains("UIScrollView.NativeOnLayout(20, 0, 0, 200, 200)"));
		scroll.setContentSize(400, 1000);
		UIButton button = (UIButton)UIButton.create(21);
		scroll.addView(button);
		button.layout(10, 10, 190, 100);
		button.setVisible(true);

		// A drag that lands on the button scrolls the content, and the button is not clicked.
		mRun.drag(scroll, 100, 80, 100, 20, 6);
		assertTrue(scroll.getScrollY() > 40);
		assertTrue(NativeEngine.callsTo("UIButton.").isEmpty());
		// The last recorded call is the scroll report that carries the final position.
		assertEquals("UIScrollView.NativeOnScroll(20, 0, " + scroll.getScrollY() + ")",
				NativeEngine.calls.get(NativeEngine.calls.size() - 1));

		// A fast flick keeps the content moving after the finger is up.
		mRun.mPhone.step(500);
		int before = scroll.getScrollY();
		// An 80-pixel drag in only 2 steps, so the release is fast enough to start a fling.
		mRun.drag(scroll, 100, 190, 100, 110, 2);
		int released = scroll.getScrollY();
		assertTrue(released > before);
		// Each screen() call renders a frame, and the fling must add more than 20 pixels over 30
		// frames.
		for (int i = 0; i < 30; i++)
			mRun.screen();
		assertTrue(scroll.getScrollY() > released + 20);

		// Once native drawing is enabled, a frame records NativeOnDraw with a Canvas argument.
		scroll.enableNativeDraw(true);
		mRun.screen();
		List<String> draws = NativeEngine.callsTo("UIScrollView.NativeOnDraw(20, Canvas");
		assertTrue(draws.size() > 0);
	}

	@Test
	public void scrollView2ReportsScrollsAndMovesOnlyByContentRect() {
		UIScrollView2 scroll = mRun.place((UIScrollView2)UIScrollView2.create(30), 0, 0, 200, 200);
		scroll.setContentRect(0, 0, 400, 1000);
		// A drag of 60 pixels up in 3 steps leaves scrollY at 0, because the view does not move by
		// itself.
		mRun.drag(scroll, 100, 150, 100, 90, 3);
		assertEquals(0, scroll.getScrollY());
		// Each move of 20 asks for the position 20 below where the view still stands.
		assertEquals("[UIScrollView2.NativeOnScroll(30, 0, 20, true), UIScrollView2.NativeOnScroll(30, 0, 20, true), "
				+ "UIScrollView2.NativeOnScroll(30, 0, 20, true)]", NativeEngine.callsTo("UIScrollView2.").toString());
		// The view moves only when the engine sets the content rectangle at y 20.
		scroll.setContentRect(0, 20, 400, 1000);
		assertEquals(20, scroll.getScrollY());
	}
}

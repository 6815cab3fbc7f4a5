/*
 * Checks a container view. Its layout is reported to the engine, and it paints background, border
 * and rounded corners. It asks the engine to draw the area inside the border. Touches reach the
 * engine with action codes and coordinates, and a child set to send touches on passes them to the
 * parent in the parent's coordinates. A held press becomes a long press.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.e1c.stubs.NativeEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIViewTest {
	@Rule
	public FormRun mRun = new FormRun();

	@Test
	public void containerDrawsTouchesLongPressAndLayout() {
		UIView2 view = mRun.place((UIView2)UIView2.create(5), 10, 20, 110, 120);
		// The view is placed at (10, 20, 110, 120), and those same numbers reach NativeOnLayout.
		assertTrue(NativeEngine.calls.contains("UIView.NativeOnLayout(5, 10, 20, 110, 120)"));
		UIText text = (UIText)UIText.create(6);
		view.addView(text);
		text.layout(20, 20, 80, 40);
		text.setText("inner");
		text.setVisible(true);
		view.setBackgroundColor(0xFF00FF00);
		view.setBorderColor(0xFF0000FF);
		view.setBorderWidth(3);
		view.setCornerRadius(8);

		Bitmap screen = mRun.screen();
		// With a 3-pixel border, y 1 is in the blue border and y 10 in the green background.
		assertEquals(0xFF0000FF, mRun.pixel(screen, view, 50, 1));
		assertEquals(0xFF00FF00, mRun.pixel(screen, view, 50, 10));
		// The view is 100 by 100, so the inset of 3 on each side leaves Rect(3, 3 - 97, 97) for
		// the engine to draw.
		assertTrue(NativeEngine.calls.contains("UIView2.NativeOnDraw(5, Canvas, Rect(3, 3 - 97, 97))"));

		mRun.touch(view, MotionEvent.ACTION_DOWN, 30, 40);
		mRun.touch(view, MotionEvent.ACTION_UP, 31, 41);
		// The arguments are the handle, the action (0 down, 1 up), then per pointer its id, x and
		// y.
		assertEquals("[UIView.NativeOnTouchEvent(5, 0, 0, [0], [30], [40]), UIView.NativeOnTouchEvent(5, 1, 0, [0], [31], [41])]",
				NativeEngine.callsTo("UIView.NativeOnTouchEvent").toString());

		// A child that sends its touches on holds the press for the tap timeout; the moves after
		// it reach the parent too.
		UIView child = (UIView)UIView.create(7);
		view.addView(child);
		child.layout(50, 50, 90, 90);
		child.setVisible(true);
		child.setSendTouchesToParent(true);
		// Stepping lets earlier events settle, and the clear then keeps only this gesture's
		// records.
		mRun.mPhone.step(200);
		NativeEngine.calls.clear();
		mRun.touch(child, MotionEvent.ACTION_DOWN, 5, 5);
		mRun.mPhone.step(ViewConfiguration.getTapTimeout() + 20);
		mRun.touch(child, MotionEvent.ACTION_MOVE, 6, 7);
		mRun.touch(child, MotionEvent.ACTION_UP, 6, 7);
		// The child sits at (50, 50), so (5, 5) reaches the parent as (55, 55) and (6, 7) as (56,
		// 57), with 2 for the move.
		assertEquals("[UIView.NativeOnTouchEvent(5, 0, 0, [0], [55], [55]), UIView.NativeOnTouchEvent(5, 2, 0, [0], [56], [57]), "
				+ "UIView.NativeOnTouchEvent(5, 1, 0, [0], [56], [57])]", NativeEngine.callsTo("UIView.NativeOnTouchEvent").toString());

		mRun.mPhone.step(200);
		mRun.touch(view, MotionEvent.ACTION_DOWN, 30, 40);
		// Holding 100 ms past the long-press timeout gives the press time to turn long.
		mRun.mPhone.step(ViewConfiguration.getLongPressTimeout() + 100);
		assertTrue(NativeEngine.calls.contains("UIView.NativeOnLongPress(5)"));
	}
}

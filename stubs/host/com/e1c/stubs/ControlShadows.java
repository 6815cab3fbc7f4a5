package com.e1c.stubs;

import android.graphics.Canvas;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompoundButton;
import org.robolectric.shadows.ShadowLinearLayout;
import org.robolectric.shadows.ShadowTextView;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Engine stand-in: Robolectric shadows that answer the natives of the in-form controls, recording
 * each call in NativeEngine.calls. What the engine would answer (button names and rectangles, a
 * focus request) comes from what the run gave NativeEngine.
 */
public class ControlShadows {
	@Implements(className = "com.e1c.mobile.UIView2")
	public static class ShadowUIView2 extends EngineShadows.ShadowUIView {
		@Implementation
		public void NativeOnDraw(long aNativeView, Canvas aCanvas, Rect aInvalidateRect) {
			NativeEngine.record("UIView2.NativeOnDraw", aNativeView, aCanvas, aInvalidateRect);
		}
	}

	@Implements(className = "com.e1c.mobile.UIButton")
	public static class ShadowUIButton extends ShadowTextView {
		@Implementation
		public static void NativeOnClick(long aNativeView) {
			NativeEngine.record("UIButton.NativeOnClick", aNativeView);
		}
	}

	@Implements(className = "com.e1c.mobile.UICheckBox")
	public static class ShadowUICheckBox extends ShadowCompoundButton {
		@Implementation
		public void NativeOnClick(long aNativeView, boolean aChecked) {
			NativeEngine.record("UICheckBox.NativeOnClick", aNativeView, aChecked);
		}
	}

	@Implements(className = "com.e1c.mobile.UIEdit")
	public static class ShadowUIEdit extends ShadowViewGroup {
		@Implementation
		public static void NativeOnReturnPressed(long aNativeControl) {
			NativeEngine.record("UIEdit.NativeOnReturnPressed", aNativeControl);
		}
		@Implementation
		public static void NativeOnButtonClicked(long aNativeControl, int aID) {
			NativeEngine.record("UIEdit.NativeOnButtonClicked", aNativeControl, aID);
		}
		/** Answers the rectangle the run gave for the button, or the whole edit. */
		@Implementation
		public static void NativeOnButtonLayout(long aNativeControl, int aID, int aWidth, int aHeight, int aLineHeight, Rect aRect) {
			NativeEngine.record("UIEdit.NativeOnButtonLayout", aNativeControl, aID, aWidth, aHeight);
			Rect rect = NativeEngine.buttonRects.get(aID);
			if (rect != null)
				aRect.set(rect);
			else
				aRect.set(0, 0, aWidth, aHeight);
		}
		@Implementation
		public static void NativeOnFocusChanged(long aNativeControl, boolean aFocused) {
			NativeEngine.record("UIEdit.NativeOnFocusChanged", aNativeControl, aFocused);
		}
		/** The engine grants the focus: it calls the control's getFocus. */
		@Implementation
		public static void NativeOnRequestFocus(long aNativeControl) {
			NativeEngine.record("UIEdit.NativeOnRequestFocus", aNativeControl);
			if (NativeEngine.controls.containsKey(aNativeControl))
				NativeEngine.controls.get(aNativeControl).getFocus();
		}
		@Implementation
		public static void NativeOnSelectionChanged(long aNativeControl, int aStart, int aEnd) {
			NativeEngine.record("UIEdit.NativeOnSelectionChanged", aNativeControl, aStart, aEnd);
		}
		@Implementation
		public static boolean NativeOnFilter(long aNativeControl, String aText, int aStart, int aDel) {
			NativeEngine.record("UIEdit.NativeOnFilter", aNativeControl, aText, aStart, aDel);
			return true;
		}
	}

	@Implements(className = "com.e1c.mobile.UIScrollView")
	public static class ShadowUIScrollView extends ShadowViewGroup {
		@Implementation
		public void NativeOnLayout(long aNativeView, int l, int t, int r, int b) {
			NativeEngine.record("UIScrollView.NativeOnLayout", aNativeView, l, t, r, b);
		}
		@Implementation
		public void NativeOnScroll(long aNativeView, int l, int t) {
			NativeEngine.record("UIScrollView.NativeOnScroll", aNativeView, l, t);
		}
		@Implementation
		public void NativeOnButtonPressed(long aNativeView, boolean aPositive) {
			NativeEngine.record("UIScrollView.NativeOnButtonPressed", aNativeView, aPositive);
		}
		@Implementation
		public String NativeGetButtonName(long aNativeView, boolean aPositive) {
			NativeEngine.record("UIScrollView.NativeGetButtonName", aNativeView, aPositive);
			return NativeEngine.buttonName(aNativeView, aPositive);
		}
		@Implementation
		public void NativeOnDraw(long aNativeView, Canvas aCanvas, Rect aRect) {
			NativeEngine.record("UIScrollView.NativeOnDraw", aNativeView, aCanvas, aRect);
		}
	}

	@Implements(className = "com.e1c.mobile.UIScrollView2")
	public static class ShadowUIScrollView2 extends ShadowViewGroup {
		@Implementation
		public void NativeOnScroll(long aNativeView, int aDeltaX, int aDeltaY, boolean aAbsolute) {
			NativeEngine.record("UIScrollView2.NativeOnScroll", aNativeView, aDeltaX, aDeltaY, aAbsolute);
		}
	}

	@Implements(className = "com.e1c.mobile.UIImageView")
	public static class ShadowUIImageView extends ShadowViewGroup {
		@Implementation
		public void NativeOnScroll(long aNativeView, int x, int y) {
			NativeEngine.record("UIImageView.NativeOnScroll", aNativeView, x, y);
		}
	}

	@Implements(className = "com.e1c.mobile.UISwitch")
	public static class ShadowUISwitch extends ShadowLinearLayout {
		@Implementation
		public void NativeOnChange(long aNativeView, int aIndex) {
			NativeEngine.record("UISwitch.NativeOnChange", aNativeView, aIndex);
		}
	}

	@Implements(className = "com.e1c.mobile.UIWeb")
	public static class ShadowUIWeb extends ShadowLoadingWebView {
		@Implementation
		public static void NativeOnLoadStarting(long aNativeView, String aUrl) {
			NativeEngine.record("UIWeb.NativeOnLoadStarting", aNativeView, aUrl);
		}
		@Implementation
		public static void NativeOnLoadStarted(long aNativeView, String aUrl) {
			NativeEngine.record("UIWeb.NativeOnLoadStarted", aNativeView, aUrl);
		}
		@Implementation
		public static void NativeOnLoadComplete(long aNativeView, String aUrl) {
			NativeEngine.record("UIWeb.NativeOnLoadComplete", aNativeView, aUrl);
		}
	}
}

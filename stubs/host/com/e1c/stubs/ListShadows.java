package com.e1c.stubs;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupWindow;
import org.robolectric.shadows.ShadowScrollView;

/**
 * Engine stand-in: Robolectric shadows that answer the natives of lists, menus and dialogs,
 * recording each call in NativeEngine.calls. A list's groups and rows are what the run gave
 * NativeEngine.lists.
 */
public class ListShadows {
	@Implements(className = "com.e1c.mobile.UIList")
	public static class ShadowUIList extends ShadowScrollView {
		@Implementation
		public void NativeOnClick(long aNativeView, int aGroupPos, int aChildPos) {
			NativeEngine.record("UIList.NativeOnClick", aNativeView, aGroupPos, aChildPos);
		}
		@Implementation
		public void NativeOnRowMoved(long aNativeView, int aFromGroup, int aFromPos, int aToGroup, int aToPos) {
			NativeEngine.record("UIList.NativeOnRowMoved", aNativeView, aFromGroup, aFromPos, aToGroup, aToPos);
		}
		@Implementation
		public void NativeOnLongClick(long aNativeView, int aGroupPos, int aChildPos) {
			NativeEngine.record("UIList.NativeOnLongClick", aNativeView, aGroupPos, aChildPos);
		}
		@Implementation
		public void NativeOnButtonPressed(long aNativeView, boolean aPositive) {
			NativeEngine.record("UIList.NativeOnButtonPressed", aNativeView, aPositive);
		}
		@Implementation
		public int NativeGetGroupsNum(long aNativeView) {
			NativeEngine.record("UIList.NativeGetGroupsNum", aNativeView);
			return NativeEngine.lists.get(aNativeView).size();
		}
		@Implementation
		public int NativeGetItemsNum(long aNativeView, int aGroupPos) {
			NativeEngine.record("UIList.NativeGetItemsNum", aNativeView, aGroupPos);
			return NativeEngine.lists.get(aNativeView).get(aGroupPos).rows.size();
		}
		@Implementation
		public String NativeGetGroupText(long aNativeView, int aGroupPos) {
			NativeEngine.record("UIList.NativeGetGroupText", aNativeView, aGroupPos);
			return NativeEngine.lists.get(aNativeView).get(aGroupPos).text;
		}
		@Implementation
		public String NativeGetItemText(long aNativeView, int aGroupPos, int aChildPos) {
			NativeEngine.record("UIList.NativeGetItemText", aNativeView, aGroupPos, aChildPos);
			return NativeEngine.row(aNativeView, aGroupPos, aChildPos).text;
		}
		@Implementation
		public String NativeGetDescription(long aNativeView, int aGroup, int aChild) {
			NativeEngine.record("UIList.NativeGetDescription", aNativeView, aGroup, aChild);
			return NativeEngine.row(aNativeView, aGroup, aChild).description;
		}
		@Implementation
		public boolean NativeIsItemEnabled(long aNativeView, int aGroupPos, int aChildPos) {
			NativeEngine.record("UIList.NativeIsItemEnabled", aNativeView, aGroupPos, aChildPos);
			return NativeEngine.row(aNativeView, aGroupPos, aChildPos).enabled;
		}
		@Implementation
		public Bitmap NativeGetItemIcon(long aNativeView, int aGroupPos, int aChildPos) {
			NativeEngine.record("UIList.NativeGetItemIcon", aNativeView, aGroupPos, aChildPos);
			return NativeEngine.row(aNativeView, aGroupPos, aChildPos).icon;
		}
		@Implementation
		public String NativeGetButtonName(long aNativeView, boolean aPositive) {
			NativeEngine.record("UIList.NativeGetButtonName", aNativeView, aPositive);
			return NativeEngine.buttonName(aNativeView, aPositive);
		}
		@Implementation
		public Typeface NativeGetItemFont(long aNativeView, int aGroupPos, int aChildPos) {
			NativeEngine.record("UIList.NativeGetItemFont", aNativeView, aGroupPos, aChildPos);
			return NativeEngine.row(aNativeView, aGroupPos, aChildPos).font;
		}
	}

	@Implements(className = "com.e1c.mobile.UIDropDown")
	public static class ShadowUIDropDown extends ShadowPopupWindow {
		@Implementation
		public void NativeOnDissapear(long aNativeView) {
			NativeEngine.record("UIDropDown.NativeOnDissapear", aNativeView);
		}
	}

	@Implements(className = "com.e1c.mobile.UIPopup")
	public static class ShadowUIPopup extends ShadowPopupWindow {
		@Implementation
		public void NativeOnDismiss(long aNativeView) {
			NativeEngine.record("UIPopup.NativeOnDismiss", aNativeView);
		}
	}

	@Implements(className = "com.e1c.mobile.UIContextMenu")
	public static class ShadowUIContextMenu extends ShadowDialog {
		@Implementation
		public void NativeOnClick(long aNativeView, int aId) {
			NativeEngine.record("UIContextMenu.NativeOnClick", aNativeView, aId);
		}
	}

	@Implements(className = "com.e1c.mobile.UIMessageBox")
	public static class ShadowUIMessageBox extends ShadowDialog {
		@Implementation
		public void NativeOnClick(long aNativeView, int aWhich) {
			NativeEngine.record("UIMessageBox.NativeOnClick", aNativeView, aWhich);
		}
		@Implementation
		public void NativeCallback(long aCallback, int aWhich) {
			NativeEngine.record("UIMessageBox.NativeCallback", aCallback, aWhich);
		}
	}

	@Implements(className = "com.e1c.mobile.UIDatePicker")
	public static class ShadowUIDatePicker extends ShadowDatePickerDialog {
		@Implementation
		public void NativeOnClick(long aNativeView, int aWhich) {
			NativeEngine.record("UIDatePicker.NativeOnClick", aNativeView, aWhich);
		}
		@Implementation
		public static void NativeOnDateChanged(long aNativeView, int aYear, int aMonth, int aDay) {
			NativeEngine.record("UIDatePicker.NativeOnDateChanged", aNativeView, aYear, aMonth, aDay);
		}
	}

	@Implements(className = "com.e1c.mobile.UICalculator")
	public static class ShadowUICalculator extends ShadowDialog {
		@Implementation
		public void NativeOnClick(long aNativeView, int aButtonId) {
			NativeEngine.record("UICalculator.NativeOnClick", aNativeView, aButtonId);
		}
		@Implementation
		public void NativeOnDismiss(long aNativeView) {
			NativeEngine.record("UICalculator.NativeOnDismiss", aNativeView);
		}
	}

	@Implements(className = "com.e1c.mobile.UIRenameDialog")
	public static class ShadowUIRenameDialog extends ShadowDialog {
		@Implementation
		public void NativeOnDismiss(long aNativeView) {
			NativeEngine.record("UIRenameDialog.NativeOnDismiss", aNativeView);
		}
		@Implementation
		public void NativeOnResult(long aNativeView, String aData) {
			NativeEngine.record("UIRenameDialog.NativeOnResult", aNativeView, aData);
		}
	}
}

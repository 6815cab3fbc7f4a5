package com.e1c.stubs;

import com.e1c.mobile.FormImpl;
import com.e1c.mobile.TimerImpl;
import com.e1c.mobile.UIThread;
import com.e1c.mobile.UIView;
import com.e1c.mobile.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Engine stand-in: Robolectric shadows that answer the native methods of the app's process,
 * forms and threads, recording each call in NativeEngine.calls.
 */
public class EngineShadows {
	@Implements(UIThread.class)
	public static class ShadowUIThread {
		@Implementation
		public static boolean loadLibs() {
			NativeEngine.record("UIThread.loadLibs");
			return true;
		}
		@Implementation
		public static void unLoadLibs() {
			NativeEngine.record("UIThread.unLoadLibs");
		}
		@Implementation
		public static void appInit(String aTemplatePath) {
			NativeEngine.record("UIThread.appInit", aTemplatePath);
			NativeEngine.appInit(aTemplatePath);
		}
		@Implementation
		public static void appTerm() {
			NativeEngine.record("UIThread.appTerm");
		}
		@Implementation
		public static void nativeForceRestart() {
			NativeEngine.record("UIThread.nativeForceRestart");
		}
		@Implementation
		public static void relaunch() {
			NativeEngine.record("UIThread.relaunch");
		}
		@Implementation
		public static void nativeLoop() {
			NativeEngine.record("UIThread.nativeLoop");
		}
		@Implementation
		public static void workItemCallback(long aData) {
			NativeEngine.record("UIThread.workItemCallback", aData);
		}
		@Implementation
		public static void timerCallback(long aData) {
			NativeEngine.record("UIThread.timerCallback", aData);
		}
		@Implementation
		public static void uiCallback(long aData) {
			NativeEngine.record("UIThread.uiCallback", aData);
		}
	}

	@Implements(FormImpl.class)
	public static class ShadowFormImpl extends ShadowActivity {
		@Implementation
		public static void NativeShow(FormImpl aActivity, long aNativeControl) {
			NativeEngine.record("FormImpl.NativeShow", aActivity, aNativeControl);
			NativeEngine.show(aActivity, aNativeControl);
		}
		@Implementation
		public static void NativeOnButtonPressed(long aNativeControl, boolean aPositive) {
			NativeEngine.record("FormImpl.NativeOnButtonPressed", aNativeControl, aPositive);
		}
		@Implementation
		public static void NativeOnConfigurationChanged(long aNativeControl, int aWidth, int aHeight) {
			NativeEngine.record("FormImpl.NativeOnConfigurationChanged", aNativeControl, aWidth, aHeight);
			NativeEngine.configurationChanged(aNativeControl, aWidth, aHeight);
		}
		@Implementation
		public static void NativeOnBack(long aNativeControl) {
			NativeEngine.record("FormImpl.NativeOnBack", aNativeControl);
		}
		@Implementation
		public static void NativeOnMenu(long aNativeControl) {
			NativeEngine.record("FormImpl.NativeOnMenu", aNativeControl);
		}
	}

	@Implements(Utils.class)
	public static class ShadowUtils {
		@Implementation
		public static String loadString(String aKey) {
			NativeEngine.record("Utils.loadString", aKey);
			String text = NativeEngine.strings.get(aKey);
			return text != null ? text : aKey;
		}
		@Implementation
		public static void NativeDispatchInit() {
			NativeEngine.record("Utils.NativeDispatchInit");
		}
		@Implementation
		public static void NativeDispatchTerm() {
			NativeEngine.record("Utils.NativeDispatchTerm");
		}
		@Implementation
		public static byte[] loadEmbededResource(String aFileName) {
			NativeEngine.record("Utils.loadEmbededResource", aFileName);
			return null;
		}
	}

	@Implements(TimerImpl.class)
	public static class ShadowTimerImpl {
		@Implementation
		public static void tick(long aNativeTimer) {
			NativeEngine.record("TimerImpl.tick", aNativeTimer);
		}
	}

	@Implements(UIView.class)
	public static class ShadowUIView extends ShadowViewGroup {
		@Implementation
		public String NativeGetButtonName(long aNativeView, boolean aPositive) {
			NativeEngine.record("UIView.NativeGetButtonName", aNativeView, aPositive);
			return NativeEngine.buttonName(aNativeView, aPositive);
		}
		@Implementation
		public void NativeOnButtonPressed(long aNativeView, boolean aPositive) {
			NativeEngine.record("UIView.NativeOnButtonPressed", aNativeView, aPositive);
		}
		@Implementation
		public void NativeRequestHideKeyboard() {
			NativeEngine.record("UIView.NativeRequestHideKeyboard");
		}
		@Implementation
		public void NativeOnTouchEvent(long aNativeView, int aActionCode, int aPointerId, int[] aIds, int[] aXs, int[] aYs, long aTime) {
			NativeEngine.record("UIView.NativeOnTouchEvent", aNativeView, aActionCode, aPointerId, aIds, aXs, aYs);
		}
		@Implementation
		public void NativeOnLongPress(long aNativeView) {
			NativeEngine.record("UIView.NativeOnLongPress", aNativeView);
		}
		@Implementation
		public void NativeOnLayout(long aNativeView, int aLeft, int aTop, int aRight, int aBottom) {
			NativeEngine.record("UIView.NativeOnLayout", aNativeView, aLeft, aTop, aRight, aBottom);
		}
	}
}

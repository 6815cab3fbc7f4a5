package com.e1c.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Engine stand-in: Robolectric shadows for the natives of the device services (HTTP, telephony,
 * scanner, capture),
 * recording each call in NativeEngine.calls. A response body the engine is handed is kept in its
 * record as "body".
 */
public class ServiceShadows {
	@Implements(className = "com.e1c.mobile.HTTPConnectionImpl")
	public static class ShadowHTTPConnectionImpl {
		@Implementation
		public static void NativeError(long aControl, String aError) {
			NativeEngine.record("HTTPConnectionImpl.NativeError", aControl, aError);
		}
		@Implementation
		public static void NativeResultStatus(long aControl, int aStatusCode) {
			NativeEngine.record("HTTPConnectionImpl.NativeResultStatus", aControl, aStatusCode);
		}
		@Implementation
		public static void NativeAddResponseHeader(long aControl, String aHeader) {
			NativeEngine.record("HTTPConnectionImpl.NativeAddResponseHeader", aControl, aHeader);
		}
		@Implementation
		public static boolean NativeWriteResult(long aControl, byte[] aData, int aSize) {
			NativeEngine.record("HTTPConnectionImpl.NativeWriteResult", aControl, aSize);
			Map<String, Object> record = NativeEngine.record(aControl);
			if (!record.containsKey("body"))
				record.put("body", new ByteArrayOutputStream());
			((ByteArrayOutputStream)record.get("body")).write(aData, 0, aSize);
			return true;
		}
		@Implementation
		public static void NativeCheckDate(long aControl, String aDate) {
			NativeEngine.record("HTTPConnectionImpl.NativeCheckDate", aControl, aDate);
		}
	}

	@Implements(className = "com.e1c.mobile.TelephonyToolsImpl")
	public static class ShadowTelephonyToolsImpl extends ShadowBroadcastReceiver {
		@Implementation
		public static void NativeOnSmsReceive(long aTelephonyTools, String aSender, String aMessage, long aReceiveDate) {
			NativeEngine.record("TelephonyToolsImpl.NativeOnSmsReceive", aTelephonyTools, aSender, aMessage);
		}
	}

	@Implements(className = "com.e1c.mobile.BarcodeScannerImpl")
	public static class ShadowBarcodeScannerImpl extends ShadowBroadcastReceiver {
		@Implementation
		public static void NativeOnBarcodeReceive(long aNativeObject, String aBarcode) {
			NativeEngine.record("BarcodeScannerImpl.NativeOnBarcodeReceive", aNativeObject, aBarcode);
		}
		@Implementation
		public static void NativeOnCloseScanner(long aNativeObject) {
			NativeEngine.record("BarcodeScannerImpl.NativeOnCloseScanner", aNativeObject);
		}
	}

	@Implements(className = "com.e1c.mobile.CaptureActivity")
	public static class ShadowCaptureActivity extends ShadowActivity {
		@Implementation
		public static void NativeOnResult(long aNativeClass, String aPath, String aContentType) {
			NativeEngine.record("CaptureActivity.NativeOnResult", aNativeClass, aPath, aContentType);
		}
	}
}

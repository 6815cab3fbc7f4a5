/*
 * Drives the barcode scanner end to end. A QR code picture is fed to the camera shadow, and
 * showScanner opens CaptureActivity. The decoded text reaches the engine together with the request
 * id, and a verdict message is shown on the scanner. Closing by back press and then by
 * closeScanner reports the close only once.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.e1c.stubs.NativeEngine;
import com.e1c.stubs.Phone;
import com.e1c.stubs.ShadowPhotoCamera;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeScannerImplTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	Phone mPhone = new Phone();

	@After
	public void stop() {
		mPhone.stop();
	}

	/** A picture of a QR code for aText, as the camera would see it. */
	File qrPicture(String aText) throws Exception {
		// The code is encoded at 240x240 and copied at x offset 40 onto a 320x240 white picture,
		// which leaves a 40-pixel white margin on the left and on the right (40 + 240 + 40 = 320).
		BitMatrix matrix = new QRCodeWriter().encode(aText, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFFFFFFFF);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 240; x++)
				if (matrix.get(x, y))
					picture.setPixel(40 + x, y, 0xFF000000);
		File file = mFolder.newFile("code.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void scannerReadsCodesShowsVerdictAndClosesOnce() throws Exception {
		mPhone.startApp();
		// With no camera picture to show, the scanner is reported as unsupported; showing a
		// picture makes it supported.
		assertFalse(BarcodeScannerImpl.isSupported());
		ShadowPhotoCamera.show(qrPicture("ORDER-42").getPath());
		assertTrue(BarcodeScannerImpl.isSupported());

		BarcodeScannerImpl.showScanner(77, "Point the camera at the code", 0);
		mPhone.runUntil(() -> mPhone.running(CaptureActivity.class) != null);
		CaptureActivity scanner = mPhone.running(CaptureActivity.class);
		// Decoding can take many steps, so this wait uses the runUntil overload with extra limits.
		mPhone.runUntil(() -> !NativeEngine.callsTo("BarcodeScannerImpl.").isEmpty(), 50, 20000);
		assertEquals("[BarcodeScannerImpl.NativeOnBarcodeReceive(77, ORDER-42)]", NativeEngine.callsTo("BarcodeScannerImpl.").toString());

		BarcodeScannerImpl.showResultMessage(true, "Order found");
		ArrayList<View> verdict = new ArrayList<>();
		scanner.getWindow().getDecorView().findViewsWithText(verdict, "Order found", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, verdict.size());

		// Both the back press and closeScanner close the scanner. The asserts below expect a
		// single NativeOnCloseScanner for id 77, as the second of exactly two calls, so the later
		// close must not report again.
		scanner.onBackPressed();
		mPhone.step(10);
		mPhone.step(10);
		BarcodeScannerImpl.closeScanner();
		mPhone.step(10);
		assertEquals("BarcodeScannerImpl.NativeOnCloseScanner(77)", NativeEngine.callsTo("BarcodeScannerImpl.").get(1));
		assertEquals(2, NativeEngine.callsTo("BarcodeScannerImpl.").size());
	}
}

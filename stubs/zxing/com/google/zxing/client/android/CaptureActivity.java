package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for the barcode scanner screen of the ZXing Android app, which no registry serves: it
 * shows the camera's preview with the caller's message, decodes each preview frame with ZXing's
 * core library, and broadcasts each new code it reads, then its closing, to the app.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {
	static final String EXTRA_MESSAGE = "MESSAGE";
	static final String ACTION_BARCODE = "com.zxing.scanner.BARCODE_RECEIVED";
	static final String EXTRA_BARCODE = "BARCODE_RECEIVED";
	static final String ACTION_CLOSE = "com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION";

	static CaptureActivity sActivity;

	Camera mCamera;
	TextView mResult;
	String mLastCode;
	final MultiFormatReader mReader = new MultiFormatReader();

	public static void showScanner(Activity aFrom, String aMessage, int aFlags) {
		Intent intent = new Intent(aFrom, CaptureActivity.class);
		intent.putExtra(EXTRA_MESSAGE, aMessage);
		aFrom.startActivity(intent);
	}

	public static void closeScanner() {
		if (sActivity != null)
			sActivity.finish();
	}

	/** Shows the app's verdict on the last code, green when it was accepted. */
	public static void showResultMessage(boolean aSuccess, String aMessage) {
		if (sActivity != null) {
			sActivity.mResult.setText(aMessage);
			sActivity.mResult.setBackgroundColor(aSuccess ? 0xFF1B7F2A : 0xFFB3261E);
		}
	}

	@Override
	protected void onCreate(Bundle aState) {
		super.onCreate(aState);
		sActivity = this;
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		layout.addView(new SurfaceView(this));
		TextView message = new TextView(this);
		message.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
		message.setTextColor(Color.WHITE);
		message.setBackgroundColor(0x99000000);
		message.setPadding(16, 16, 16, 16);
		layout.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		mResult = new TextView(this);
		mResult.setTextColor(Color.WHITE);
		mResult.setPadding(16, 16, 16, 16);
		layout.addView(mResult, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mCamera = Camera.open();
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (RuntimeException e) {
			mCamera = null;
			mResult.setText(e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (sActivity == this)
			sActivity = null;
		sendBroadcast(new Intent(ACTION_CLOSE).setPackage(getPackageName()));
		super.onDestroy();
	}

	@Override
	public void onPreviewFrame(byte[] aData, Camera aCamera) {
		Camera.Size size = aCamera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(aData, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			if (!result.getText().equals(mLastCode)) {
				mLastCode = result.getText();
				sendBroadcast(new Intent(ACTION_BARCODE).setPackage(getPackageName()).putExtra(EXTRA_BARCODE, mLastCode));
			}
		} catch (NotFoundException e) {
			// No code in this frame.
		} finally {
			mReader.reset();
		}
	}
}

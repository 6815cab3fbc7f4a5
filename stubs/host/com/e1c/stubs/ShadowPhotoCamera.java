package com.e1c.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Device stand-in: a back camera whose picture is the image file that the run names with
 * show(path), as taken; its preview frames are that image at the preview size, in NV21, ten a
 * second; it records video in one profile. With no image named, the phone has no camera, and
 * opening one fails.
 */
@Implements(Camera.class)
public class ShadowPhotoCamera extends ShadowCamera {
	static final long FRAME_MS = 100;
	static String sImage;

	@RealObject
	Camera mCamera;
	boolean mPreviewing;

	/** Puts a camera that sees aImageFile on the phone, or takes it away with null. */
	public static void show(String aImageFile) {
		sImage = aImageFile;
		clearCameraInfo();
		ShadowCamcorderProfile.reset();
		if (aImageFile != null) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			addCameraInfo(0, info);
			// It records 720p video with AAC sound into an MPEG-4 file.
			ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30,
					CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
					12000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
		}
	}

	@Implementation
	protected static Camera open() {
		return open(0);
	}

	@Implementation
	protected static Camera open(int aCameraId) {
		if (sImage == null)
			throw new RuntimeException("Fail to connect to camera service");
		return ShadowCamera.open(aCameraId);
	}

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		if (!mPreviewing) {
			mPreviewing = true;
			new Handler(Looper.getMainLooper()).postDelayed(this::frame, FRAME_MS);
		}
	}

	@Implementation
	@Override
	protected void stopPreview() {
		mPreviewing = false;
		super.stopPreview();
	}

	@Implementation
	@Override
	protected void release() {
		mPreviewing = false;
		super.release();
	}

	void frame() {
		if (!mPreviewing)
			return;
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		Bitmap image = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(sImage), size.width, size.height, true);
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// Chroma is fixed at 128, so the frames are grey, unlike a real camera's colour ones.
		java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte)128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				int c = image.getPixel(x, y);
				int luma = (299 * ((c >> 16) & 255) + 587 * ((c >> 8) & 255) + 114 * (c & 255)) / 1000;
				nv21[y * size.width + x] = (byte)luma;
			}
		}
		invokePreviewCallback(nv21);
		new Handler(Looper.getMainLooper()).postDelayed(this::frame, FRAME_MS);
	}

	@Implementation
	@Override
	protected void autoFocus(Camera.AutoFocusCallback aCallback) {
		super.autoFocus(aCallback);
		new Handler(Looper.getMainLooper()).post(() -> aCallback.onAutoFocus(true, mCamera));
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback aShutter, Camera.PictureCallback aRaw, Camera.PictureCallback aJpeg) {
		// The shutter and raw callbacks are never called and the preview keeps running, where
		// Android calls them and stops the preview.
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				aJpeg.onPictureTaken(Files.readAllBytes(Paths.get(sImage)), mCamera);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}
}

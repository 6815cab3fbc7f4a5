/*
 * Tests CaptureActivity, the engine's screen for photo, audio and video capture. Before each test
 * the camera shadow is given a 40x20 JPEG tagged for a 90-degree rotation. open starts the screen
 * for an engine object and returns its capture button. A finished capture reports one
 * NativeOnResult call carrying the object, the saved file's path and its MIME type. When nothing
 * was captured, the path and type are both null.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.e1c.stubs.NativeEngine;
import com.e1c.stubs.Phone;
import com.e1c.stubs.ShadowPhotoCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	Phone mPhone = new Phone();

	@Before
	public void start() throws Exception {
		mPhone.startApp();
		// The camera sees a 40x20 picture, taken with the phone turned: EXIF says rotate by 90.
		Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF2080C0);
		File file = mFolder.newFile("seen.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// From here on, the camera shows this file as what it sees.
		ShadowPhotoCamera.show(file.getPath());
	}

	@After
	public void stop() {
		mPhone.stop();
	}

	/** Opens the capture screen in aMode for the engine's object aNative; its capture button. */
	ImageButton open(long aNative, int aMode) {
		CaptureActivity.show(aNative, aMode);
		mPhone.runUntil(() -> mPhone.running(CaptureActivity.class) != null);
		// The screen's layout is the first child of the content view, and the capture button is
		// the layout's last child.
		ViewGroup layout = (ViewGroup)((ViewGroup)mPhone.running(CaptureActivity.class).findViewById(android.R.id.content)).getChildAt(0);
		View button = layout.getChildAt(layout.getChildCount() - 1);
		return (ImageButton)button;
	}

	String result() {
		// Every result reported so far, joined into one string, so whole call lists can be
		// compared.
		return NativeEngine.callsTo("CaptureActivity.NativeOnResult").toString();
	}

	@Test
	public void photoIsTakenOnTapAndSavedTurnedUpright() {
		ImageButton shoot = open(5, CaptureActivity.MODE_PHOTO);
		// Away and back, the screen shows the camera it opens anew on its preview.
		CaptureActivity screen = mPhone.running(CaptureActivity.class);
		new Instrumentation().callActivityOnPause(screen);
		new Instrumentation().callActivityOnResume(screen);
		// Read through reflection because the test needs the camera that the screen opened again
		// on resume.
		Camera camera = ReflectionHelpers.getField(screen, "mCamera");
		CameraPreview preview = ReflectionHelpers.getField(screen, "mCameraPreview");
		assertEquals(preview.getHolder(), ((ShadowCamera)Shadow.extract(camera)).getPreviewDisplay());
		shoot.performClick();
		mPhone.runUntil(() -> !NativeEngine.callsTo("CaptureActivity.").isEmpty());
		// The path is the second argument of the recorded call, split out on ", ".
		String path = NativeEngine.callsTo("CaptureActivity.NativeOnResult").get(0).split(", ")[1];
		assertEquals("[CaptureActivity.NativeOnResult(5, " + path + ", image/jpeg)]", result());
		assertTrue(path.startsWith(Utils.getCashDirectory() + "/multimedia/photo/"));
		Bitmap saved = BitmapFactory.decodeFile(path);
		// The 40x20 picture with its rotate-by-90 EXIF tag is saved upright, so width and height
		// swap to 20x40.
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());
		// One more step lets the screen finish, after which no CaptureActivity is running.
		mPhone.step(10);
		assertEquals(null, mPhone.running(CaptureActivity.class));
	}

	@Test
	public void audioAndVideoRecordBetweenTwoTaps() {
		ImageButton record = open(6, CaptureActivity.MODE_AUDIO);
		// The first tap starts recording and reports nothing; the second tap stops it and reports
		// the file.
		record.performClick();
		assertEquals("[]", result());
		record.performClick();
		String audio = NativeEngine.callsTo("CaptureActivity.NativeOnResult").get(0).split(", ")[1];
		assertTrue(audio.startsWith(Utils.getCashDirectory() + "/multimedia/audio/") && audio.endsWith(".3gp"));
		assertEquals("[CaptureActivity.NativeOnResult(6, " + audio + ", audio/3gpp)]", result());
		mPhone.step(10);

		// Clearing the recorded calls makes the video result the only one that result() returns.
		NativeEngine.calls.clear();
		record = open(7, CaptureActivity.MODE_VIDEO);
		record.performClick();
		assertEquals("[]", result());
		record.performClick();
		String video = NativeEngine.callsTo("CaptureActivity.NativeOnResult").get(0).split(", ")[1];
		assertTrue(video.startsWith(Utils.getCashDirectory() + "/multimedia/video/") && video.endsWith(".mp4"));
		assertEquals("[CaptureActivity.NativeOnResult(7, " + video + ", video/mp4)]", result());
	}

	@Test
	public void leavingOrTurningBeforeTheEndReportsAnEmptyResult() {
		open(9, CaptureActivity.MODE_PHOTO);
		View decor = mPhone.running(CaptureActivity.class).getWindow().getDecorView();
		// A full back press, down and then up, leaves the screen and gives a null path and type
		// for object 9.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		mPhone.step(10);
		assertEquals("[CaptureActivity.NativeOnResult(9, null, null)]", result());
		assertEquals(null, mPhone.running(CaptureActivity.class));

		// Turning the phone while recording sound gives the recording up.
		NativeEngine.calls.clear();
		open(10, CaptureActivity.MODE_AUDIO).performClick();
		mPhone.rotate("+land");
		// The empty result is reported straight after the rotation, without a step.
		assertEquals("[CaptureActivity.NativeOnResult(10, null, null)]", result());
	}

	@Test
	public void withoutCameraTheResultIsEmpty() {
		// With no picture set, the camera is absent, so the photo request for object 8 ends with a
		// null path and type after one step.
		ShadowPhotoCamera.show(null);
		CaptureActivity.show(8, CaptureActivity.MODE_PHOTO);
		mPhone.step(10);
		assertEquals("[CaptureActivity.NativeOnResult(8, null, null)]", result());
	}
}

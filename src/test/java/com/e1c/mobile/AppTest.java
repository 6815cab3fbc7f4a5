/*
 * Robolectric tests of how the app starts. App shows a splash and then either an error box, when
 * the native libraries are missing, or the engine's first form, after loading the libraries and
 * calling the engine's appInit. Starter passes a template path into that start. Each test starts
 * an activity on a Phone, advances it with runUntil until a condition holds, reads the splash from
 * the drawing surface's frame, checks the engine calls NativeEngine records as strings, and stops
 * the Phone.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.e1c.stubs.NativeEngine;
import com.e1c.stubs.Phone;
import com.e1c.stubs.ShadowDrawingSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
	Phone mPhone = new Phone();

	static Intent intent(Class<?> aClass) {
		return new Intent(RuntimeEnvironment.getApplication(), aClass);
	}

	/**
	 * Pulls the last frame the App's drawing view produced, through its Robolectric shadow; the
	 * fade test allows this to be null before anything is drawn.
	 */
	static Bitmap frame(App aApp) {
		ShadowDrawingSurfaceView surface = Shadow.extract(aApp.mView);
		return surface.getFrame();
	}

	@Test
	public void missingLibsShowErrorBoxAndExitFinishes() {
		// Set before the start so App takes the missing-library path instead of going from the
		// splash to the form.
		NativeEngine.libsMissing = true;
		App app = (App)mPhone.start(intent(App.class));
		mPhone.runUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box instanceof UIMessageBox);
		assertEquals("Error", shadowOf(box).getTitle().toString());
		assertEquals(app.getString(R.string.err_libs), ((TextView)box.findViewById(R.id.dialogText)).getText().toString());
		// Bar buttons carry their index as their view id, so id 0 is the first button, labelled
		// Exit.
		Button exit = (Button)box.findViewById(R.id.dialogBarLayout).findViewById(0);
		assertEquals("Exit", exit.getText().toString());
		// The logo was drawn: the splash's centre shows the logo's colour.
		Bitmap frame = frame(app);
		assertEquals(0xFFF2C01E, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

		// Exit has to close the app: after the click the activity is finishing.
		exit.performClick();
		assertTrue(app.isFinishing());
		mPhone.stop();
	}

	@Test
	public void startShowsSplashBannersThenEnginesFirstForm() {
		App app = (App)mPhone.start(intent(App.class));
		// The banners fade in together: on a faded frame the bottom banner is faded too.
		Bitmap[] faded = new Bitmap[1];
		mPhone.runUntil(() -> {
			faded[0] = frame(app);
			// A top-left alpha strictly between 0 and 255 means the fade is under way; a null
			// frame counts as 0, so the wait goes on.
			int top = faded[0] == null ? 0 : Color.alpha(faded[0].getPixel(1, 1));
			return top > 0 && top < 255;
		});
		int bottom = faded[0].getPixel(faded[0].getWidth() - 2, faded[0].getHeight() - 2);
		assertTrue(Color.alpha(bottom) > 0 && Color.alpha(bottom) < 255);
		// The banners fade in to full strength: the top one at the top left, the bottom one at the
		// bottom right.
		mPhone.runUntil(() -> app.mState == App.STATE_WAIT && frame(app).getPixel(1, 1) == 0xFFD8E4F0);
		Bitmap frame = frame(app);
		assertEquals(0xFFF2C01E, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
		assertEquals(0xFFC03030, frame.getPixel(frame.getWidth() - 2, frame.getHeight() - 2));
		assertEquals("MOBILE PLATFORM 8.3", app.mText);
		// Order matters: the libraries are loaded before appInit, which gets null because no
		// template path was set.
		assertEquals("[UIThread.loadLibs(), UIThread.appInit(null)]",
				NativeEngine.callsTo("UIThread.").toString());
		// While the splash waits, no form is running yet; the form appears only after further
		// steps.
		assertNull(mPhone.running(FormImpl.class));

		mPhone.runUntil(() -> mPhone.running(FormImpl.class) != null);
		FormImpl form = mPhone.running(FormImpl.class);
		assertTrue(app.isFinishing());
		assertEquals("Mobile platform", form.getTitle().toString());
		UIView content = (UIView)FormImpl.sContentView;
		assertEquals(form.findViewById(android.R.id.content), content.getParent());
		assertEquals("No template was given", ((TextView)content.getChildAt(0)).getText().toString());
		mPhone.stop();
	}

	@Test
	public void starterHandsTheTemplatePathToTheEngine() {
		// The VIEW intent's data is a file URI, so Starter keeps its path, "/sdcard/demo.tpl", for
		// appInit.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/demo.tpl"));
		view.setClass(RuntimeEnvironment.getApplication(), Starter.class);
		Starter starter = (Starter)mPhone.start(view);
		assertTrue(starter.isFinishing());
		mPhone.runUntil(() -> mPhone.running(FormImpl.class) != null);
		assertTrue(NativeEngine.calls.contains("UIThread.appInit(/sdcard/demo.tpl)"));
		// The static path is cleared once it has been handed to appInit, so a later plain start
		// passes null.
		assertNull(Starter.sTemplatePath);
		UIView content = (UIView)FormImpl.sContentView;
		assertEquals("Template: /sdcard/demo.tpl", ((TextView)content.getChildAt(0)).getText().toString());
		mPhone.stop();
	}
}

package com.e1c.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.e1c.mobile.App;
import com.e1c.mobile.FormImpl;
import com.e1c.mobile.Starter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a phone would, under Robolectric: App, or Starter with a VIEW intent for the
 * template file that -Dtemplate names. It stops once the engine's first form is on screen, prints
 * the visible view tree and writes target/splash.png and target/form.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Phone phone = new Phone();
		String template = System.getProperty("template");
		Intent intent;
		if (template != null && !template.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(template)));
			intent.setClass(RuntimeEnvironment.getApplication(), Starter.class);
		} else {
			intent = new Intent(RuntimeEnvironment.getApplication(), App.class);
		}
		phone.start(intent);
		phone.runUntil(() -> phone.running(App.class) != null && stateOf(phone.running(App.class)) == 4);
		// One more frame, drawn with the banners in full.
		Thread.sleep(300);
		ShadowDrawingSurfaceView splash = Shadow.extract(
				((ViewGroup)phone.running(App.class).findViewById(android.R.id.content)).getChildAt(0));
		write(splash.getFrame(), "target/splash.png");
		phone.runUntil(() -> phone.running(FormImpl.class) != null);
		Activity form = phone.running(FormImpl.class);
		phone.step(20);
		View root = form.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		write(shot, "target/form.png");
		System.out.println("Form \"" + form.getTitle() + "\":");
		print(root, "  ");
		System.out.println("Engine calls: " + NativeEngine.calls);
		phone.stop();
	}

	static int stateOf(App aApp) {
		try {
			java.lang.reflect.Field f = App.class.getDeclaredField("mState");
			f.setAccessible(true);
			return f.getInt(aApp);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void write(Bitmap aBitmap, String aPath) throws IOException {
		try (FileOutputStream out = new FileOutputStream(aPath)) {
			aBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + aPath);
	}

	static void print(View aView, String aIndent) {
		if (aView.getVisibility() != View.VISIBLE)
			return;
		int[] at = new int[2];
		aView.getLocationInWindow(at);
		String text = aView instanceof TextView ? " \"" + ((TextView)aView).getText() + "\"" : "";
		System.out.println(aIndent + aView.getClass().getSimpleName() + text + " [" + at[0] + "," + at[1] + " "
				+ aView.getWidth() + "x" + aView.getHeight() + "]");
		if (aView instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)aView;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), aIndent + "  ");
		}
	}
}

package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.TextView;

import com.e1c.stubs.Phone;
import com.e1c.stubs.ShadowDrawingSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
	@Test
	public void missingLibsShowErrorBoxAndExitFinishes() {
		ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
		App app = controller.get();
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box instanceof UIMessageBox);
		assertEquals("Error", shadowOf(box).getTitle().toString());
		assertEquals(app.getString(R.string.err_libs), ((TextView)box.findViewById(R.id.dialogText)).getText().toString());
		ButtonLayout bar = (ButtonLayout)box.findViewById(R.id.dialogBarLayout);
		Button exit = (Button)bar.findViewById(0);
		assertEquals("Exit", exit.getText().toString());

		// The logo was drawn: the splash's centre shows the logo's colour.
		ShadowDrawingSurfaceView surface = Shadow.extract(app.mView);
		Bitmap frame = surface.getFrame();
		assertNotNull(frame);
		assertEquals(0xFFF2C01E, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

		exit.performClick();
		assertTrue(app.isFinishing());
		controller.pause().stop().destroy();
	}
}

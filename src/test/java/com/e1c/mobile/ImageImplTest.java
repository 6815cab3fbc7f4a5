/*
 * Round-trips bitmaps through ImageImpl's encoder and decoder with a scale factor, in native
 * graphics mode so that pixels and sizes are real. It also checks which Bitmap config each bit
 * depth yields, and the reported bits per pixel and pixel count.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.e1c.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageImplTest {
	Phone mPhone = new Phone();

	@Before
	public void start() {
		mPhone.startApp();
	}

	@After
	public void stop() {
		mPhone.stop();
	}

	@Test
	public void readScalesCreateWriteAndReportFormats() {
		// Six colours fill a 3 by 2 grid row by row, so pixel (1, 0) is the second value, green.
		Bitmap picture = ImageImpl.create(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0xFF808080}, 3, 2);
		byte[] png = ImageImpl.write(picture, false);
		Bitmap back = ImageImpl.read(png, 1);
		assertEquals(3, back.getWidth());
		assertEquals(0xFF00FF00, back.getPixel(1, 0));

		// Scaled by 2, and an exact 1:3 ratio is kept exact.
		Bitmap scaled = ImageImpl.read(png, 2);
		assertEquals(6, scaled.getWidth());
		assertEquals(4, scaled.getHeight());
		// 10 by 30 scaled by 1.5 gives 15 by 45 exactly, keeping the 1:3 ratio.
		Bitmap tall = ImageImpl.read(ImageImpl.write(Bitmap.createBitmap(10, 30, Bitmap.Config.ARGB_8888), false), 1.5f);
		assertEquals(15, tall.getWidth());
		assertEquals(45, tall.getHeight());
		// An image as large as the screen is not scaled.
		Bitmap screen = Bitmap.createBitmap(Utils.maxScreenDimention(), 10, Bitmap.Config.ARGB_8888);
		assertEquals(Utils.maxScreenDimention(), ImageImpl.read(ImageImpl.write(screen, false), 2).getWidth());

		byte[] jpeg = ImageImpl.write(picture, true);
		// JPEG output starts with the bytes FF D8, the start-of-image marker.
		assertEquals((byte)0xFF, jpeg[0]);
		assertEquals((byte)0xD8, jpeg[1]);
		assertEquals(3, ImageImpl.read(jpeg, 1).getWidth());
		// Data that is no image reads as none.
		assertNull(ImageImpl.read(new byte[] {1, 2, 3}, 1));

		// 8 bits with true gives ALPHA_8, 16 gives RGB_565 and 32 gives ARGB_8888.
		assertSame(Bitmap.Config.ALPHA_8, ImageImpl.create(4, 4, 8, true).getConfig());
		assertSame(Bitmap.Config.RGB_565, ImageImpl.create(4, 4, 16, false).getConfig());
		Bitmap argb = ImageImpl.create(4, 5, 32, true);
		assertSame(Bitmap.Config.ARGB_8888, argb.getConfig());
		assertEquals(32, ImageImpl.getBitsPerPixel(argb));
		assertEquals(16, ImageImpl.getBitsPerPixel(ImageImpl.create(4, 4, 16, false)));
		// A 4 by 5 bitmap holds 20 pixels.
		assertEquals(20, ImageImpl.getPixelCount(argb));
	}
}

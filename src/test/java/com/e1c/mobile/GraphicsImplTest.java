/*
 * Exercises the drawing wrapper by rendering into a 100 by 100 bitmap and reading pixels back,
 * which needs Robolectric's native graphics mode so that real pixels are produced. Each test
 * begins on a white canvas filled in the before-step, sets pen, brush, font or clip state on the
 * wrapper, draws, and checks chosen pixels inside and outside each shape. The after-step frees the
 * wrapper before stopping the app.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

import com.e1c.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsImplTest {
	/**
	 * Opaque ARGB colours, compared exactly against getPixel results.
	 */
	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;
	Phone mPhone = new Phone();
	GraphicsImpl mG;
	Bitmap mPixels;

	@Before
	public void start() {
		mPhone.startApp();
		mG = GraphicsImpl.create(100, 100);
		// at() reads from this bitmap, so the assertions see what the wrapper drew into it.
		mPixels = mG.getBitmap();
		mG.setBrush(WHITE);
		mG.fillRect(0, 0, 100, 100);
	}

	@After
	public void stop() {
		mG.free();
		mPhone.stop();
	}

	int at(int aX, int aY) {
		return mPixels.getPixel(aX, aY);
	}

	@Test
	public void shapesWithPenAndBrush() {
		// A 3-pixel red pen outlines the rectangle, so its edge at x 10 is red while the centre
		// stays white, since drawRect only strokes.
		mG.setPen(RED, 3, 0, 0, null);
		mG.drawRect(10, 10, 40, 40);
		assertEquals(RED, at(10, 25));
		assertEquals(WHITE, at(25, 25));
		mG.setBrush(GREEN);
		// winRect fills with the brush and strokes with the pen: the inside is green and the left
		// edge at x 50 is red.
		mG.winRect(50, 10, 90, 40);
		assertEquals(GREEN, at(70, 25));
		assertEquals(RED, at(50, 25));
		mG.drawLine(0, 95, 100, 95);
		assertEquals(RED, at(50, 95));

		mG.setBrush(BLUE);
		mG.fillEllipse(10, 50, 40, 80);
		assertEquals(BLUE, at(25, 65));
		assertEquals(WHITE, at(11, 51));
		// The pie spans 0 to 90 degrees of the ellipse centred at (70, 70), so (80, 80) lies in
		// the filled sector and (60, 60) outside it.
		mG.fillPie(50, 50, 90, 90, 0, 90);
		assertEquals(BLUE, at(80, 80));
		assertEquals(WHITE, at(60, 60));
		// The triangle (0,0), (8,0), (0,8) is given as x,y pairs; (1,1) is inside and (7,7) lies
		// beyond its diagonal edge.
		mG.fillPolygon(new float[] {0, 0, 8, 0, 0, 8});
		assertEquals(BLUE, at(1, 1));
		assertEquals(WHITE, at(7, 7));

		// A dashed pen leaves gaps.
		mG.setPen(RED, 1, 2, 1, new float[] {4, 4});
		// Half-pixel coordinates centre a 1-pixel line on row 45; with 4 on and 4 off, x 1 falls
		// in a dash and x 6 in a gap.
		mG.drawLine(0.5f, 45.5f, 100.5f, 45.5f);
		assertEquals(RED, at(1, 45));
		assertEquals(WHITE, at(6, 45));
	}

	@Test
	public void patternGradientTextImagesPathsAndRegions() {
		Bitmap pattern = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		pattern.setPixel(0, 0, RED);
		pattern.setPixel(1, 0, GREEN);
		// The 2 by 1 bitmap brush repeats, so even columns are red and odd ones green: 4 mod 2 is
		// 0 gives red at (4, 4), and column 5 gives green.
		mG.setBrush(pattern);
		mG.fillRect(0, 0, 10, 10);
		assertEquals(RED, at(4, 4));
		assertEquals(GREEN, at(5, 4));
		// A solid brush after the pattern fills in its colour.
		mG.setBrush(BLUE);
		mG.fillRect(0, 0, 10, 10);
		assertEquals(BLUE, at(4, 4));
		mG.setBrush(WHITE);

		// With these arguments the gradient runs along x from black to white, so the red channel
		// at x 10 is below that at x 90.
		mG.fillRectGradient(0, 20, 100, 30, 0xFF000000, WHITE, false);
		assertTrue(Color.red(at(10, 25)) < Color.red(at(90, 25)));

		mG.setFont(GraphicsImpl.createFont("sans-serif", true, false), 20, BLUE);
		char[] text = "WWW".toCharArray();
		float[] widths = new float[3];
		mG.getTextWidths(text, 3, widths);
		assertTrue(widths[0] > 5);
		mG.drawText(text, 3, 10, 35);
		// Counts strongly blue pixels in the box under the text so the check holds whatever the
		// exact glyph shapes.
		int blue = 0;
		for (int x = 10; x < 50; x++)
			for (int y = 35; y < 55; y++)
				if (Color.blue(at(x, y)) > 200 && Color.red(at(x, y)) < 100)
					blue++;
		assertTrue(blue > 20);

		GraphicsImpl source = GraphicsImpl.create(2, 2);
		source.setBrush(GREEN);
		source.fillRect(0, 0, 2, 2);
		// The 2 by 2 green source is stretched into a 10 by 10 target at (60, 60), so (65, 65) is
		// green.
		mG.drawImage(60, 60, 10, 10, source, 0, 0, 2, 2);
		assertEquals(GREEN, at(65, 65));
		source.free();

		Path path = GraphicsImpl.createPath();
		// An arc from 0 to 180 degrees in the box 70..90 by 0..20 is its lower half, so filling it
		// colours (80, 15) and leaves (80, 5) white.
		GraphicsImpl.addArcToPath(path, 70, 0, 90, 20, 0, 180);
		mG.setBrush(RED);
		mG.fillPath(path);
		assertEquals(RED, at(80, 15));
		assertEquals(WHITE, at(80, 5));

		Region region = GraphicsImpl.createRegion();
		// Two separate rectangles, so the gap at x 15 between them stays white.
		GraphicsImpl.addRectToRegion(region, 0, 80, 10, 90);
		GraphicsImpl.addRectToRegion(region, 20, 80, 30, 90);
		mG.fillRegion(region);
		assertEquals(RED, at(5, 85));
		assertEquals(WHITE, at(15, 85));
		// SDK 35 draws the XOR paint as plain white.
		mG.invertRegion(region);
		assertEquals(WHITE, at(5, 85));
	}

	@Test
	public void clippingAndTheXorFocusRect() {
		mG.setClip(10, 10, 20, 20);
		mG.setBrush(RED);
		mG.fillRect(0, 0, 100, 100);
		assertEquals(RED, at(15, 15));
		assertEquals(WHITE, at(25, 25));
		// Excluding 12..14 carves a hole in the clip, so the earlier red at (13, 13) survives the
		// green fill.
		mG.excludeClipRect(12, 12, 14, 14);
		mG.setBrush(GREEN);
		mG.fillRect(0, 0, 100, 100);
		assertEquals(RED, at(13, 13));
		assertEquals(GREEN, at(15, 15));
		mG.resetClip();
		Rect clip = new Rect();
		mG.getClip(clip);
		// resetClip restores the whole 100 by 100 canvas as the clip.
		assertEquals(new Rect(0, 0, 100, 100), clip);

		// The focus rectangle shows on a dark background.
		mG.setBrush(0xFF000000);
		mG.fillRect(30, 30, 70, 70);
		// On black, the focus rectangle's edge pixel at (40, 50) changes while the inside at (50,
		// 50) stays black.
		mG.drawFocusRect(40, 40, 60, 60);
		assertNotEquals(0xFF000000, at(40, 50));
		assertEquals(0xFF000000, at(50, 50));
	}

	@Test
	public void drawingOnTheEnginesCanvas() {
		Bitmap target = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// A wrapper over a caller's canvas draws straight into that canvas's bitmap.
		GraphicsImpl g = GraphicsImpl.create(new Canvas(target));
		g.setBrush(BLUE);
		g.fillEllipse(0, 0, 20, 20);
		assertEquals(BLUE, target.getPixel(10, 10));
		Paint.FontMetrics metrics = new Paint.FontMetrics();
		// Ascent is measured upward from the baseline, hence negative for this 16-point font.
		GraphicsImpl.getFontMetrics(GraphicsImpl.createFont("serif", false, true), 16, null, null, metrics);
		assertTrue(metrics.ascent < 0);
		g.free();
	}
}

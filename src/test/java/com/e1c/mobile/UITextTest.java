/*
 * Checks a text control. It loads text from a file and gives false when the file is missing, maps
 * ellipsis codes to truncation modes, and combines separately set horizontal and vertical gravity.
 * It also draws a border whose width becomes the text padding.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UITextTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public FormRun mRun = new FormRun();

	@Test
	public void textFromFileEllipsisGravityAndBorder() throws Exception {
		UIText text = mRun.place((UIText)UIText.create(11), 10, 10, 110, 60);
		File file = mFolder.newFile("note.txt");
		Files.write(file.toPath(), "first line\nsecond line".getBytes("UTF-8"));
		// The file is written as UTF-8, and its newline comes back unchanged in the text.
		assertTrue(text.setTextFromFile(file.getPath()));
		assertEquals("first line\nsecond line", text.getText().toString());
		assertFalse(text.setTextFromFile(new File(mFolder.getRoot(), "missing.txt").getPath()));

		text.setText("A rather long line that cannot fit");
		// The codes map as 1 to MIDDLE, 2 to START and 0 to END, and the control is left
		// truncating at the end.
		text.setEllipsize(1);
		assertEquals(TextUtils.TruncateAt.MIDDLE, text.getEllipsize());
		text.setEllipsize(2);
		assertEquals(TextUtils.TruncateAt.START, text.getEllipsize());
		text.setEllipsize(0);
		assertEquals(TextUtils.TruncateAt.END, text.getEllipsize());
		text.setHGravity(Gravity.RIGHT);
		text.setVGravity(Gravity.CENTER_VERTICAL);
		// Setting the vertical part keeps the horizontal part set before it, giving RIGHT |
		// CENTER_VERTICAL.
		assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, text.getGravity());

		text.setBorderColor(0xFFFF0000);
		text.setBorderWidth(2);
		Bitmap screen = mRun.screen();
		// The box is 100 by 50 pixels, from (10, 10) to (110, 60), which is too narrow for the
		// sentence, so the first layout line has ellipsized characters.
		assertTrue(text.getLayout().getEllipsisCount(0) > 0);
		// x 0 at half height lies inside the 2-pixel border on the left edge.
		assertEquals(0xFFFF0000, mRun.pixel(screen, text, 0, 25));
		// The border width of 2 is also taken as the left padding.
		assertEquals(2, text.getPaddingLeft());
	}
}

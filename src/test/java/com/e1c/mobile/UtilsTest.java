/*
 * Starts the app on a Phone before each test and stops it after, then checks the static helpers of
 * Utils against that device. It covers screen size, density and orientation, memory figures, and a
 * device ID kept across a cleared cache. It also covers locale patterns, assets, GUIDs, MD5 over
 * two buffers, bitmap compression round trips, app folders, time-stamped files, toasts, and the
 * builders of addresses, locations and URIs.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;

import com.e1c.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
	Phone mPhone = new Phone();
	/**
	 * The form from startApp serves as the context for preferences and folders.
	 */
	FormImpl mForm;

	@Before
	public void start() {
		mForm = mPhone.startApp();
	}

	@After
	public void stop() {
		mPhone.stop();
	}

	@Test
	public void screenMemoryAndDeviceId() {
		// Robolectric's default screen is 320 by 470 at 160 dpi. At that density one dp is one
		// pixel, so dp2px of 15 gives 15.
		assertEquals(320, Utils.getScreenWidth());
		assertEquals(470, Utils.getScreenHeight());
		assertEquals(320, Utils.minScreenDimention());
		assertFalse(Utils.isLandscape());
		assertEquals(0, Utils.getRotation());
		assertEquals(160, Utils.getScreenDPI());
		assertEquals(15, Utils.dp2px(mForm, 15));
		assertTrue(Utils.getFontScale() > 0);
		// The "+land" qualifier turns the device to landscape.
		mPhone.rotate("+land");
		assertTrue(Utils.isLandscape());

		assertTrue(Utils.getTotalMemory() > 0);
		assertTrue(Utils.getAvailableMemory() >= 0);
		assertTrue(Utils.getUsedMemory() > 0);

		// The device ID is made once and kept in the prefs.
		String id = Utils.getDeviceID();
		assertTrue(id.length() > 10);
		// With the cached ID cleared, getDeviceID must read the stored one back, so an equal
		// result shows it was kept.
		Utils.sDeviceID = null;
		assertEquals(id, Utils.getDeviceID());
		assertEquals(id, mForm.getSharedPreferences(Utils.PREFS_FILE, 0).getString(Utils.PREFS_DEVICE_ID, null));
	}

	@Test
	public void localeAssetsAndDigests() throws Exception {
		assertEquals(TimeZone.getDefault().getID(), Utils.getDefaultTimeZoneID());
		assertEquals("M/d/yy", Utils.getShortDatePattern("en"));
		// Recent locale data put a narrow no-break space before AM/PM, and swapping it for a space
		// keeps the check stable.
		assertEquals("h:mm a", Utils.getShortTimePattern("en").replace('\u202f', ' '));

		assertTrue(Arrays.asList(Utils.getAssetList("mobui")).contains("microphone.png"));
		// findAsset gives the asset's size in bytes, which must match the length loadAsset
		// returns. For a missing asset, findAsset throws IOException and loadAsset gives null.
		int size = Utils.findAsset("logo/top_240.png");
		assertEquals(size, Utils.loadAsset("logo/top_240.png").length);
		try {
			Utils.findAsset("logo/none.png");
			throw new AssertionError("no such asset");
		} catch (IOException expected) {
		}
		assertEquals(null, Utils.loadAsset("logo/none.png"));

		// Cloning keeps the first GUID unchanged even if a later call writes into the same array.
		byte[] first = Utils.generateGUID().clone();
		assertNotEquals(Arrays.toString(first), Arrays.toString(Utils.generateGUID()));
		byte[] md5 = new byte[16];
		// The digest of the two parts is written into md5 and must equal the MD5 of "abcd".
		Utils.getMD5("ab".getBytes("UTF-8"), "cd".getBytes("UTF-8"), md5);
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("abcd".getBytes("UTF-8")), md5);

		Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF336699);
		// Either flag value must survive the round trip: the colour of a pixel with false, and the
		// 4-pixel width with true.
		Bitmap back = Utils.decompressBitmap(Utils.compressBitmap(picture, false));
		assertEquals(0xFF336699, back.getPixel(2, 2));
		assertEquals(4, Utils.decompressBitmap(Utils.compressBitmap(picture, true)).getWidth());
	}

	@Test
	public void foldersFilesToastsAndEngineObjects() {
		// The method name is spelled getCashDirectory, and it gives the app's cache folder.
		assertEquals(mForm.getCacheDir().getAbsolutePath(), Utils.getCashDirectory());
		assertEquals(mForm.getFilesDir().getAbsolutePath(), Utils.getDataDirectory());
		assertTrue(new File(Utils.getExchangeDirectory()).isDirectory());
		String path = Utils.generateFileFromTimeTemplate("multimedia/photo", ".jpg");
		File file = new File(path);
		assertTrue(file.isFile());
		// The file is created under multimedia/photo in the cache folder.
		assertEquals(new File(Utils.getCashDirectory(), "multimedia/photo"), file.getParentFile());
		// The name is eight digits, an underscore, six digits and the given suffix.
		assertTrue(file.getName().matches("\\d{8}_\\d{6}\\.jpg"));

		Utils.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		Address address = Utils.createAddressData("Moscow", "Moscow region", "101000", "Russia", "Tverskaya 1", "flat 2");
		assertEquals("Moscow", address.getLocality());
		assertEquals("flat 2", address.getSubThoroughfare());
		// Latitude and longitude are the second and third arguments, and speed is the sixth.
		Location location = Utils.createLocation(1000L, 55.75, 37.62, 150, 90f, 3f, 10f);
		assertEquals(55.75, location.getLatitude(), 0);
		assertEquals(37.62, location.getLongitude(), 0);
		assertEquals(3f, location.getSpeed(), 0);
		assertEquals("geo:1,2", Utils.createUri("geo:1,2").toString());
	}
}

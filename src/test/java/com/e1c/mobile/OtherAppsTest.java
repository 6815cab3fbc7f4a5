/*
 * Checks how the form hands URLs, phone numbers, files and explicit intents to other apps, and how
 * another app's result gets back to a waiting engine call. Plain starts are read from the
 * application's started-activity queue. Calls that wait for a result run on a single-thread
 * executor acting as the engine thread, and the answered helper waits until the form records a
 * start for result, delivers the reply to the form, and then collects the call's return value.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.e1c.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {
	Phone mPhone = new Phone();
	FormImpl mForm;
	Application mApp;
	/**
	 * A single thread, so the waiting calls in a test run one after another; shutdownNow in stop
	 * interrupts one still blocked.
	 */
	ExecutorService mEngineThread = Executors.newSingleThreadExecutor();
	Intent mAsked;

	@Before
	public void start() {
		mForm = mPhone.startApp();
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		mEngineThread.shutdownNow();
		mPhone.stop();
	}

	Intent started() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	/**
	 * Runs aCall on the engine's thread, which waits; the other app then answers with aResult and
	 * aData, and the call returns.
	 */
	<T> T answered(Callable<T> aCall, int aResult, Intent aData) throws Exception {
		Future<T> result = mEngineThread.submit(aCall);
		ShadowActivity.IntentForResult asked = null;
		// Polls up to 1000 times at 5 ms each, about 5 s, idling the main looper so a start posted
		// from the other thread reaches the form.
		for (int i = 0; i < 1000 && asked == null; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			// Plain starts are listed too, with request code -1.
			ShadowActivity.IntentForResult next = shadowOf(mForm).getNextStartedActivityForResult();
			if (next != null && next.requestCode != -1)
				asked = next;
		}
		// After a short wait the call must still be blocked, showing it waits for the result
		// instead of returning early.
		Thread.sleep(50);
		assertFalse(result.isDone());
		mAsked = asked.intent;
		// Delivers the result to the form as the other app would; the waiting call must then
		// return within 5 s.
		shadowOf(mForm).receiveResult(mAsked, aResult, aData);
		return result.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void urlsPhoneNumbersAndFilesOpenInOtherApps() throws Exception {
		assertTrue(FormImpl.openURLWithType("https://example.org/a", "http", false));
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/a", view.getDataString());
		// A tel URL opens the dialer with ACTION_DIAL.
		FormImpl.openURLWithType("tel:+7900", "tel", false);
		assertEquals(Intent.ACTION_DIAL, started().getAction());
		// A file URL ending in .pdf gets the MIME type application/pdf.
		FormImpl.openURLWithType("file:///sdcard/report.pdf", "file", false);
		Intent file = started();
		assertEquals("application/pdf", file.getType());
		assertEquals("file:///sdcard/report.pdf", file.getDataString());

		assertTrue(answered(() -> FormImpl.openURLWithType("https://example.org/b", "http", true), Activity.RESULT_OK, null));
		assertEquals("https://example.org/b", mAsked.getDataString());

		// A browser opens a URL only when the phone has one.
		assertFalse(Utils.openBrowser("https://example.org/c"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/c")), browser);
		assertTrue(Utils.openBrowser("https://example.org/c"));
		assertEquals("https://example.org/c", started().getDataString());
	}

	@Test
	public void deviceApplicationsStartAndHandBackTheirResult() throws Exception {
		Bundle extras = new Bundle();
		extras.putInt("count", 5);
		// Without waiting the call returns 1, and the intent carries the action, component,
		// category, data and extras.
		assertEquals(1, FormImpl.startDeviceApplication("com.example.SHOW", "content://example/1", "com.example.app",
				"com.example.app.Show", "android.intent.category.DEFAULT", null, extras, false));
		Intent show = started();
		assertEquals("com.example.SHOW", show.getAction());
		assertEquals("com.example.app.Show", show.getComponent().getClassName());
		assertTrue(show.hasCategory("android.intent.category.DEFAULT"));
		assertEquals("content://example/1", show.getDataString());
		assertEquals(5, show.getIntExtra("count", 0));

		Intent reply = new Intent();
		reply.setData(Uri.parse("content://example/picked/7"));
		reply.putExtra("name", "Anna");
		reply.putExtra("sizes", new int[] {1, 2});
		reply.putExtra("where", Uri.parse("geo:0,0"));
		// With true the call waits and returns the other app's result code; empty class and
		// category strings are passed, and the intent still carries the action, package and type.
		int code = answered(() -> FormImpl.startDeviceApplication("com.example.PICK", null, "com.example.app", "", "",
				"text/plain", null, true), Activity.RESULT_OK, reply);
		assertEquals(Activity.RESULT_OK, code);
		assertEquals("com.example.PICK", mAsked.getAction());
		assertEquals("com.example.app", mAsked.getPackage());
		assertEquals("text/plain", mAsked.getType());
		assertEquals("content://example/picked/7", FormImpl.getActivityResultData());
		Bundle result = FormImpl.getActivityResultExtrasData();
		String[] keys = FormImpl.getElementsKeys(result);
		Arrays.sort(keys);
		assertArrayEquals(new String[] {"name", "sizes", "where"}, keys);
		assertEquals("Anna", FormImpl.getElementValue(result, "name"));
		// Type codes seen here: 8 for a String, 24 for an int array, 10 for a Uri and -1 for any
		// other object.
		assertEquals(8, FormImpl.getElementTypeCode(FormImpl.getElementValue(result, "name")));
		assertEquals(24, FormImpl.getElementTypeCode(FormImpl.getElementValue(result, "sizes")));
		assertEquals(10, FormImpl.getElementTypeCode(FormImpl.getElementValue(result, "where")));
		assertEquals(-1, FormImpl.getElementTypeCode(new Object()));
	}
}

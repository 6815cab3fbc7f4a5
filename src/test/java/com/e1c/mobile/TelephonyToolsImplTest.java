/*
 * Tests of TelephonyToolsImpl's static and instance telephony helpers against Robolectric shadows.
 * Dialing and interactive messages are checked through the activity intents they start. Background
 * messages go out through the shadow SmsManager, one number at a time; a sent report, broadcast
 * back, releases the next number. Incoming SMS broadcasts are built from hand-made PDUs and must
 * reach every tool instance until the phone stub stops. The Phone stub starts the app before each
 * test and stops it after.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.e1c.stubs.NativeEngine;
import com.e1c.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TelephonyToolsImplTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	Phone mPhone = new Phone();
	Application mApp;

	@Before
	public void start() {
		mPhone.startApp();
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		mPhone.stop();
	}

	/**
	 * The next activity intent the application started, taken from its shadow.
	 */
	Intent started() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	/** A GSM SMS-DELIVER PDU from aSender (digits only) with aText in UCS-2. */
	static byte[] pdu(String aSender, String aText) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);
		pdu.write(0x04);
		// The sender's length counts digits, not bytes: 11 for "79001112233".
		pdu.write(aSender.length());
		pdu.write(0x91);
		// An odd digit count is padded with "F", then each pair is written with its digits
		// swapped. For "79001112233", "79" becomes 0x97 and the last pair "3F" becomes 0xF3.
		String digits = aSender.length() % 2 == 0 ? aSender : aSender + "F";
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		pdu.write(0);
		pdu.write(0x08);
		pdu.write(new byte[] {0x62, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00}, 0, 7);
		byte[] text = aText.getBytes(StandardCharsets.UTF_16BE);
		// The length byte is a byte count: "Hello, " has 7 chars, so it is 14 bytes. write keeps
		// only the low eight bits, so a text must encode to at most 255 bytes.
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		return pdu.toByteArray();
	}

	@Test
	public void dialAndInteractiveMessagesOpenOtherApps() throws Exception {
		// With false the number opens in the dialer (ACTION_DIAL); with true it is called directly
		// (ACTION_CALL).
		TelephonyToolsImpl.dialNumber("+79001234567", false);
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+79001234567", dial.getDataString());
		TelephonyToolsImpl.dialNumber("+79001234567", true);
		assertEquals(Intent.ACTION_CALL, started().getAction());

		// An interactive send is wrapped in a chooser, the numbers are joined by ";" into an smsto
		// URI, and the text goes in sms_body.
		TelephonyToolsImpl.sendMessage(new String[] {"+1", "+2"}, "Hi", null, true);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		assertEquals("smsto:+1;+2", send.getDataString());
		assertEquals("Hi", send.getStringExtra("sms_body"));

		File picture = mFolder.newFile("p.jpg");
		// The attachment is a [path, MIME type] pair, which turns the send into
		// ACTION_SEND_MULTIPLE with that type and the file's URI as a stream.
		TelephonyToolsImpl.sendMessage(new String[] {"+1"}, "Look", new String[] {picture.getPath(), "image/jpeg"}, true);
		send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("image/jpeg", send.getType());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(picture), streams.get(0));
	}

	@Test
	public void backgroundMessagesGoToEachNumberAfterTheLastIsSent() throws Exception {
		// The engine's telephony tools listen for the sent reports.
		new TelephonyToolsImpl(30);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// An empty number list sends nothing.
		TelephonyToolsImpl.sendMessage(new String[0], "Nobody", null, false);
		assertEquals(null, sms.getLastSentMultipartTextMessageParams());
		// Only the first of the three numbers is sent right away.
		TelephonyToolsImpl.sendMessage(new String[] {"+1", "+2", "+3"}, "Meeting at 5", null, false);
		assertEquals("+1", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		for (String next : new String[] {"+2", "+3"}) {
			// The radio reports the last part sent, and the next number gets the text.
			PendingIntent sent = sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0);
			// Broadcasting the saved sent intent with RESULT_OK stands for the radio's report, and
			// step lets the queued work run.
			mApp.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
			mPhone.step(10);
			assertEquals(next, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
			assertEquals("[Meeting at 5]", sms.getLastSentMultipartTextMessageParams().getParts().toString());
		}
		// The send to the last number has no sent intents, so the chain ends there.
		assertEquals(null, sms.getLastSentMultipartTextMessageParams().getSentIntents());

		// Two chains under way at once: each goes on to its own next number.
		TelephonyToolsImpl.sendMessage(new String[] {"+4", "+5"}, "First", null, false);
		PendingIntent first = sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0);
		TelephonyToolsImpl.sendMessage(new String[] {"+6", "+7"}, "Second", null, false);
		// The report for the first chain goes on with "+5" and "First", not with the second
		// chain's numbers or text.
		mApp.sendOrderedBroadcast(shadowOf(first).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
		mPhone.step(10);
		assertEquals("+5", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("[First]", sms.getLastSentMultipartTextMessageParams().getParts().toString());
	}

	@Test
	public void incomingSmsReachesEachToolUntilTheFormGoesAway() {
		// Two tools, with handles 30 and 31, both receive the message.
		new TelephonyToolsImpl(30);
		new TelephonyToolsImpl(31);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The two PDUs of one message are joined into "Hello, world".
		sms.putExtra("pdus", new Object[] {pdu("79001112233", "Hello, "), pdu("79001112233", "world")});
		mApp.sendBroadcast(sms);
		mPhone.step(10);
		assertTrue(NativeEngine.calls.contains("TelephonyToolsImpl.NativeOnSmsReceive(30, +79001112233, Hello, world)"));
		assertTrue(NativeEngine.calls.contains("TelephonyToolsImpl.NativeOnSmsReceive(31, +79001112233, Hello, world)"));

		// After the phone stub stops, a new broadcast reaches no tool.
		mPhone.stop();
		NativeEngine.calls.clear();
		mApp.sendBroadcast(sms);
		mPhone.step(10);
		assertEquals("[]", NativeEngine.callsTo("TelephonyToolsImpl.").toString());
	}

	@Test
	public void binaryDataBecomesAFileWithItsTypesExtension() throws Exception {
		// The bytes are written to a new file in the exchange directory, with an extension taken
		// from the MIME type: ".png" for "image/png".
		String path = TelephonyToolsImpl.createFileFromBinaryData(new byte[] {7, 8, 9}, "image/png");
		assertTrue(path.startsWith(Utils.getExchangeDirectory() + "/"));
		assertTrue(path.endsWith(".png"));
		assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(new File(path).toPath()));
	}
}

/*
 * Checks that CallLogImpl.doFindQuery reads the phone's call log and hands each matching call to
 * the engine through addRecordToResult. Calls arrive newest first, with the time shifted into the
 * local zone and the type converted. The zone is forced to GMT+03:00 for the test and restored
 * afterwards.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.CallLog.Calls;

import com.e1c.stubs.NativeEngine;
import com.e1c.stubs.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CallLogImplTest {
	Phone mPhone = new Phone();
	TimeZone mZone = TimeZone.getDefault();

	@After
	public void stop() {
		mPhone.stop();
		TimeZone.setDefault(mZone);
	}

	void call(String aNumber, long aDate, int aType, int aDuration) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, aNumber);
		values.put(Calls.DATE, aDate);
		values.put(Calls.TYPE, aType);
		values.put(Calls.DURATION, aDuration);
		mPhone.running(FormImpl.class).getContentResolver().insert(Calls.CONTENT_URI, values);
	}

	@Test
	public void findHandsCallsNewestFirstWithConvertedTimeAndType() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
		mPhone.startApp();
		call("+100", 1000000L, Calls.INCOMING_TYPE, 30);
		call("+200", 3000000L, Calls.OUTGOING_TYPE, 40);
		call("+300", 2000000L, Calls.MISSED_TYPE, 0);
		call("+400", 4000000L, Calls.VOICEMAIL_TYPE, 5);
		// A null selection takes every call except the voicemail one, which is not reported.
		// Worked example: the dates 3000000, 2000000 and 1000000 each gain 3 * 3600000 = 10800000,
		// so +200 comes first at 13800000. Outgoing is reported as 0, missed as 2 and incoming as
		// 1.
		CallLogImpl.doFindQuery(null, 9);
		long hours3 = 3 * 3600000L;
		assertEquals("[CallLogImpl.addRecordToResult(9, +200, " + (3000000L + hours3) + ", 0, 40), "
				+ "CallLogImpl.addRecordToResult(9, +300, " + (2000000L + hours3) + ", 2, 0), "
				+ "CallLogImpl.addRecordToResult(9, +100, " + (1000000L + hours3) + ", 1, 30)]",
				NativeEngine.callsTo("CallLogImpl.").toString());

		NativeEngine.calls.clear();
		// The selection is passed on as an SQL condition on the number column, so only +100
		// matches.
		CallLogImpl.doFindQuery("number LIKE '+1%'", 10);
		assertEquals("[CallLogImpl.addRecordToResult(10, +100, " + (1000000L + hours3) + ", 1, 30)]",
				NativeEngine.callsTo("CallLogImpl.").toString());
	}
}

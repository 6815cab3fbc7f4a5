package com.e1c.stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Device stand-in: Robolectric's SmsManager records what is sent, but has no SMS service to split a
 * long text. This one splits it as the radio does: one part of up to 160 characters of the GSM
 * alphabet (70 of others), or parts of 153 (67) when it needs more.
 */
@Implements(SmsManager.class)
public class ShadowDividingSmsManager extends ShadowSmsManager {
	@Implementation
	protected ArrayList<String> divideMessage(String aText) {
		boolean gsm = true;
		for (int i = 0; i < aText.length() && gsm; i++)
			gsm = aText.charAt(i) < 128;
		int single = gsm ? 160 : 70;
		int part = gsm ? 153 : 67;
		ArrayList<String> parts = new ArrayList<String>();
		if (aText.length() <= single) {
			parts.add(aText);
		} else {
			for (int i = 0; i < aText.length(); i += part)
				parts.add(aText.substring(i, Math.min(aText.length(), i + part)));
		}
		return parts;
	}
}

/*
 * Gives native code access to phone features: a telephony check, dialing, sending SMS or MMS
 * through an app chooser or in the background, writing binary data to a file, and passing incoming
 * SMS to native code. Background sending to several numbers is a chain: sendNextSms sends to one
 * number and attaches a sent report that carries the numbers, the text, the next index and a
 * one-use token. mSMSOutReceiver takes a successful report, consumes the token from the shared
 * sSmsTokens set and calls sendNextSms again. Each instance holds a native handle, registers its
 * two receivers on the current FormImpl activity, and is listed in sTools so cleanUp and register
 * can act on all instances together.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class TelephonyToolsImpl extends BroadcastReceiver {
    
    /**
     * Action of the incoming-SMS broadcast; registerReceivers filters on it and onReceive checks
     * it again.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Returns false when there is no current activity; otherwise true only if a TelephonyManager
     * exists and reports a phone type other than PHONE_TYPE_NONE. dialNumber, sendMessage and
     * onReceive all check this first.
     */
    public static boolean supportTelephony () {
        if (UIThread.getCurActivity () == null) {
            return false;
        }
        TelephonyManager tManager = (TelephonyManager) UIThread.getCurActivity().getSystemService (Context.TELEPHONY_SERVICE);
        return (tManager != null && tManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    public static void dialNumber (String aNumberToDial, boolean aWithoutUserConfirm) {
        if (supportTelephony ()) {
            // ACTION_CALL places the call at once, while ACTION_DIAL opens the dialer with the
            // number filled in for the user to confirm; the number goes into the tel: URI as
            // given.
            String action = aWithoutUserConfirm ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
            Intent intent = new Intent (action);
            intent.setData (Uri.parse ("tel:" + aNumberToDial));
            UIThread.getCurActivity ().startActivity (intent);
        }
    }
    
    /**
     * Action of the sent-report broadcast, followed by the extra keys that carry the chain's state
     * from one hop to the next.
     */
    public static final String SENT = "SMS_SENT";
    public static final String SMS_NUMBERS = "SMS_NUMBERS";
    public static final String SMS_TEXT = "SMS_TEXT";
    public static final String SMS_INDEX = "SMS_INDEX";
    private static final String SMS_TOKEN = "SMS_TOKEN";
    /**
     * Holds the tokens of reports still pending; the receiver removes a token before acting on it,
     * so a report whose token is missing or already used doesn't advance a chain. The set is
     * synchronized because sending and receiving can happen on different threads.
     */
    private static final Set<String> sSmsTokens = Collections.synchronizedSet (new HashSet<String> ());
    
    /**
     * Does nothing when aNumbers is null or telephony is unsupported; interactive mode hands off
     * to another app, otherwise the numbers, if any, are sent one after another in the background.
     */
    public static void sendMessage (String[] aNumbers, String aMessage, String[] aAttachments, boolean aInteractive) {
        if (aNumbers != null && supportTelephony()) {
            // Any non-empty attachment array switches to the multi-send path, even if none of its
            // files turn out to be readable.
            boolean needMMS = aAttachments != null && aAttachments.length != 0;
            Intent intent;
            if (aInteractive) {
                // Numbers are joined with ";", e.g. {"111", "222"} becomes "111;222"; a single
                // number gets no separator.
                String number = "";
                for (int i = 0; i < aNumbers.length; i++) {
                    number += aNumbers[i];
                    if (i != aNumbers.length - 1) {
                        number += ";";
                    }
                }
                if (needMMS) {
                    intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.putExtra("address",  number);
                    intent.putExtra("sms_body", aMessage);
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    // attachments come as pairs: file path, MIME type
                    for (int i = 0; i < aAttachments.length / 2; i++) {
                        // Because length / 2 rounds down, a trailing path with no type is ignored:
                        // a 5-element array gives 2 pairs. Null, missing or unreadable paths are
                        // skipped.
                        String path = aAttachments[i * 2];
                        if (path != null) {
                            File sendFile = new File (path);
                            if (sendFile.exists() && sendFile.canRead()) {
                                Uri fileUri = Uri.fromFile(sendFile);
                                uris.add(fileUri);
                                // Set on each added file, so the type of the last readable
                                // attachment is the one the intent carries.
                                intent.setType(aAttachments[i * 2 + 1]); 
                            }
                        }
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                } else {
                    intent = new Intent (Intent.ACTION_SENDTO, Uri.parse ("smsto:" + number));
                    intent.putExtra ("sms_body", aMessage);
                }
                // Wrapping in a chooser makes the user pick the sending app on every call; the
                // null argument leaves the chooser without a title.
                intent = Intent.createChooser(intent, null);
                try {
                    UIThread.getCurActivity().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            } else if (aNumbers.length != 0) {
                // Non-interactive sending starts the chain at the first number; an empty array
                // sends nothing.
                sendNextSms (aNumbers, aMessage, 0);
            }
        }
    }
    
    /**
     * Expects aIndex to be a valid index of aNumbers. divideMessage splits the text into parts
     * that each fit one SMS, and they are sent as one multipart message. The last number gets no
     * report, which ends the chain.
     */
    public static void sendNextSms (String[] aNumbers, String aMessage, int aIndex) {
        SmsManager smsManager = SmsManager.getDefault ();
        ArrayList<String> message = smsManager.divideMessage (aMessage);
        if (aIndex != aNumbers.length - 1) {
            // the last part's sent report triggers sending to the next number
            Intent sentIntent = new Intent (SENT);
            // Limits the report broadcast to this app's own package.
            sentIntent.setPackage (UIThread.getCurActivity ().getPackageName ());
            sentIntent.putExtra (SMS_NUMBERS, aNumbers);
            sentIntent.putExtra (SMS_TEXT, aMessage);
            sentIntent.putExtra (SMS_INDEX, aIndex + 1);
            // A new token for every hop, so each report can be consumed once.
            String token = UUID.randomUUID ().toString ();
            sSmsTokens.add (token);
            sentIntent.putExtra (SMS_TOKEN, token);
            // The token's hash is the request code, so each report has its own PendingIntent and
            // chains in progress at the same time keep their own extras.
            PendingIntent sentPI = PendingIntent.getBroadcast (UIThread.getCurActivity (), token.hashCode (), sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            ArrayList<PendingIntent> sent = new ArrayList<PendingIntent>();
            // Only the last part carries the report: 3 parts give [null, null, sentPI], so the
            // next number is sent only after the final part is reported as sent.
            for (int i = 0; i < message.size (); i++) {
                if (i == message.size() - 1) {
                    sent.add (sentPI);
                } else {
                    sent.add (null);
                }
            }
            smsManager.sendMultipartTextMessage (aNumbers[aIndex], null, message, sent, null);        
        } else {
            smsManager.sendMultipartTextMessage (aNumbers[aIndex], null, message, null, null);        
        }
    }
    /**
     * Writes the bytes to a file in the exchange directory, named after the current time in
     * milliseconds plus the extension MimeTypeMap maps to aMimeType (e.g. "image/png" gives
     * ".png"; an unknown type gives no extension). Returns the full path, or null when creating or
     * writing the file throws.
     */
    public static String createFileFromBinaryData (byte[] aBinaryData, String aMimeType) {
        String fileName;
        try {
            String exchangePath = Utils.getExchangeDirectory () + "/";
            File exchangeDir = new File (exchangePath);
            // The result of mkdirs is ignored; if the directory can't be made, opening the stream
            // below throws and null is returned.
            exchangeDir.mkdirs ();
            fileName = exchangePath + (new Date ()).getTime ();
            String extension = MimeTypeMap.getSingleton ().getExtensionFromMimeType (aMimeType);
            if (extension != null && !extension.isEmpty ()) {
                fileName += "." + extension;
            }
            File file = new File (fileName);
            if (!file.exists ()) {
                file.createNewFile();
            }
            // FileOutputStream truncates an existing file, and closing it in finally releases it
            // even when the write fails.
            FileOutputStream writer = new FileOutputStream (file);
            try {
                writer.write (aBinaryData);
            } finally {
                writer.close();
            }
            return fileName;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Passes the first argument back to native code as the handle of the native object this
     * instance belongs to.
     */
    private static native void NativeOnSmsReceive (long aTelephonyTools, String aSender, String aMessage, long aReceiveDate);
    
    /**
     * Native handle; unregisterReceivers sets it to 0, and onReceive then stops calling native
     * code.
     */
    long mNativeTelephonyTools;
    /**
     * Guards registerReceivers and unregisterReceivers so neither registers or unregisters twice.
     */
    boolean mRegistered;
    
    TelephonyToolsImpl (long aNativeTelephonyTools) {
        mNativeTelephonyTools = aNativeTelephonyTools;
        // This succeeds only when the current activity is a FormImpl; otherwise register can try
        // again later.
        registerReceivers ();
        sTools.add (this);
    }
    
    /**
     * Every constructed instance, used by cleanUp and register; Vector keeps individual calls
     * synchronized.
     */
    static Vector<TelephonyToolsImpl> sTools = new Vector<TelephonyToolsImpl>();
    static void cleanUp () {
        // Goes backwards because unregisterReceivers can remove the current element from sTools,
        // which would shift later indices in a forward loop.
        for (int i = sTools.size() - 1; i >= 0; i--) {
            sTools.get(i).unregisterReceivers();
        }
    }
    
    static void register () {
        // registerReceivers does nothing for instances that are already registered, so calling
        // this repeatedly is harmless.
        for (int i = sTools.size() - 1; i >= 0; i--) {
            sTools.get(i).registerReceivers();
        }
    }
    
    void registerReceivers () {
        if (!mRegistered) {
            Activity curActivity = UIThread.getCurActivity();
            // Receivers go only on a FormImpl activity and are tied to it; on any other activity
            // mRegistered stays false.
            if (curActivity instanceof FormImpl) {
                mRegistered = true;
                IntentFilter iFilter = new IntentFilter (SENT);
                iFilter.setPriority (999);
                curActivity.registerReceiver (mSMSOutReceiver, iFilter);
                iFilter = new IntentFilter (SMS_RECEIVED);
                iFilter.setPriority (999);
                curActivity.registerReceiver (this, iFilter);
            }
        }
    }
    
    void unregisterReceivers () {
        // Cleared before the registration check, so native callbacks stop even when the receivers
        // were never registered.
        mNativeTelephonyTools = 0;
        if (mRegistered) {
            Activity curActivity = UIThread.getCurActivity();
            if (curActivity instanceof FormImpl) {
                mRegistered = false;
                curActivity.unregisterReceiver (mSMSOutReceiver);
                curActivity.unregisterReceiver (this);
                // Only an instance that was actually unregistered here leaves sTools.
                sTools.remove (this);
            }
        }
    }
    
    BroadcastReceiver mSMSOutReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive (Context aContext, Intent aIntent) {
            // Only a successful send continues the chain; any other result code stops it for that
            // message.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    String token = aIntent.getStringExtra (SMS_TOKEN);
                    // remove returns true only for a token still pending, which keeps a repeated
                    // report from sending twice.
                    if (token != null && sSmsTokens.remove (token)) {
                        sendNextSms(aIntent.getStringArrayExtra (SMS_NUMBERS),
                                    aIntent.getStringExtra (SMS_TEXT),
                                    aIntent.getIntExtra (SMS_INDEX, 0));
                    }
                break;
            }
        
        }
    };

    @Override
    public void onReceive (Context aContext, Intent aIntent) {
        // Joins the bodies of all PDUs into one text, e.g. two parts of a long SMS become one
        // message. The sender is taken from the first PDU, and the receive time is the device
        // clock when this runs.
        if (supportTelephony ()) {
            final String action = aIntent.getAction();
            if (action.equals (SMS_RECEIVED)) {
                Bundle bundle = aIntent.getExtras ();
                if (bundle != null) {
                    // "pdus" is the standard extra that holds the raw PDUs of an SMS_RECEIVED
                    // broadcast.
                    Object[] pdus = (Object[])bundle.get ("pdus");
                    if (pdus.length != 0) {
                        SmsMessage[] msgs = new SmsMessage[pdus.length];
                        StringBuilder allText = new StringBuilder ();
                        for (int i = 0; i < pdus.length; i++) {
                            msgs[i] = SmsMessage.createFromPdu ((byte[])pdus[i]);
                            allText.append (msgs[i].getMessageBody ());
                        }
                        String phoneNumber = msgs[0].getOriginatingAddress ();
                        String message = allText.toString ();
                        long receiveTime = (new Date ()).getTime ();
                        // A zero handle means unregisterReceivers has run, so native code is no
                        // longer called.
                        if (mNativeTelephonyTools != 0) {
                            NativeOnSmsReceive (mNativeTelephonyTools, phoneNumber, message, receiveTime);
                        }
                    }
                }
            }
        }
    }
}

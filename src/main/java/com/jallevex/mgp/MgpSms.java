/*
 * Sends one text message to the given number through the default SmsManager.
 */
package com.jallevex.mgp;

import android.telephony.SmsManager;

public final class MgpSms {
	public static void send(String phones, String text) {
        SmsManager manager = SmsManager.getDefault();
        manager.sendTextMessage(phones, null, text, null, null);
    }
}

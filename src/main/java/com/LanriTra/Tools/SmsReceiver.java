/*
 * Joins the text of all parts of a received SMS, keeps only its digits and hands them to
 * ObservableSms. For example, "Your code: 1234" gives "1234"; a message with no digits notifies no
 * one.
 */
package com.LanriTra.Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Takes the confirmation code (the digits of the message) from an incoming SMS and hands it to
 * the screens observing ObservableSms.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        StringBuilder body = new StringBuilder();
        // A long message arrives in several PDUs; joining them first keeps digits that are split
        // across parts.
        for (Object pdu : pdus) {
            body.append(SmsMessage.createFromPdu((byte[]) pdu).getMessageBody());
        }
        String code = body.toString().replaceAll("\\D", "");
        if (code.length() > 0) {
            ObservableSms.getInstance().notify(code);
        }
    }
}

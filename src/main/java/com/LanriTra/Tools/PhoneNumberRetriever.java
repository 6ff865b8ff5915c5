package com.LanriTra.Tools;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneNumberRetriever {
    public static String tryGetPhoneNumber(Context context) {
        TelephonyManager telManager;
        telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // May return null or an empty string when the number is unavailable.
        return telManager.getLine1Number();
    }
}

/*
 * Keeps the device's line number in a static field shared by all callers. The number is either
 * read through TelephonyManager by loadPhoneNumber or set directly. getPhoneNumber returns null
 * until one of these runs.
 */
package com.selvetra.bignum;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneNumber {
    private static String phoneNumber = null;

    public PhoneNumber() {
    }

    /**
     * Throws KSException(-212) when the number is null or empty. A "+82" in the number is replaced
     * by "0".
     */
    public static void loadPhoneNumber(Context context) throws KSException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneNumber = telephonyManager.getLine1Number();
        if (phoneNumber == null || phoneNumber.equals("")) {
            throw new KSException(-212);
        }
        if (phoneNumber.startsWith("+82")) {
            phoneNumber = phoneNumber.replace("+82", "0");
        }
        System.out.println("phoneNumber : " + phoneNumber);
    }

    public static void setPhoneNumber(String phone) {
        phoneNumber = phone;
    }

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    public static byte getMarker() {
        return 75;
    }
}

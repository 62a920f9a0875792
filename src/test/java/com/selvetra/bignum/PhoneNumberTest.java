/*
 * Checks that PhoneNumber reads the line number from a shadowed TelephonyManager, rewrites the +82
 * prefix to a leading 0, and rejects an empty number.
 */
package com.selvetra.bignum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberTest {

    private Context setLine(String number) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
        return context;
    }

    @Test
    public void readsTheLineNumberAndTurnsTheCountryCodeIntoZero() throws Exception {
        // loadPhoneNumber has to run before the static getPhoneNumber reads the stored value:
        // +821012345678 comes back as 01012345678.
        PhoneNumber.loadPhoneNumber(setLine("+821012345678"));
        assertEquals("01012345678", PhoneNumber.getPhoneNumber());
    }

    @Test
    public void emptyNumberThrows() {
        try {
            PhoneNumber.loadPhoneNumber(setLine(""));
            fail();
        } catch (KSException e) {
            // Here the code is the whole message, unlike the bracketed [-206] in KSHsaNetTest.
            assertEquals("-212", e.getMessage());
        }
    }
}

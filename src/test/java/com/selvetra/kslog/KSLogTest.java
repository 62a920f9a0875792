/*
 * Checks under Robolectric that KSLog sends debug and error lines to android.util.Log under their
 * tag, in order, and that printHex writes under the tag "raon" a header and then hex rows. It also
 * checks that clearing the static FLAG silences both. restore turns FLAG back on after each test,
 * so the switch-off does not carry into later tests.
 */
package com.selvetra.kslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KSLogTest {
    @After
    public void restore() {
        KSLog.FLAG = true;
    }

    @Test
    public void writesThroughAndroidLogOnlyWhenOn() {
        KSLog.d("t", "debug");
        KSLog.e("t", "error");
        KSLog.printHex("key", new byte[] {0x41, 0x0a});
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("t");
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(1).type);
        List<ShadowLog.LogItem> hex = ShadowLog.getLogsForTag("raon");
        // With the two bytes 0x41 and 0x0a, the header reads "> [key] 2byte" and the last row
        // begins with the bytes as upper-case hex joined by colons.
        assertEquals("> [key] 2byte", hex.get(0).msg);
        assertTrue(hex.get(hex.size() - 1).msg.startsWith("> 41:0A:"));

        ShadowLog.clear();
        KSLog.FLAG = false;
        KSLog.i("t", "info");
        KSLog.printHex("key", new byte[] {1});
        assertTrue(ShadowLog.getLogs().isEmpty());
    }
}

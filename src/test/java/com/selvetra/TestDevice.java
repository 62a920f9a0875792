package com.selvetra;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part: a phone whose external storage card sits at one fixed folder for every test
 * (the library reads its root once), mounted or removed.
 */
public class TestDevice {
    /**
     * One fixed folder is used for the whole run, because the library reads the card root once per
     * process.
     */
    public static final File CARD = new File("target/sdcard").getAbsoluteFile();
    public static final File APP_DATA = new File("/data/data/com.selvetra");

    /**
     * Points the card at CARD, marks it mounted or removed, and returns the application context.
     */
    public static Context storage(boolean mounted) {
        ShadowEnvironment.setExternalStorageDirectory(CARD.toPath());
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        return RuntimeEnvironment.getApplication();
    }

    /** removes what earlier tests saved on the card and in the app's data folder */
    public static void wipe() {
        delete(CARD);
        delete(APP_DATA);
    }

    /**
     * Deletion is depth first, since File.delete removes only empty folders. Failures are ignored,
     * and a missing path does nothing.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }
}

package com.selvetra.bignum;

import android.os.Environment;

/**
 * Roots of the certificate folders on the device's external storage.
 */
public interface KSStorageConstants {

	/** root under which the certificate lists are read */
	String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();

	/** root under which certificates are saved */
	String EXTERNAL_ROOT_PATH = EXTERNAL_STORAGE_PATH;
}

/*
 * Tells whether the audio cache's external storage can be used, judging by its mounted state
 * alone.
 */
package com.mivorio.dev445584.app458852;

import android.os.Environment;

/**
 * The storage the audio cache lives on.
 */
public class CacheStorage {

	/** External storage is mounted and writable. */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

/*
 * Two thin wrappers over android.os.Environment: one tells whether external storage is usable, the
 * other gives the path of its root.
 */
package com.elritia.fm.util;

import android.os.Environment;

import java.io.File;

/**
 * The external storage root under which the app keeps /DANKE/ (shot, image and ads caches).
 */
public class SDCard {

	static final String TAG = "SDCard";

	/**
	 * True when external storage is mounted, or when its root is a directory the app can write
	 * to although the state says otherwise.
	 */
	public static boolean SDCardExist() {
		// The directory probe runs only when the reported state is not MEDIA_MOUNTED; a null root
		// counts as unavailable.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		File root = Environment.getExternalStorageDirectory();
		return root != null && root.isDirectory() && root.canWrite();
	}

	/**
	 * The external storage root without a trailing slash; callers append "/DANKE/...".
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}

/*
 * Reads one application meta-data entry from the manifest through PackageManager.
 */
package com.elritia.fm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utils {

	static final String TAG = "Utils";

	/**
	 * The application meta-data value under name, as text (a number becomes its string). Null
	 * when the manifest has no such entry.
	 */
	public static String getMetaValue(Context context, String name) {
		String value = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info != null && info.metaData != null) {
				Object metaValue = info.metaData.get(name);
				if (metaValue != null) {
					// toString turns a numeric entry into its text, so 123 in the manifest comes
					// back as "123".
					value = metaValue.toString();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// When the package lookup throws NameNotFoundException, value stays null, the same as for
		// a missing entry.
		return value;
	}
}

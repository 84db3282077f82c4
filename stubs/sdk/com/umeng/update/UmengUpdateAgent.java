// Stand-in for the Umeng update SDK: there is no update server, so every check finds no update.
// forceUpdate answers the listener with "no update" (1) on the main thread; the silent start-up
// check (update) shows nothing, as the real agent does when there is nothing new.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static final int NO_UPDATE = 1;
	private static UmengUpdateListener listener;

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	public static void setUpdateCheckConfig(boolean check) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}

	public static void forceUpdate(Context context) {
		final UmengUpdateListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onUpdateReturned(NO_UPDATE, null);
			}
		});
	}

	/** Never reached here: no check reports an update. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}

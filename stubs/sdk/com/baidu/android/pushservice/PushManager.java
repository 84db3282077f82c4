// Stand-in for Baidu push's PushManager: there is no push server here, so startWork/stopWork only
// record in memory whether push is on.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	private static boolean started;

	/**
	 * Unlike the real call, no binding happens and onBind is never called.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		started = true;
	}

	public static void stopWork(Context context) {
		started = false;
	}
}

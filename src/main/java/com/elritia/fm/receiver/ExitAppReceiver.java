/*
 * Broadcast receiver that shuts down the whole app through FmApp.exitApp on any broadcast it gets;
 * the intent's contents are never read.
 */
package com.elritia.fm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elritia.fm.FmApp;

/**
 * Fired by the sleep timer's alarm: ends the app.
 */
public class ExitAppReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FmApp.exitApp();
	}
}

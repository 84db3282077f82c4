/*
 * Has no layout. It starts the package's launcher intent as a new task only when FmApp.activities
 * is empty, then always finishes, so with screens alive it just closes.
 */
package com.elritia.fm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by tapping the notification. Started as a new task, it brings the app's running task to
 * the front and finishes at once, leaving the screen the user was on. With no screen left it
 * starts the app from its launcher.
 */
public class BaseActivity extends Activity {

	static final String TAG = "BaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (FmApp.activities.isEmpty()) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// getLaunchIntentForPackage returns null when the package has no launcher activity,
			// and nothing is started then.
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
			}
		}
		finish();
	}
}

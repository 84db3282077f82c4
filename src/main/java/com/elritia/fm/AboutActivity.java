/*
 * Shows the app icon and the current version text, and closes on the back arrow or back key with a
 * right-slide animation. onCreate pushes it onto FmApp.activities and onDestroy pops one entry.
 * onStart and onStop report to NBSApplicationStateMonitor.
 */
package com.elritia.fm;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.elritia.danke.R;

/**
 * 关于：the app's name and version.
 */
@NBSInstrumented
public class AboutActivity extends FragmentActivity {
	private View backView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FmApp.activities.push(this);
		setContentView(R.layout.ac_about);
		((ImageView) findViewById(R.id.title_icon)).setImageResource(R.drawable.s_fm_default_img);
		backView = findViewById(R.id.ac_back_view);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		// Stays empty if the package lookup throws NameNotFoundException, so the label then shows
		// the current_version text alone.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.acs_c_version)).setText(getResources().getString(R.string.current_version) + version);
	}

	@Override
	protected void onDestroy() {
		// The isEmpty check keeps pop from running on an empty stack.
		if (!FmApp.activities.isEmpty()) {
			FmApp.activities.pop();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// finish runs before overridePendingTransition, so the slide applies to this screen's
		// exit.
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		NBSApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		NBSApplicationStateMonitor.getInstance().activityStopped();
	}
}

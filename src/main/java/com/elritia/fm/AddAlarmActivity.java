/*
 * Hosts AddAlarmFragment full screen in android.R.id.content, keeps itself on FmApp.activities
 * while alive, and reports start and stop to NBSApplicationStateMonitor.
 */
package com.elritia.fm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.elritia.danke.R;
import com.elritia.fm.fragment.AddAlarmFragment;

/**
 * 添加闹钟：shows AddAlarmFragment, the alarm form, with this intent's extras ("data": the alarm
 * to edit).
 */
@NBSInstrumented
public class AddAlarmActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FmApp.activities.push(this);
		// After recreation the FragmentManager restores the fragment it already added, so adding
		// only on a fresh start avoids a second, stacked copy.
		if (savedInstanceState == null) {
			AddAlarmFragment fragment = AddAlarmFragment.newInstance();
			// The extras, which may be null, become the fragment's arguments; AddAlarmFragment
			// then finds no "data" and builds a new alarm.
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		if (!FmApp.activities.isEmpty()) {
			FmApp.activities.pop();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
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

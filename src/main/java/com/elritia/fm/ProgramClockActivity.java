/*
 * Builds a list of the non-null RadioData values in FmApp.radio_list when created. The activity is
 * kept on FmApp.activities from onCreate until onDestroy, and its start and stop are reported to
 * NBSApplicationStateMonitor.
 */
package com.elritia.fm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.elritia.br.data.RadioData;
import com.elritia.danke.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 电台定时器列表
 */
@NBSInstrumented
public class ProgramClockActivity extends FragmentActivity {

	private List<RadioData> list;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FmApp.activities.push(this);
		setContentView(R.layout.ac_search_clock_radio_list);
		initView();
	}



	@Override
	protected void onDestroy() {
		if( !FmApp.activities.isEmpty() )
			FmApp.activities.pop();
		super.onDestroy();
	}
	


	/**
	 * 收集已有的电台数据
	 */
	private void initView() {
		list = new ArrayList<RadioData>();

		// A null map leaves the list empty. Each key is read back with get, and null values are
		// skipped.
		if (FmApp.radio_list != null) {
			Iterator<Long> iter = FmApp.radio_list.keySet().iterator();
			while (iter.hasNext()) {
				long key = iter.next().longValue();
				RadioData val = FmApp.radio_list.get(key);
				if(val != null)
					list.add(val);
			}
		}

	}
	
	
	@Override
	protected void onStart() {

		super.onStart();

		// Reported after super.onStart, and mirrored by activityStopped in onStop.
		NBSApplicationStateMonitor.getInstance().activityStarted();

	}



	@Override
	protected void onStop() {

		super.onStop();

		NBSApplicationStateMonitor.getInstance().activityStopped();

	}

}

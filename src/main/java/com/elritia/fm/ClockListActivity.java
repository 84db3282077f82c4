/*
 * Shows the saved alarms under a fixed "add alarm" header row and lets the user open, add or
 * delete them. The list is always reloaded from BaseData.cacheInfo, on create, on resume and after
 * deleting, so changes made in AddAlarmActivity show on return. The edit button switches between
 * two modes shared through isEdit: in edit mode row taps toggle each alarm's selected flag, and
 * pressing the button again cancels and deletes the selected alarms. The activity is pushed on
 * FmApp.activities when created and popped when destroyed.
 */
package com.elritia.fm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.elritia.danke.R;
import com.elritia.fm.adapter.ClockSetAdapter;
import com.elritia.fm.entity.ClockSetData;
import com.elritia.fm.receiver.NormalAlarmReceiver;
import com.elritia.fm.util.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * 闹钟列表
 */

@NBSInstrumented
public class ClockListActivity extends FragmentActivity {
	private View addClockView;
	private View addView;
	private View backView;
	private LayoutInflater inflater;
	private ListView listView;
	private ClockSetAdapter adapter;
	private List<ClockSetData> list;
	private Button edBtn;

	// 闹钟管理工具
	private AlarmManager alarmManager;
	/**
	 * False for normal mode, where a row tap opens the alarm; true for edit mode, where a row tap
	 * toggles selection and the button reads "delete".
	 */
	boolean isEdit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FmApp.activities.push(this);
		setContentView(R.layout.ac_clock_list);
		initView();
	}

	@Override
	protected void onDestroy() {
		if (!FmApp.activities.isEmpty()) {
			FmApp.activities.pop();
		}
		super.onDestroy();
	}

	private void initView() {
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		((ImageView) findViewById(R.id.title_icon)).setImageResource(R.drawable.s_fm_default_img);
		edBtn = (Button) findViewById(R.id.ib_edit);
		edBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isEdit){
					edBtn.setText(getString(R.string.edit));
					isEdit = false;
					
					// Walks the whole list, so several selected alarms are cancelled and deleted
					// in one press.
					for(int i=0;i<list.size();i++){
						if(list.get(i).isSelected()){
							Intent intent=new Intent(ClockListActivity.this, NormalAlarmReceiver.class);
							// Cancel only matches an alarm registered with this receiver class and
							// this request code: the alarm's index, as when it was scheduled.
							PendingIntent sender= PendingIntent.getBroadcast(ClockListActivity.this,  
								 list.get(i).getIndex(), intent,0);   
							if(alarmManager != null){
								//取消定时
								alarmManager.cancel(sender);//取消闹钟的启动  
							}
							// Deletion from the cache is keyed by getIndex too.
							BaseData.cacheInfo.deleteClockTime(list.get(i).getIndex());
						}
					}
				
					// Reloads from the cache so the deleted alarms drop out of the list; with
					// isEdit now false, taps open alarms again.
					list = BaseData.cacheInfo.getClockSetDatas();
					if(list == null)
						list = new ArrayList<ClockSetData>();
					adapter = new ClockSetAdapter(ClockListActivity.this, list,alarmManager); 
					listView.setAdapter(adapter);
					
				}else{
					isEdit = true;
					edBtn.setText(getString(R.string.delete));
					// Only an existing adapter is switched to edit mode; the same list object is
					// passed so selection flags set on row taps stay on these entries.
					if(adapter != null){
						adapter.setEdit(isEdit);
						adapter.setList(list);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		backView = findViewById(R.id.ac_back_view);
		backView.setOnClickListener(clickListener);
		
		inflater = getLayoutInflater();
		// Inflated without a parent because the ListView takes it as a header view.
		addView = inflater.inflate(R.layout.add_clock_view, null);
		addClockView = addView.findViewById(R.id.add_clock);
		
		// Leaves the tap to the ListView, whose item-click handler treats header position 0 as
		// "add alarm".
		addClockView.setClickable(false);
		listView = (ListView)findViewById(R.id.normal_listview); 
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// 位置0为“添加闹钟”头部
				if(position == 0){
					startActivity(new Intent(ClockListActivity.this, AddAlarmActivity.class));
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
				else if(list != null && list.size()> position-1){
					
					// Adapter rows are shifted by one for the header: with three alarms, positions
					// 1 to 3 map to list indexes 0 to 2.
					if(!isEdit){
						ClockSetData data = list.get(position-1);
						Intent intent = new Intent();
						intent.putExtra("data", data);
						intent.setClass(ClockListActivity.this, AddAlarmActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
					}else{
						// Flips the selection and resets the adapter so the row redraws with its
						// new state.
						if(list.get(position-1).isSelected())
						list.get(position-1).setSelected(false);
						else list.get(position-1).setSelected(true);
						adapter.setList(list);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
					
				}
				
			}
			
		});
		// The header is added before the first setAdapter call; ListView before API 19 rejects
		// headers added after an adapter is set.
		listView.addHeaderView(addView);
		
		list = BaseData.cacheInfo.getClockSetDatas();
		if(list == null)
			list = new ArrayList<ClockSetData>();
		adapter = new ClockSetAdapter(ClockListActivity.this, list,alarmManager); 
		listView.setAdapter(adapter);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v == backView){
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		list = BaseData.cacheInfo.getClockSetDatas();
		if(list == null)
			list = new ArrayList<ClockSetData>();
		adapter = new ClockSetAdapter(ClockListActivity.this, list,alarmManager); 
		// Keeps the current mode, so an activity resumed while in edit mode still shows rows as
		// selectable.
		adapter.setEdit(isEdit);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onBackPressed() {
		// Finishes first so the slide-out animation replaces the default one before the normal
		// back handling runs.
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

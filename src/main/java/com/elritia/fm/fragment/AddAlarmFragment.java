/*
 * Builds the form once: onCreateView runs initData, which fills hour, minute, repeat and the
 * station from the "data" argument, then initView, which binds the labels. The time picker, the
 * repeat dialog and ClockRadioListActivity's result change only those fields. save turns them into
 * a ClockSetData, stores it through BaseData.cacheInfo, schedules a broadcast to
 * NormalAlarmReceiver, tells each AlarmUpdate screen, and closes.
 */
package com.elritia.fm.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elritia.br.data.SearchRadioData;
import com.elritia.danke.R;
import com.elritia.fm.ClockRadioListActivity;
import com.elritia.fm.FmApp;
import com.elritia.fm.HomeFragmentActivity;
import com.elritia.fm.entity.ClockSetData;
import com.elritia.fm.receiver.NormalAlarmReceiver;
import com.elritia.fm.util.BaseData;

import java.util.Calendar;
import java.util.List;

/**
 * 添加/编辑闹钟：时间、重复、电台。An alarm in the "data" argument is edited, else a new one is
 * made. Hosted by AddAlarmActivity and by HomeFragmentActivity.
 */
public class AddAlarmFragment extends Fragment {

	/**
	 * Told after an alarm is saved, so the alarm lists reload.
	 */
	public interface AlarmUpdate {
		void update();
	}

	static final String TAG = "AddAlarmFragment";
	/**
	 * Request code for ClockRadioListActivity; onActivityResult acts only on results that carry
	 * it.
	 */
	static final int REQUEST_RADIO = 1;

	private View view;
	private View backView;
	private TextView timeText;
	private TextView repeatText;
	private TextView radioText;
	private AlarmManager alarmManager;

	/**
	 * The alarm being edited, null for a new one.
	 */
	private ClockSetData data;
	/**
	 * 24-hour values shown as HH:mm and used by save; they start at the alarm's time, or at the
	 * current time for a new alarm.
	 */
	private int hour;
	private int minute;
	/**
	 * 0 once, 1-7 Monday to Sunday, as in ClockSetData's repeat string.
	 */
	private boolean[] repeat = new boolean[8];
	/**
	 * The station id as text; save refuses to run while it is null.
	 */
	private String radioId;
	private String radioName;

	public static AddAlarmFragment newInstance() {
		return new AddAlarmFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and kept across onCreateView calls, so its state survives. It is
		// taken from any old parent first, because a view that has a parent cannot be added to
		// another.
		if (view == null) {
			view = inflater.inflate(R.layout.ac_alarm, container, false);
			initData();
			initView();
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	private void initData() {
		// Arguments are null when the host had no extras; data then stays null and this becomes a
		// new alarm.
		if (getArguments() != null) {
			data = (ClockSetData) getArguments().getSerializable("data");
		}
		Calendar calendar = Calendar.getInstance();
		if (data != null) {
			try {
				calendar.setTimeInMillis(Long.parseLong(data.getClockTime()));
			} catch (Exception e) {
			}
			// Flags are read by position: a shorter string fills only its first flags, extra items
			// are ignored, and any text but "1" means off.
			String[] flags = data.getRepeateCycle() == null ? new String[0] : data.getRepeateCycle().split(",");
			for (int i = 0; i < repeat.length && i < flags.length; i++) {
				repeat[i] = "1".equals(flags[i]);
			}
			radioId = data.getId();
			radioName = data.getName();
		}
		// hasDay is false only when no flag at all is set, so an alarm with no days, or a new
		// alarm, becomes once.
		if (!hasDay()) {
			repeat[0] = true;
		}
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
	}

	private void initView() {
		alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		((ImageView) view.findViewById(R.id.title_icon)).setImageResource(R.drawable.s_fm_default_img);
		backView = view.findViewById(R.id.ac_back_view);
		backView.setOnClickListener(clickListener);
		view.findViewById(R.id.title_menu).setOnClickListener(clickListener);
		view.findViewById(R.id.aca_time).setOnClickListener(clickListener);
		view.findViewById(R.id.aca_repeat).setOnClickListener(clickListener);
		view.findViewById(R.id.aca_radio).setOnClickListener(clickListener);
		timeText = (TextView) view.findViewById(R.id.aca_time_tv);
		repeatText = (TextView) view.findViewById(R.id.aca_repeat_tv);
		radioText = (TextView) view.findViewById(R.id.aca_radio_tv);
		timeText.setText(pad(hour) + ":" + pad(minute));
		repeatText.setText(getRepeatText(repeat));
		radioText.setText(radioName == null ? "" : radioName);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ac_back_view:
				close();
				break;
			case R.id.title_menu:
				save();
				break;
			case R.id.aca_time:
				// Passing true gives a 24-hour picker. The listener changes only the fields and
				// the label; nothing is saved until save.
				new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker picker, int hourOfDay, int min) {
						hour = hourOfDay;
						minute = min;
						timeText.setText(pad(hour) + ":" + pad(minute));
					}
				}, hour, minute, true).show();
				break;
			case R.id.aca_repeat:
				showRepeat();
				break;
			case R.id.aca_radio:
				Intent intent = new Intent(getActivity(), ClockRadioListActivity.class);
				intent.putExtra("radio", radioName);
				startActivityForResult(intent, REQUEST_RADIO);
				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The intent is null when the list screen closes without a result, and other result codes
		// are ignored; in both cases the station is kept.
		if (requestCode == REQUEST_RADIO && resultCode == ClockRadioListActivity.RESULT && intent != null) {
			SearchRadioData radio = (SearchRadioData) intent.getSerializableExtra("radio");
			if (radio != null) {
				// The numeric id becomes text, matching ClockSetData's id, and save parses it back
				// to find the station's URLs.
				radioId = String.valueOf(radio.getI());
				radioName = radio.getN();
				radioText.setText(radioName);
			}
		}
	}

	/**
	 * 重复选择：仅一次与星期互斥，一天都不选即为仅一次。
	 */
	private void showRepeat() {
		// Edits work on a copy. repeat is replaced only by the done button, so closing the dialog
		// any other way keeps the old choice.
		final boolean[] choose = repeat.clone();
		final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.ac_repeat, null);
		ListView listView = (ListView) content.findViewById(R.id.normal_listview);
		final RepeatAdapter repeatAdapter = new RepeatAdapter(choose);
		listView.setAdapter(repeatAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Choosing once clears every weekday. Toggling a day resets once to "no day set":
				// turning Monday on from once clears choose[0], and turning Monday off again with
				// no other day sets it back.
				if (position == 0) {
					for (int i = 1; i < choose.length; i++) {
						choose[i] = false;
					}
					choose[0] = true;
				} else {
					choose[position] = !choose[position];
					boolean day = false;
					for (int i = 1; i < choose.length; i++) {
						day = day || choose[i];
					}
					choose[0] = !day;
				}
				repeatAdapter.notifyDataSetChanged();
			}
		});
		content.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				repeat = choose;
				repeatText.setText(getRepeatText(repeat));
				dialog.dismiss();
			}
		});
		dialog.setContentView(content);
		dialog.show();
	}

	class RepeatAdapter extends BaseAdapter {
		boolean[] choose;

		RepeatAdapter(boolean[] choose) {
			this.choose = choose;
		}

		@Override
		public int getCount() {
			return choose.length;
		}

		@Override
		public Object getItem(int position) {
			return choose[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.repeat_item, null);
			}
			((TextView) convertView.findViewById(R.id.nl_name)).setText(getString(DAYS[position]));
			((ImageView) convertView.findViewById(R.id.check))
					.setImageResource(choose[position] ? R.drawable.select_2 : R.drawable.select_1);
			return convertView;
		}
	}

	static final int[] DAYS = { R.string.only_once, R.string.mon, R.string.tue, R.string.wen,
			R.string.thu, R.string.fri, R.string.sat, R.string.sun };

	/**
	 * The same text ClockSetAdapter shows for the repeat string.
	 */
	private String getRepeatText(boolean[] flags) {
		if (flags[0]) {
			return getString(R.string.only_once);
		}
		// Example: Monday and Wednesday give the mon and wen strings, each preceded by a space.
		// All seven give the everyday string, and no flag at all gives empty text.
		String text = "";
		int count = 0;
		for (int i = 1; i < flags.length; i++) {
			if (flags[i]) {
				count++;
				text += " " + getString(DAYS[i]);
			}
		}
		return count == 7 ? getString(R.string.everyday) : text;
	}

	private boolean hasDay() {
		for (int i = 0; i < repeat.length; i++) {
			if (repeat[i])
				return true;
		}
		return false;
	}

	/**
	 * 保存并设定闹钟，同 ClockSetAdapter 的开关：请求码为闹钟的 index，仅一次用 set，否则每天重复。
	 */
	private void save() {
		if (radioId == null) {
			Toast.makeText(getActivity(), getString(R.string.no_choose_radio), Toast.LENGTH_SHORT).show();
			return;
		}
		// One day is 86,400,000 ms; the product fits in an int before it widens to long.
		long interval = 1 * 24 * 60 * 60 * 1000;
		// Today at the picked time, moved to tomorrow if that time has passed: at 08:30, a 07:00
		// alarm first fires the next day.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long time = calendar.getTimeInMillis();
		if (time < System.currentTimeMillis()) {
			time += interval;
		}
		String cycle = "";
		for (int i = 0; i < repeat.length; i++) {
			cycle += (i == 0 ? "" : ",") + (repeat[i] ? "1" : "0");
		}

		boolean isNew = data == null;
		ClockSetData setData = isNew ? new ClockSetData() : data;
		if (isNew) {
			// A new alarm takes the highest stored index plus one: stored 0 and 2 give 3, and none
			// gives 0. The index is the request code, so it must differ from every stored alarm's.
			int index = 0;
			List<ClockSetData> list = BaseData.cacheInfo.getClockSetDatas();
			if (list != null) {
				for (ClockSetData d : list) {
					if (d.getIndex() >= index)
						index = d.getIndex() + 1;
				}
			}
			setData.setIndex(index);
		}
		setData.setId(radioId);
		setData.setName(radioName);
		setData.setClockTime(String.valueOf(time));
		setData.setRepeateCycle(cycle);
		setData.setState("1");
		// A non-numeric id, or any other exception, is caught and leaves the list as it was, which
		// is null for a new alarm.
		try {
			setData.setList(FmApp.radio_url_list.get(Long.parseLong(radioId)));
		} catch (Exception e) {
		}
		if (isNew) {
			BaseData.cacheInfo.saveClockTime(setData);
		} else {
			BaseData.cacheInfo.updateClockTime(setData);
		}

		Intent intent = new Intent(getActivity(), NormalAlarmReceiver.class);
		// The same index and intent yield the same PendingIntent, so scheduling an edited alarm
		// replaces its earlier AlarmManager entry.
		PendingIntent sender = PendingIntent.getBroadcast(getActivity(), setData.getIndex(), intent, 0);
		// Once uses a single set; any other choice repeats every 86,400,000 ms from time.
		if (repeat[0]) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, sender);
		} else {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, interval, sender);
		}

		for (Activity activity : FmApp.activities) {
			if (activity instanceof AlarmUpdate) {
				((AlarmUpdate) activity).update();
			}
		}
		close();
	}

	private void close() {
		// Inside HomeFragmentActivity the form is a stacked fragment and is removed; elsewhere the
		// hosting activity finishes with the right-slide animation.
		if (getActivity() instanceof HomeFragmentActivity) {
			((HomeFragmentActivity) getActivity()).removeNormalListFragmentFromStack();
		} else {
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}

	private static String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + c;
	}
}

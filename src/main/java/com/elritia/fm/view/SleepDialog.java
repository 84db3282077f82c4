/*
 * Shows four sleep-timer choices. A tap finds the tapped view's index in itemsId, takes the
 * minutes at the same index and schedules a one-shot wake-up broadcast to ExitAppReceiver that
 * many minutes from now, then closes the dialog.
 */
package com.elritia.fm.view;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elritia.danke.R;
import com.elritia.fm.receiver.ExitAppReceiver;

/**
 * 睡眠定时：选择时长后到时退出应用
 */
public class SleepDialog extends Dialog implements View.OnClickListener {

	static final String TAG = "SleepDialog";

	private Context context;
	/** 选项与时长（分钟）一一对应 */
	private int[] itemsId = { R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4 };
	/**
	 * Must stay the same length as itemsId, because onClick indexes it by itemsId position.
	 */
	private int[] minutes = { 15, 30, 45, 60 };

	public SleepDialog(Context context) {
		super(context, R.style.dialog);
		this.context = context;
		setContentView(R.layout.sleep_view);
		setCanceledOnTouchOutside(true);
		for (int i = 0; i < itemsId.length; i++) {
			findViewById(itemsId[i]).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < itemsId.length; i++) {
			if (v.getId() == itemsId[i]) {
				setExitAlarm(minutes[i]);
				break;
			}
		}
		// Runs even when the id matched no choice, so every tap closes the dialog.
		dismiss();
	}

	/**
	 * 请求码 0，与 FmApp.exitApp 取消的是同一个
	 */
	private void setExitAlarm(int minute) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ExitAppReceiver.class);
		// The same request code and intent each time yield a matching PendingIntent, so a new
		// choice replaces the earlier alarm rather than adding one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// For 45 minutes this is 45 * 60 * 1000 = 2,700,000 ms after now; the long literal keeps
		// the product in long arithmetic.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minute * 60 * 1000L, pendingIntent);
	}
}

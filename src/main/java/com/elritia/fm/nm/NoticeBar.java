/*
 * Posts one notification whose tap opens FMLauncherActivity with the station id and title as
 * extras.
 */
package com.elritia.fm.nm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.elritia.danke.R;
import com.elritia.fm.FMLauncherActivity;

/**
 * 推送消息的通知，点击后打开应用并播放消息所指的电台
 */
public class NoticeBar {

	static final String TAG = "NoticeBar";

	/** 与播放通知（12）区分 */
	static final int NOTICE_ID = 13;

	private Context context;

	public NoticeBar(Context context) {
		this.context = context;
	}

	public void notice(String title, String content, String id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, FMLauncherActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		// A new task is needed because the context may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Reusing request code NOTICE_ID with FLAG_UPDATE_CURRENT updates the extras of the one
		// pending intent rather than making another.
		PendingIntent pi = PendingIntent.getActivity(context, NOTICE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(title);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setAutoCancel(true);
		builder.setContentIntent(pi);
		// Posting under the fixed NOTICE_ID replaces any earlier notice instead of adding one, and
		// auto-cancel removes it once tapped.
		nm.notify(NOTICE_ID, builder.build());
	}
}

/*
 * Reads "id", "title" and "auto" from its intent and shows the title with a close button that
 * stops AlarmMedia and finishes. Only when an id is given and auto is true does it start playback:
 * LoadProgramInfo when the network is up, otherwise the clock ring.
 */
package com.elritia.fm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elritia.danke.R;
import com.elritia.fm.media.AlarmMedia;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.util.Tools;

/**
 * 应用运行时闹钟响起的提示框：显示闹钟并播放其电台（无网络时响铃）。
 * NormalAlarmReceiver 已设置好 FmApp.radioData 和 FmApp.urlData。
 */
public class DialogActivity extends Activity {

	static final String TAG = "DialogActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.da_popup);
		FmApp.activities.push(this);

		String id = getIntent().getStringExtra("id");
		String title = getIntent().getStringExtra("title");
		boolean auto = getIntent().getBooleanExtra("auto", false);

		((TextView) findViewById(R.id.title_name)).setText(title == null ? "" : title);
		findViewById(R.id.da_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlarmMedia(DialogActivity.this).stopMedia();
				finish();
			}
		});

		if (id != null && auto) {
			if (Tools.isNetworkAvailable(this)) {
				// The static flag is set on the class before each LoadProgramInfo is built, as
				// FMLauncherActivity also does.
				LoadProgramInfo.isHistory = true;
				new LoadProgramInfo(this, id, FmApp.radioData, FmApp.urlData);
			} else {
				new AlarmMedia(this).setClockRing();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (!FmApp.activities.isEmpty()) {
			FmApp.activities.pop();
		}
		super.onDestroy();
	}
}

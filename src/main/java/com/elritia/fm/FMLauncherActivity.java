/*
 * On the first start (BaseData.appRunning false) it builds and opens BaseData.cacheInfo, sets both
 * start flags, and on one background thread reads local data and then checks for updates. It
 * always forwards "id", "alarm" and "title" to HomeFragmentActivity and finishes.
 */
package com.elritia.fm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elritia.danke.R;
import com.elritia.fm.cache.CacheInfo;
import com.elritia.fm.net.LoadLocal;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.DownLoadFile;

/**
 * 启动页：打开数据库，读取本地电台数据，检查更新，然后进入首页
 */
public class FMLauncherActivity extends Activity {

	static final String TAG = "FMLauncherActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_launcher);

		String id = getIntent().getStringExtra("id");
		// Setting appRunning here makes any later launch skip this setup and take the branch
		// below.
		if (!BaseData.appRunning) {
			BaseData.cacheInfo = CacheInfo.newCacheUserInfo(this);
			BaseData.cacheInfo.open();
			BaseData.hasStarted = true;
			BaseData.appRunning = true;
			// The application context outlives this activity, which finishes right after the
			// thread starts.
			final Context context = getApplicationContext();
			// 先读已保存的电台数据，再检查是否有新版本
			new Thread(new Runnable() {
				@Override
				public void run() {
					DownLoadFile.readLocal(context);
					LoadLocal.loadCheckData(context);
				}
			}).start();
		} else if (id != null) {
			// 首页已在运行，不会再读取 intent，在这里播放通知所指的电台
			LoadProgramInfo.isHistory = true;
			new LoadProgramInfo(getApplicationContext(), id, FmApp.radioData, FmApp.urlData);
		}

		Intent intent = new Intent(this, HomeFragmentActivity.class);
		if (id != null) {
			intent.putExtra("id", id);
			intent.putExtra("alarm", getIntent().getBooleanExtra("alarm", false));
			intent.putExtra("title", getIntent().getStringExtra("title"));
		}
		startActivity(intent);
		finish();
	}
}

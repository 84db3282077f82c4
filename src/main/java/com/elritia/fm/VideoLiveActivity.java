/*
 * Opens Constant.VIDEO_LIVE in a JavaScript-enabled WebView under the app title bar. The back
 * arrow and back key close it with a right-slide animation. Like the other screens, it pushes
 * itself onto FmApp.activities in onCreate, pops one entry in onDestroy and reports start and stop
 * to NBSApplicationStateMonitor.
 */
package com.elritia.fm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.elritia.danke.R;
import com.elritia.fm.util.Constant;

/**
 * 视频直播：the live page (Constant.VIDEO_LIVE) in a WebView.
 */
@NBSInstrumented
public class VideoLiveActivity extends FragmentActivity {
	private View backView;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FmApp.activities.push(this);
		setContentView(R.layout.ac_webview);
		((ImageView) findViewById(R.id.title_icon)).setImageResource(R.drawable.s_fm_default_img);
		backView = findViewById(R.id.ac_back_view);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		webView = (WebView) findViewById(R.id.webview);
		// JavaScript is off by default in a WebView, so the live page's scripts only run with this
		// set.
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本页打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Constant.VIDEO_LIVE);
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
		// The back key closes the screen instead of stepping back through the WebView's page
		// history.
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

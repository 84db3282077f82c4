/*
 * Runs the settings screen: it wires up the navigation and toggle rows, shows how much space the
 * app's SD-card folder uses, and runs a rotating banner of promoted apps. Banner entries come
 * first from bitmaps cached under cache_ads and then from a JSON list fetched by LoadAdsImage.
 * Both paths hand the list to handleMessage as message 2, which rebuilds the pages and indicator
 * dots and starts the timer. The timer posts message 1 to turn the page, and handleMessage
 * reschedules it, so the two share currentItem and must be stopped through stopTimer when the
 * screen pauses or is destroyed. Tapping a banner launches that app by component name, or
 * downloads and opens its APK when the launch fails.
 */
package com.elritia.fm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.android.pushservice.PushManager;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.elritia.danke.R;
import com.elritia.fm.adapter.AdsAdapter;
import com.elritia.fm.entity.AdsInfo;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.entity.ScreenInfo;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.SDCard;
import com.elritia.fm.util.Tools;
import com.elritia.fm.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the Handler callback, every message sent to clearHandler is handled on the main thread: 0
 * resets the cache-size label, 1 turns the banner page, and 2 installs a banner list.
 */
@NBSInstrumented
public class SettingActivity extends FragmentActivity implements Handler.Callback,AdsAdapter.adsClick{
	static final String TAG = "SettingActivity";
	
	/**
	 * Created in initView with this activity as its callback, so the timer thread, the async task
	 * and the cache-clearing thread all reach the UI through it.
	 */
	private Handler clearHandler;
	private TextView acs_cl_tv;
	private View feedbackView,personalView;
	private View aboutView;
	private ViewPager adWtv;
	private View switchView;
	private ImageView swImage;
	/**
	 * Mirrors the stored notification preference; the touch handler reads it again from storage
	 * before each toggle.
	 */
	boolean state;
	private View backView;
	private View updateView;
	private View shareView;
	private View scoreView;
	/**
	 * Indexed in parallel with mViews and mImageButtons, so adsOnclick can look up the entry for a
	 * page position.
	 */
	List<AdsInfo> mList;
	private TextView version;
	private AdsAdapter adapter;
	private List<View> mViews;
	/**
	 * Incremented on the Timer thread by myTask and read modulo the page count on the main thread
	 * in handleMessage.
	 */
	private int currentItem = 0;
	private List<ImageButton> mImageButtons;
	private LinearLayout ll;
	private myTask task;
	Timer timer;
	RelativeLayout.LayoutParams params;
	/**
	 * Set true by the background fetch and cleared by message 2, so onResume does not start a
	 * second load while one is running.
	 */
	private boolean isLoading = false;
	private ImageView circleDot;
	OnekeyShare oks;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pushed onto the shared activity stack; onDestroy pops the top entry.
		FmApp.activities.push(this);
		setContentView(R.layout.ac_setting);
		initView();
		initShare();
		
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if(SDCard.SDCardExist()){
			File f = new File(SDCard.getSDCardPath()+"/DANKE/");
			try {
				// Size in bytes, shown in megabytes with one decimal: 3,670,016 bytes gives 3.5M.
				fileSize = getFileSize(f);
				DecimalFormat format = new DecimalFormat();
				String style = "0.0";
				format.applyPattern(style);
				acs_cl_tv.setText(format.format((fileSize*1.0/1024/1024))+"M");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Reloads only when no banner entries exist and no fetch is running; otherwise it just
		// restarts the rotation that onPause stopped.
		if((mList == null || mList.size() <= 0) && !isLoading && BaseData.loadWoXiu){
			if(LoadAdsImageFromSD()){
				// Message 2 with no object keeps the mList that LoadAdsImageFromSD just filled, so
				// cached banners appear before the network result replaces them.
				clearHandler.sendEmptyMessage(2);
			}
			new LoadAdsImage().execute();
			
		}else if(BaseData.loadWoXiu){
			startTimer();
		}
		
	}

	private void initView(){
		state = Tools.getNotifyState(this);
		currentItem = 0;
		((ImageView) findViewById(R.id.title_icon)).setImageResource(R.drawable.s_fm_default_img);
		clearHandler = new Handler(this);
		
		backView = findViewById(R.id.ac_back_view);
		backView.setOnTouchListener(itemTouchListem);
		
		feedbackView = findViewById(R.id.acs_feedback);
		feedbackView.setOnTouchListener(itemTouchListem);
		
		aboutView = findViewById(R.id.acs_about);
		aboutView.setOnTouchListener(itemTouchListem);
		
		shareView = findViewById(R.id.acs_share);
		shareView.setOnTouchListener(itemTouchListem);
		
		switchView = findViewById(R.id.acs_notify);
		personalView = findViewById(R.id.acs_personal);
		personalView.setOnTouchListener(itemTouchListem);
		
		switchView.setOnTouchListener(itemTouchListem);
		updateView = findViewById(R.id.acs_update);
		// The update row is shown only when BaseData.update is exactly "1".
		if("1".equals(BaseData.update)){
			updateView.setVisibility(View.VISIBLE);
		}else{
			updateView.setVisibility(View.GONE);
		}
		updateView.setOnTouchListener(itemTouchListem);
		
		circleDot = (ImageView) findViewById(R.id.circle_flag);
		// The dot stays visible until the share row is tapped, which saves the share state as
		// false and hides it.
		boolean shareState = Tools.getShareState(this);
		if(shareState){
			circleDot.setVisibility(View.VISIBLE);
		}else{
			circleDot.setVisibility(View.GONE);
		}
		
		scoreView= findViewById(R.id.acs_score);
		scoreView.setOnTouchListener(itemTouchListem);
		
		acs_cl_tv = (TextView) findViewById(R.id.acs_cl_tv);
		
		swImage = (ImageView) findViewById(R.id.acs_n_image);
		swImage.setOnTouchListener(itemTouchListem);
		swImage.setBackgroundResource(state ? R.drawable.switch_on : R.drawable.switch_off);
		
		version = (TextView) findViewById(R.id.acs_c_version);
		// getVersionName returns null when the package lookup fails, and the label then ends in
		// the text "null".
		version.setText(getResources().getString(R.string.current_version)+getVersionName());
		
		adWtv = (ViewPager) findViewById(R.id.ad_pager);
		ll = (LinearLayout) findViewById(R.id.flag);
		mList = new ArrayList<AdsInfo>();
		mViews = new ArrayList<View>();
		mImageButtons = new ArrayList<ImageButton>();
		adapter = new AdsAdapter(this,mViews);
		ScreenInfo sc = Tools.getScreenInfo(this);
		// The banner height keeps a 300:720 ratio to the screen width; for example, a 1080 px wide
		// screen gives (int)(1080*300/720) = 450 px.
		params = (android.widget.RelativeLayout.LayoutParams) adWtv.getLayoutParams();
		params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = (int) (sc.getWidth()*300.0f/720f);
		adWtv.setLayoutParams(params);
		adWtv.setAdapter(adapter);
		adWtv.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currentItem = position;
				int len = mImageButtons.size();
				for(int i=0;i<len;i++){
					mImageButtons.get(i).setBackgroundResource(R.drawable.circle_no_check);
				}
				mImageButtons.get(position).setBackgroundResource(R.drawable.circle_checked);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		// With the banner disabled, both the pager and the dot row are hidden and nothing is
		// loaded.
		if(BaseData.loadWoXiu){
			adWtv.setVisibility(View.VISIBLE);
			if(LoadAdsImageFromSD()){
				clearHandler.sendEmptyMessage(2);
			}
			new LoadAdsImage().execute();
		}else{
			ll.setVisibility(View.GONE);
			adWtv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds one ImageView and one 10×10 indicator dot per entry in mList, with the first dot
	 * checked. It runs on the main thread through message 2 and ends by restarting the rotation.
	 */
	public void addDataToPage(){
		if(mList != null){
			mViews.clear();
			mImageButtons.clear();
			ll.removeAllViews();
			int len = mList.size();
			for(int i=0;i<len;i++){
				ImageView v = new ImageView(this);
				ScreenInfo sc = Tools.getScreenInfo(SettingActivity.this);
				android.widget.RelativeLayout.LayoutParams imageParams = (android.widget.RelativeLayout.LayoutParams) adWtv.getLayoutParams();
				imageParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
				// The images use the same width-based height as the pager so the bitmaps fill each
				// page.
				imageParams.height = (int) (sc.getWidth()*300.0f/720f);
				v.setLayoutParams(imageParams);
				v.setImageBitmap(mList.get(i).getBitmap());
				ImageButton b = new ImageButton(this);
				// The dot's id equals its page index.
				b.setId(i);
				LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(10, 10);
				bParams.setMargins(0, 0, 10, 0);
				if(i == 0){
					b.setBackgroundResource(R.drawable.circle_checked);
				}else{
					b.setBackgroundResource(R.drawable.circle_no_check);
				}
				b.setLayoutParams(bParams);
				ll.addView(b);
				mImageButtons.add(b);
				mViews.add(v);
			}
			if(adapter == null)
				adapter = new AdsAdapter(this,mViews);
			adapter.setList(mViews);
			// Setting the adapter again makes the pager recreate its pages from the new view list.
			adWtv.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// startTimer resets currentItem to 0, so each rebuild starts rotating from the first
			// page.
			startTimer();
		}
		
	}
	
	/**
	 * Returns true only when at least one cached file name maps to a stored AdsInfo.
	 * saveBitmapToSD names each file with Tools.MD5 of the download URL, and that name is the key
	 * passed to BaseData.cacheInfo.getAdsInfo. It also makes sure the cache_ads directory exists
	 * before LoadAdsImage writes to it.
	 */
	private boolean LoadAdsImageFromSD(){
		boolean flag = false;
		File f = new File(SDCard.getSDCardPath()+"/DANKE/cache_ads/");
		if(!f.exists()){
			f.mkdirs();
		}else{
			// A plain file sitting at the directory path is replaced by a directory.
			if(f.isFile()){
				f.delete();
				f.mkdirs();
			}else{
				File[] list = f.listFiles();
				if(list != null && list.length > 0){
					if(mList == null)
						mList = new ArrayList<AdsInfo>();
					// mList is cleared only when the directory has files; an empty directory
					// leaves it untouched and returns false.
					mList.clear();
					for(File img:list){
						try {
							FileInputStream imgInputStream = new FileInputStream(img);
							Bitmap b = BitmapFactory.decodeStream(imgInputStream);
							imgInputStream.close();
							AdsInfo info = BaseData.cacheInfo.getAdsInfo(img.getName());
							// Files with no matching stored entry are skipped.
							if(info != null){
								info.setBitmap(b);
								mList.add(info);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(mList.size() > 0 && mList != null)
						flag = true;
				}
			}
		}
		
		return flag;
	}
   
	/**
	 * Runs the fetch off the main thread. onPostExecute posts infos as message 2; infos is null
	 * when the request returned nothing or the top-level JSON failed to parse, and in that case
	 * the handler keeps the current mList.
	 */
	public class LoadAdsImage extends AsyncTask<Integer, Void, Integer>{
		private List<AdsInfo> infos;

		@Override
		protected void onPostExecute(Integer result) {
			clearHandler.obtainMessage(2, infos).sendToTarget();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			LoadAdsImageFromNetwork();
			return 0;
		}
		
		/**
		 * Each array item must have name, downloadUrl, img, activity and pack. A missing key
		 * throws JSONException, which abandons the remaining items, but items already added to
		 * infos are still posted.
		 */
		private boolean LoadAdsImageFromNetwork(){
			boolean flag = false;
			isLoading = true;
			String infoString = getAdsInfoJson();
			if(infoString == null){
			}else{
				try {
					JSONArray infoArray = new JSONObject(infoString).getJSONArray("data");
					int len = infoArray.length();
					infos=new ArrayList<AdsInfo>();
					for(int i=0;i<len;i++){
						String channel = ((JSONObject)infoArray.opt(i)).getString("name");
						String url = ((JSONObject)infoArray.opt(i)).getString("downloadUrl");
						// The image is fetched synchronously on this worker thread. A null bitmap
						// is still stored in the entry but is not written to disk.
						Bitmap b = getBitmap(((JSONObject)infoArray.opt(i)).getString("img"));
						saveBitmapToSD(b, url);
						String ac_name = ((JSONObject)infoArray.opt(i)).getString("activity");
						String pkg_name = ((JSONObject)infoArray.opt(i)).getString("pack");
						AdsInfo info = new AdsInfo(url, channel, ac_name, pkg_name, b);
						// The saved entry lets LoadAdsImageFromSD match the cached file back to
						// this banner on a later visit.
						BaseData.cacheInfo.saveAdsInfo(info);
						infos.add(info);
					}
					flag = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return flag;
		}
		
		private String getAdsInfoJson(){
			return new HttpCon().getHttpPostReponse("http://api.radio.example/br.do?m=getTjApps", new Parmas("v",Tools.MD5("YOUR_API_SECRET")));
		}
		
		
		/**
		 * Returns null on a malformed URL or an I/O error, and decodeStream also yields null when
		 * the data is not an image.
		 */
		private Bitmap getBitmap(String urlString){
			Bitmap bitmap = null;
			try {
				URL url = new URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				conn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}
		
		/**
		 * Writes a JPEG at quality 100, named by the MD5 of the download URL, so the same URL
		 * always overwrites the same file. Returns false for a null bitmap or a write failure.
		 */
		private boolean saveBitmapToSD(Bitmap b,String url){
			boolean flag = false;
			if(b == null)
				return flag;
			File imFile = new File(SDCard.getSDCardPath()+"/DANKE/cache_ads/"+Tools.MD5(url));
			try {
				FileOutputStream out = new FileOutputStream(imFile);
				b.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				flag = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return flag;
		}
	}
	
	/**
	 * One-shot task run on the Timer thread. It only bumps the counter and posts message 1, and
	 * the page change itself happens in handleMessage.
	 */
	public class myTask extends TimerTask
	{
		@Override
		public void run() {
			currentItem ++;
			clearHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Cancels both the timer and the task and resets the page counter so the next start begins at
	 * the first page.
	 */
	public void stopTimer(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(task != null){
			task.cancel();
			task = null;
		}
		currentItem = 0;
	}
	
	public void startTimer(){
		stopTimer();
		timer = new Timer();
		task = new myTask();
		currentItem = 0;
		// The first page turn comes 5 s after start; handleMessage schedules each later turn 2 s
		// apart.
		timer.schedule(task, 5000);
	}
	
	private String getVersionName(){
		String version = null;
		PackageManager packageManager = this.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(),0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	
	View.OnTouchListener itemTouchListem = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			 // Acts only on the finger lifting, and the false return leaves the event to the
			 // view's own handling.
			 if(event.getAction() == MotionEvent.ACTION_UP){
				 if(v == personalView){
					 startActivity(new Intent(SettingActivity.this,PersonalFMActivity.class));
					 overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				 }else if(v == backView){
					 finish();
					 overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				 }else if(v == feedbackView){
					 startActivity(new Intent(SettingActivity.this,FeedBackActivity.class));
					 overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				 }else if(v == aboutView){
					 startActivity(new Intent(SettingActivity.this,AboutActivity.class));
					 overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				 }else if(shareView == v){
					 showShare();
					 Tools.saveShareState(SettingActivity.this,false);
					 circleDot.setVisibility(View.GONE);
				 }else if(v == updateView){
					 UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
						
						@Override
						public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
							switch (updateStatus) {
							case 0://有更新
								UmengUpdateAgent.showUpdateDialog(SettingActivity.this, updateInfo);
								break;
							case 1://已经是最新版本
								Toast.makeText(SettingActivity.this, getResources().getString(R.string.already_new_version), Toast.LENGTH_SHORT).show();
								break;
							case 2://非wifi网络
								Toast.makeText(SettingActivity.this, getResources().getString(R.string.update_only_wifi), Toast.LENGTH_SHORT).show();
								break;
							case 3:
								Toast.makeText(SettingActivity.this, getResources().getString(R.string.time_out), Toast.LENGTH_SHORT).show();
								break;
							default:
								break;
							}
							
						}
					});
				    // The listener is registered before the check is forced, so the result of this
				    // check arrives in onUpdateReturned; status 3 shows the timeout toast and any
				    // other status is ignored.
				    UmengUpdateAgent.forceUpdate(SettingActivity.this);
				 }else if(v == swImage){
					 // Toggles from the stored value. Turning off stops the push service; turning
					 // on restarts it with the api_key metadata value.
					 state = Tools.getNotifyState(SettingActivity.this);
					 if(state){
						 swImage.setBackgroundResource(R.drawable.switch_off);
						 Tools.saveNotifyState(SettingActivity.this, false);
						 PushManager.stopWork(SettingActivity.this);
					 }else{
						 swImage.setBackgroundResource(R.drawable.switch_on);
						 Tools.saveNotifyState(SettingActivity.this, true);
						 PushManager.startWork(getApplicationContext(),0,Utils.getMetaValue(SettingActivity.this, "api_key"));
					 }
				 }else if(v == scoreView){
					 // Any exception, such as no app handling the market URI, is swallowed, so the
					 // tap does nothing.
					 try{
						 Intent storeIntent = new Intent("android.intent.action.VIEW");
						 storeIntent.setData(Uri.parse("market://details?id=com.elritia.fm"));
						 startActivity(storeIntent);
					 }catch(Exception e){
					 }
				 }
			 }
			return false;
		} 
	};
	
	/**
	 * Last measured size of the DANKE folder, in bytes.
	 */
	private long fileSize = 0;
	/**
	 * Deletes the files under cache_image on a new thread, then posts message 0 so the main thread
	 * sets the label to 0.0M.
	 */
	public void clearCache(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				deleteCacheFile(new File(SDCard.getSDCardPath()+"/DANKE/cache_image/"));
				clearHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	/**
	 * Sums file lengths recursively; a folder that is missing or unreadable yields 0 because
	 * listFiles returns null.
	 */
	public long getFileSize(File f) throws Exception {
		long size = 0;
		File flist[] = f.listFiles();
		if(flist != null){
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
			return size;
		}
		return size;
	}
	
	/**
	 * Deletes files recursively but leaves the directories themselves in place.
	 */
	private void deleteCacheFile(File file){
		if(file.isFile()){
			file.delete();
		}else{
			File[] list = file.listFiles();
			if(list != null){
				for(File f:list){
					deleteCacheFile(f);
				}
			}
		}
	}


	@Override
	public boolean handleMessage(Message msg) {
		// A tick arriving after stopTimer finds timer null and is dropped, so the rotation does
		// not restart itself.
		if(msg.what ==1){
			if(timer == null)
				return false;
			if(task != null)
				task = null;
			task = new myTask();
			if(mViews != null && mViews.size() != 0){
				// Wraps the counter around the page count: with 3 pages, currentItem 3 shows page
				// 0 and 4 shows page 1.
				adWtv.setCurrentItem(currentItem % mViews.size());
				timer.schedule(task, 2000);
			}else{
				stopTimer();
			}
		}else if(msg.what == 2){
			isLoading = false;
			// A null object keeps the current mList, as with the cached-banner path and a failed
			// fetch.
			if(msg.obj != null)
				mList = (List<AdsInfo>) msg.obj;
			addDataToPage();
		}else{
			// Any other message, namely 0 from clearCache, resets the size label.
			fileSize = 0;
			DecimalFormat format = new DecimalFormat();
			String style = "0.0";
			format.applyPattern(style);
			String fileSizeStr = format.format((fileSize*1.0/1024/1024))+"M";
			acs_cl_tv.setText(fileSizeStr);
		}
		return false;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
		// Rotation stops while the screen is hidden; onResume starts it again.
		stopTimer();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy(){
		// Pops the top entry of the shared stack, guarded against an empty stack.
		if(!FmApp.activities.isEmpty())
			FmApp.activities.pop();
		stopTimer();
		super.onDestroy();
	}
	
	private File tempFile = null;
	/**
	 * Static, so it is shared by every instance. It is set before a download starts and cleared
	 * when the download ends or fails, which allows only one APK download at a time.
	 */
	private static boolean downloading = false;
	/**
     * 初始化分享
     */
    private void initShare() {
    	// Configures a single share dialog that showShare reuses. Its image is read from
    	// DANKE/shot/shot.jpg when the dialog is shown.
    	ShareSDK.initSDK(this);
        // 通过OneKeyShare实现对九宫格分享界面的操作
         oks = new OnekeyShare(this);
        // 关闭SSO授权
        oks.disableSSOWhenAuthorize();
        
        // 分享时通知栏的图标和文字
        oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle(getString(R.string.share));
        // titleUrl QQ和QQ空间跳转链接
        oks.setTitleUrl("http://www.radio.example/");
        // text是分享文本，所有平台都需要这个字段
        oks.setText(getString(R.string.share_content)+"http://url.cn/M2uw8K");
        // imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
        oks.setImagePath(SDCard.getSDCardPath()+"/DANKE/shot/shot.jpg");
        // url在微信、Facebook等平台中使用
        oks.setUrl("http://www.radio.example/");
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl("http://www.radio.example/");
        oks.setSilent(true);
    }
    private void showShare(){
    	oks.show(this);
    }
	
    /**
     * Streams the file on a new thread into cache_image, named after the last URL segment and
     * replacing any existing file, then opens it with the installer. Any exception clears the flag
     * and ends the download.
     */
    private void downFile(final String url){
    	downloading = true;
		new Thread(){
			public void run() {
				try{
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response = null;
					if(!(client instanceof HttpClient)){
						response = client.execute(get);
					}else{
						response = NBSInstrumentation.execute(client, get);
					}
				    HttpEntity entity = response.getEntity();
				    long length = entity.getContentLength();
				    InputStream is = entity.getContent();
				    FileOutputStream fileOutputStream = null;
				    if (is != null) {

					    File rootFile = new File(SDCard.getSDCardPath()+"/DANKE/cache_image/");
					    if(!rootFile.exists() && !rootFile.isDirectory())
					    	rootFile.mkdir();
					    // The file name is the text after the last slash: ".../app.apk" becomes
					    // "app.apk".
					    tempFile = new File(SDCard.getSDCardPath()+"/DANKE/cache_image/"+url.substring(url.lastIndexOf("/")+1));
					    if(tempFile.exists()){
					    	tempFile.delete();
					    }
					    tempFile.createNewFile();
					   
					    // 将输入流写入文件
					    BufferedInputStream bis = new BufferedInputStream(is);
					    fileOutputStream = new FileOutputStream(tempFile);
					    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
					    long count = 0;
					    byte[] buffer = new byte[1024];
					    int ch = -1;
					    while ((ch = bis.read(buffer)) != -1) {
					    	bos.write(buffer,0,ch);
					    	count += ch;
					    	int progress = (int)(count*1d/length * 100);
					    }
					    bos.flush();
					    bos.close();
					    
					    fileOutputStream.flush();
					    fileOutputStream.close();
					    
					    is.close();
					    bis.close();
					} 
				    downloading = false;
					Instanll(tempFile,SettingActivity.this);
				}catch(Exception e){
					downloading = false;
					e.printStackTrace();
				}
				
			};
		}.start();
		
	}
    
    /**
     * The NEW_TASK flag lets the start work from any context, and the APK MIME type routes the
     * file to the package installer.
     */
    private void Instanll(File file,Context context){
	      Intent intent = new Intent(Intent.ACTION_VIEW);              
	      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      intent.setAction(Intent.ACTION_VIEW);
	      intent.setDataAndType(Uri.fromFile(file),
	        "application/vnd.android.package-archive");
	      context.startActivity(intent);
	}

	/**
	 * Launches the promoted app by its stored package and activity names. When the launch throws,
	 * for example because the app is not installed, it logs an analytics event with the channel
	 * and downloads the APK, unless a download is already running.
	 */
	@Override
	public void adsOnclick(int position) {
		try {
			ComponentName componet = new ComponentName(mList.get(position).getPackageName(),
					mList.get(position).getActivityName());
			Intent i = new Intent();
			i.setComponent(componet);
			startActivity(i);
		} catch (Exception e) {
			if(!downloading){
				downloading = true;
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("user_photo", mList.get(position).getChannel());
				MobclickAgent.onEvent(this, "app_download", map_value);
				downFile(mList.get(position).getUrl());
			}
		}
		
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Reports start and stop to the monitoring agent so it can track when the app is in the
		// foreground.
		NBSApplicationStateMonitor.getInstance().activityStarted();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		NBSApplicationStateMonitor.getInstance().activityStopped();
	}
}

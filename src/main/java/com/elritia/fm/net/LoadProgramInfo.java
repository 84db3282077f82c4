/*
 * Starts playback of a station and fetches its program schedule, working through shared static
 * state in FmApp, FmService and FMPlayer. Every constructor records a play event and sets
 * FmApp.isPersonal, then puts off the real work: either a 500 ms ValueAnimator used only as a
 * timer, or a TranslateAnimation that flies the station name into the mini player. When the delay
 * ends, one of three initializers fills FmApp.jmTable and the current URL fields, starts FmService
 * if it is not running, broadcasts start or stop and calls FMPlayer. The station paths then run
 * LoadAsyn, which fetches the schedule, replaces FmApp.jmTable, marks the current program and
 * broadcasts updates.
 */
package com.elritia.fm.net;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.elritia.br.data.PersonalFMData;
import com.elritia.br.data.RadioData;
import com.elritia.br.data.UrlData;
import com.elritia.danke.R;
import com.elritia.fm.FMPlayerActivity;
import com.elritia.fm.FmApp;
import com.elritia.fm.entity.JMTable;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.entity.RadioInfo;
import com.elritia.fm.media.FMPlayer;
import com.elritia.fm.service.FmService;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.LocalUtil;
import com.elritia.fm.util.Tools;

import java.util.List;

public class LoadProgramInfo {

	static final String TAG = "LoadFmInfo";
	public static boolean isHistory = false;
	RadioInfo info;
	/**
	 * The station data and its URL list come from the caller; after 500 ms they go to
	 * initFirstData(radioData, urlData), and the name field stays null.
	 */
	public LoadProgramInfo(Context activity, String id ,RadioData radioData , List<UrlData> list){
		super();
		Tools.setEventU(activity, "play", radioData != null ? radioData.getN() : null);
		FmApp.isPersonal = false;
		this.activity = activity;
		this.id = id;
		this.radioData = radioData;
		this.urlData = list;
		loadAnim(500, true);
	}

	/**
	 * Takes the same inputs as the first constructor but flies the name label first, so the
	 * context must be an Activity with a mini player in its layout.
	 */
	public LoadProgramInfo(Context activity, String id ,RadioData radioData , List<UrlData> list,String name){
		super();
		Tools.setEventU(activity, "play", name);
		FmApp.isPersonal = false;
		this.activity = activity;
		this.id = id;
		this.radioData = radioData;
		this.urlData = list;
		setAnim((Activity)activity , name);
	}


	 int startx;
	Intent intent;
	private boolean isBigplayer = false;
	/**
	 * Only an id is given, so the data is later read locally by initData; with a null id no timer
	 * or animation starts and nothing is played.
	 */
	public LoadProgramInfo(Context activity,String id, String name,boolean isBigplayer,boolean isAnim) {
		super();
		Tools.setEventU(activity, "play", name);
		FmApp.isPersonal = false;
		this.activity = activity;
		this.id = id;
		this.name = name;
		this.isBigplayer = isBigplayer;
		if(this.id != null){
			if(isAnim){
				setAnim((Activity) activity,name);
			}else {
				loadAnim(500, false);
			}
		}
	}

	private boolean isShow = true;

	private PersonalFMData personalFMData;

	private String personal_name;
	private String personal_url;
	/**
	 * A personal station plays a single URL and has no id, so no schedule is fetched; isShow false
	 * silences the toasts and skips the no-network stop.
	 */
	public LoadProgramInfo(Context activity, String name,String url,boolean isShow) {
		super();
		Tools.setEventU(activity, "play", name);
		FmApp.isPersonal = true;
		this.personal_name = name;
		this.activity = activity;
		this.personal_url = url;
		this.isShow = isShow;
		this.id = null;
		this.isBigplayer = false;
		loadAnim(500, true,true);
	}

	/**
	 * The animator moves nothing visible; only its end callback after dur milliseconds matters,
	 * and for this overload isFirst selects the personal name/URL initializer.
	 */
	private void loadAnim(long dur ,final boolean isFirst,final boolean isPersonal){
		if(valueAnimator != null){
			valueAnimator.cancel();
		}
		valueAnimator = ValueAnimator.ofFloat(0,1);
		valueAnimator.setDuration(dur);
		valueAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				if(!isFirst){
					initData();
				}else{
					initFirstData(personal_name,personal_url);
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		valueAnimator.start();
	}

	ValueAnimator valueAnimator ;
	/**
	 * Same timer as above, but isFirst selects initFirstData(radioData, urlData), and false
	 * selects the id-based initData.
	 */
	private void loadAnim(long dur ,final boolean isFirst){
		if(valueAnimator != null){
			valueAnimator.cancel();
		}
		valueAnimator = ValueAnimator.ofFloat(0,1);
		valueAnimator.setDuration(dur);
		valueAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				if(!isFirst){
					initData();
				}else{
					initFirstData(radioData,urlData);
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		valueAnimator.start();
	}

	/**
	 * Does nothing unless both name and url are non-null; the null id set on jmTable is what later
	 * callers use to tell a personal station apart.
	 */
	private void initFirstData(String name,String url){
		if(name != null && url != null){
			if(FmApp.jmTable == null){
				FmApp.jmTable = new JMTable();
			}
			FmApp.jmTable.setName(name);
			FmApp.jmTable.setId(null);
			FmApp.jmTable.setImg(url);
			if(!FmService.isRun){
				activity.startService(new Intent(activity, FmService.class));
			}
			FmApp.currentUrl = url;
			// Clearing currentUrlDatas and currentUrlInfo leaves the single currentUrl as the only
			// source, with no list to fall back through.
			FmApp.currentUrlIndex =0;
			FmApp.currentUrlInfo = null;
			FmApp.currentUrlDatas = null;
			if((FmApp.currentUrl != null) && (!FmApp.currentUrl.equals(""))){
				// Playback is refused only when the network is down and isShow is true; with
				// isShow false it still tries to start the stream.
				if(!Tools.isNetworkAvailable(activity) && isShow){
					// 发送暂停广播
					intent = new Intent("com.elritia.fm.stop");
					activity.sendBroadcast(intent);
					Toast.makeText(activity, activity.getResources()
							.getString(R.string.no_available_network),
							Toast.LENGTH_SHORT).show();
				}else{
					// 发送请求播放广播
					intent = new Intent("com.elritia.fm.start");
					intent.putExtra("bigplayer", false);
					activity.sendBroadcast(intent);
					FmApp.currentUrlIndex =0;
					FMPlayer.startPlay(FmApp.currentUrl);
				}
			}else {
				// An empty URL stops the player, passes null to startPlay and broadcasts stop, so
				// listeners see the player stopped.
				FMPlayer.stopPlay();
				FMPlayer.startPlay(null);
				intent = new Intent("com.elritia.fm.stop");
				activity.sendBroadcast(intent);
				if(isShow){
					Toast.makeText(activity,
							activity.getResources().getString(R.string.no_play_url),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Requires both the station and its URL list; the station is saved to history before any
	 * network or URL check.
	 */
	private void initFirstData(RadioData radioData,List<UrlData> urlData){
		if((radioData != null) && (urlData != null)){
			info = new RadioInfo();
			info.setRadioData(radioData);
			info.setList(urlData);
			BaseData.cacheInfo.saveHistory(info);
			if(FmApp.jmTable == null){
				FmApp.jmTable = new JMTable();
			}
			FmApp.jmTable.setId(radioData.getI()+"");
			FmApp.jmTable.setName(radioData.getN());
			FmApp.jmTable.setImg(radioData.getM());
			if(!FmService.isRun){
				activity.startService(new Intent(activity, FmService.class));
			}
			FmApp.currentUrlIndex =0;
			FmApp.currentUrlInfo = null;
			FmApp.currentUrlDatas = urlData;
			// The first URL, index 0, is played and kept as currentUrlInfo; for example, with
			// three URLs, entry 0's getN() is passed to startPlay.
			if(FmApp.currentUrlDatas.size() >= 1){
				if(!Tools.isNetworkAvailable(activity) && isShow){
					// 发送暂停广播
					intent = new Intent("com.elritia.fm.stop");
					activity.sendBroadcast(intent);
					Toast.makeText(activity, activity.getResources()
							.getString(R.string.no_available_network),
							Toast.LENGTH_SHORT).show();
					// Returning here skips LoadAsyn, so no schedule is fetched while offline.
					return;
				}else{
					// 发送请求播放广播
					intent = new Intent("com.elritia.fm.start");
					intent.putExtra("id", id);
					intent.putExtra("playanim", true);
					intent.putExtra("bigplayer", isBigplayer);
					activity.sendBroadcast(intent);
					FmApp.currentUrlIndex =0;
					FmApp.currentUrlInfo = FmApp.currentUrlDatas.get(FmApp.currentUrlIndex);
					FMPlayer.startPlay(FmApp.currentUrlDatas.get(
							FmApp.currentUrlIndex).getN());
				}
			}else {
				FMPlayer.stopPlay();
				FMPlayer.startPlay(null);
				intent = new Intent("com.elritia.fm.stop");
				activity.sendBroadcast(intent);
				if(isShow){
					Toast.makeText(activity,
							activity.getResources().getString(R.string.no_play_url),
							Toast.LENGTH_SHORT).show();
				}
			}
			// 加载节目信息
			new LoadAsyn().execute(id);
		}
	}

	/**
	 * Reads the station and its URL list from local storage by id; jmTable is updated only if the
	 * station is found, but the service is started either way.
	 */
	private void initData(){
		if(id != null){
			RadioData data = LocalUtil.getRadio(id);
			if(data != null){
				if(FmApp.jmTable == null){
					FmApp.jmTable = new JMTable();
				}
				FmApp.jmTable.setId(data.getI()+"");
				FmApp.jmTable.setName(data.getN());
				FmApp.jmTable.setImg(data.getM());
			}
			if(!FmService.isRun){
				activity.startService(new Intent(activity, FmService.class));
			}
			FmApp.currentUrlIndex =0;
			FmApp.currentUrlInfo = null;
			// The looked-up list becomes the shared current list before the null checks below.
			FmApp.currentUrlDatas = LocalUtil.getUrlDatas(id);
			// Everything after this, playback and the schedule fetch included, sits inside this
			// check, so if either lookup returns null nothing is played, stopped or fetched.
			if((data != null) && (FmApp.currentUrlDatas != null)){
				new Thread(new Runnable() {
					@Override
					public void run() {
				info = new RadioInfo();
				// History is saved off the UI thread; the station's id is overwritten with the
				// parsed id, and an id that does not parse leaves it unchanged.
				info.setRadioData(data);
				try{
					data.setI(Long.parseLong(id));
				}catch (Exception e) {
				}
				info.setList(FmApp.currentUrlDatas);
				BaseData.cacheInfo.saveHistory(info);
			}
		}).start();
				if((FmApp.currentUrlDatas != null) && (FmApp.currentUrlDatas.size() >= 1)){
					if(!Tools.isNetworkAvailable(activity) && isShow){
						// 发送暂停广播
						intent = new Intent("com.elritia.fm.stop");
						activity.sendBroadcast(intent);
						Toast.makeText(activity, activity.getResources()
								.getString(R.string.no_available_network),
								Toast.LENGTH_SHORT).show();
						return;
					}else{
						// 发送请求播放广播
						intent = new Intent("com.elritia.fm.start");
						intent.putExtra("id", id);
						intent.putExtra("playanim", true);
						intent.putExtra("bigplayer", isBigplayer);
						activity.sendBroadcast(intent);
						FmApp.currentUrlIndex =0;
						FmApp.currentUrlInfo = FmApp.currentUrlDatas.get(FmApp.currentUrlIndex);
						FMPlayer.startPlay(FmApp.currentUrlDatas.get(
								FmApp.currentUrlIndex).getN());
					}
				}else {
					// Reached only for an empty URL list; unlike the other initializers, this path
					// does not pass null to startPlay.
					FMPlayer.stopPlay();
					intent = new Intent("com.elritia.fm.stop");
					activity.sendBroadcast(intent);
					if(isShow){
						Toast.makeText(activity,
								activity.getResources().getString(R.string.no_play_url),
								Toast.LENGTH_SHORT).show();
					}
				}
				// 加载节目信息
				new LoadAsyn().execute(id);
		}
	}
	}

	/**
	 * Finds the program whose id equals jmTable's current program id and falls back to index 0
	 * when none matches; for example, ids [a, b, c] with current id "b" give index 1, and "z"
	 * gives 0. The current program is null only when the list is null or empty.
	 */
	private void setCurrentFmData() {
		if(FmApp.jmTable != null){
			String currentID = FmApp.jmTable.getJmId();
			int currentPosition =0;
			List<JMTable.JMInfo> jmList = FmApp.jmTable.getInfos();
			if(jmList != null){
				for(int i=0; i<jmList.size(); i++){
					String id = jmList.get(i).getId();
					if(id.equals(currentID)){
						currentPosition = i;
						break;
					}
				}
			}
			if((jmList != null) && (jmList.size() > currentPosition)){
				FmApp.jmTable.setCurrentJmInfo(jmList.get(currentPosition));
			}else {
				FmApp.jmTable.setCurrentJmInfo(null);
			}
		}
	}



	long dur;

	/**
	 * Stays null for a personal station, which is what keeps initData and LoadAsyn from running.
	 */
	private String id;
	String name;
	private RadioData radioData;
	private List<UrlData>  urlData;
	private Context activity;

	TextView musicIcon;

	private View miniPlayerView;

	/**
	 * The label and mini player views are looked up once and cached; startx serves both as the
	 * fixed x offset and as extra depth past the mini player's top.
	 */
	private void setAnim(final Activity activity, String name) {
		if(animation != null){
			animation.cancel();
		}
		if(musicIcon == null){
			musicIcon = (TextView) activity.findViewById(R.id.play_flag_icon);
			miniPlayerView = activity.findViewById(R.id.mini_player);
			miniPlayerView.setVisibility(View.VISIBLE);
			startx = (int) activity.getResources().getDimension(R.dimen.dimen_20);
		}
		if(musicIcon.getVisibility() == View.GONE){
			musicIcon.setVisibility(View.VISIBLE);
		}
		musicIcon.setText(name == null ? "":name);
		animation = new TranslateAnimation(startx,startx,FmApp.startY,miniPlayerView.getY()+startx);
		// Duration scales with travel distance over screen height; for example, startY 200 and a
		// target of 980 + 20 = 1000 on a 1600-pixel screen give 800 / 1600 × 1000 = 500 ms, and a
		// non-positive distance falls back to 1000 ms.
		dur = (long) ((1f* (miniPlayerView.getY()+startx-FmApp.startY)) / (Tools.getScreenInfo(activity).getHeight())*1000);
		animation.setDuration(dur > 0 ? dur:1000);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			// The initializer is chosen when the animation ends: the global personal flag first,
			// then whether station data was passed in, else the lookup by id.
			@Override
			public void onAnimationEnd(Animation animation) {
				if(musicIcon.getVisibility() == View.VISIBLE){
					musicIcon.setVisibility(View.GONE);
				}
				if(FmApp.isPersonal){
					initFirstData(personal_name, personal_url);
				}else if(radioData != null){
					// The station came with its data and URLs, as with the first constructor.
					initFirstData(radioData, urlData);
				}else {
					initData();
				}
			}
		});
		musicIcon.startAnimation(animation);
	}

	TranslateAnimation animation ;
	ProgressDialog dialog;


	class LoadAsyn extends AsyncTask<String, Void, Integer>{

		HttpCon con;
		String jm;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
		// The request carries the station id and an MD5 of the id joined to a fixed string.
		String re = new HttpCon().getHttpPostReponse("http://api.example/br.do?m=getJm",
				new Parmas("rId", params[0]),
				new Parmas("v", Tools.MD5(params[0]+"SIGN_SALT_PLACEHOLDER")));
		int flag = Parser.getResultNoTip(activity, re);
		// Read here: by onPostExecute another thread's reply may have replaced it.
		jm = Parser.getRe();
		return flag;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only a flag of 0 with a table that parses replaces FmApp.jmTable, sends the
			// big-player broadcast and marks the current program.
			if(result == 0){
				JMTable info = Parser.getJmTable(jm);
				if(info != null){
					FmApp.jmTable = info;
					Intent i = new Intent("com.elritia.fm.bigplayer");
					i.putExtra("info", info);
					activity.sendBroadcast(i);

					setCurrentFmData();

					if(FmApp.jmTable != null && (!isShow)){
						Tools.setEventU(activity, "look_channel", FmApp.jmTable.getName());
						Intent it = new Intent();
						it.putExtra("fminfo", FmApp.jmTable);
						it.setClass(activity, FMPlayerActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(it);
					}
				}
			}
			// These two update broadcasts go out on every result, failure included, carrying
			// whatever jmTable currently holds.
			Intent intent = new Intent("com.elritia.fm.update.nm");
			intent.putExtra("jm", FmApp.jmTable);
			activity.sendBroadcast(intent);
			activity.sendBroadcast(new Intent("com.elritia.fm.update.jm"));
		}

	}

}

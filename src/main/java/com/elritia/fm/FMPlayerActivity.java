/*
 * Shows the full-screen player for one radio station, taking its program table from FmApp or
 * downloading it by id, then showing the current program, its hosts, the favourite state and a
 * progress ring. Playback is driven only through broadcasts: buttons send start or stop actions,
 * and the receiver registered in onCreate moves the play button between idle, loading and playing
 * while mirroring the shared MiniPlayer.playState. A main-thread Handler takes message 0 (advance
 * progress), 1 (playback became active) and 2 (load cover, start disc animation) from two Timers,
 * initViews and the receiver. Related stations fetched in the background feed the previous and
 * next buttons, and the menu and recommend buttons push or pop one overlay fragment tracked in
 * listFragment. initViews must run before any method that touches views, since it creates the
 * Handler and sets isRun.
 */
package com.elritia.fm;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.elritia.br.data.ListViewItemData;
import com.elritia.br.data.RadioData;
import com.elritia.br.data.UrlData;
import com.elritia.danke.R;
import com.elritia.fm.anim.FmPlayerAnim;
import com.elritia.fm.cache.AsynImageLoad;
import com.elritia.fm.entity.IndexData;
import com.elritia.fm.entity.JMTable;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.entity.RadioInfo;
import com.elritia.fm.fragment.ProgramListFragment;
import com.elritia.fm.fragment.RecommendFragment;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.net.Parser;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.LocalUtil;
import com.elritia.fm.util.MiniPlayer;
import com.elritia.fm.util.Tools;
import com.elritia.fm.view.OutDotView;
import com.elritia.fm.view.RoundProgressBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@NBSInstrumented
public class FMPlayerActivity extends FragmentActivity implements Handler.Callback,View.OnTouchListener{	
	static final String TAG = "FMPlayerActivity";
	/**
	 * Container for the OutDotView, which is added only once the container's laid-out size is
	 * known.
	 */
	private RelativeLayout dotView;
	private RoundProgressBar progressBar;
	private ImageView loadingImage,cdImage;
	private ImageButton menuButton,recommendButton,playButton, preButton, nextButton;
	private ImageButton favButton;
	private TextView title, conTitle, conHost;
	private Context context;
	private Handler handler;
	private FmPlayerAnim anim;
	private View cdImageView,backView;
	/**
	 * Read from the "auto" intent extra; when true, onCreate starts playback at once instead of
	 * only showing the table and loading related stations.
	 */
	private boolean auto = false;
	private boolean hasInit = false;
	private String id;
	private JMTable fmInfo;
	private AsynImageLoad asynImageLoad;
	/**
	 * width and height are refreshed by the global layout listener; currentPosition indexes the
	 * related-station list and starts at -1, so the first next press lands on 0.
	 */
	private int width = 0, height = 0,currentPosition = -1;
	private Bitmap cdBitmap = null;
    private OutDotView outDotView;
    /**
     * Related stations, assigned from LoadMoreAsyn's background thread; while it is null, previous
     * and next presses do nothing.
     */
    List<IndexData> list;
    /**
     * max is the current program's duration in seconds; hasPassed is milliseconds since the
     * program started, raised by 100 on every barClock tick.
     */
    int max = 0, hasPassed = 0;
    String startTime = null;
    JMTable.JMInfo currentJM = null;
    ProgressDialog dialog;
    /**
     * clock polls playState every 100 ms until playback is active; barClock advances the progress
     * ring every 100 ms.
     */
    private Timer clock,barClock;
    
    /**
     * Set by initViews and cleared in onDestroy; both the receiver and barClock check it before
     * doing anything.
     */
    boolean isRun = false;
    int i = 0;
    private List<Fragment> listFragment = new ArrayList<Fragment>();
	/**
	 * Marks that the overlay currently shown is the recommend fragment, which decides the exit
	 * animation and whether recommend pushes or pops.
	 */
	boolean hasRelateFragment = false;
	IntentFilter intentFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the pop in onDestroy, so FmApp.activities holds the open activities in stack
		// order.
		FmApp.activities.push(this);
		setContentView(R.layout.ac_fm_player);
		context = this;
		asynImageLoad = new AsynImageLoad(context);
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.elritia.fm.error");
		intentFilter.addAction("com.elritia.fm.stop");
		intentFilter.addAction("com.elritia.fm.start");
		intentFilter.addAction("com.elritia.fm.next");
		intentFilter.addAction("com.elritia.fm.bigplayer");
		intentFilter.addAction("com.elritia.fm.update.jm");
		// Registered before any view exists; the receiver ignores broadcasts until initViews sets
		// isRun.
		registerReceiver(fmLoadBroadcastReceiver, intentFilter);
		backView = findViewById(R.id.ac_back_view);
		backView.setOnTouchListener(this);
		auto = getIntent().getBooleanExtra("auto", false);
		id = getIntent().getStringExtra("id");
		fmInfo = FmApp.jmTable;
		// Four cases: auto without a cached table downloads it and starts in
		// LoadAsyn.onPostExecute; auto with a table plays at once; manual with a table shows it
		// and loads related stations; manual without one leaves the views uninitialized.
		if(auto)
		{
			if(fmInfo == null)
			{
				new LoadAsyn().execute(id);
			}else{
				initViews();
				startPlay();
			}
		}else{
			if(fmInfo != null)
			{
				initViews();
				new LoadMoreAsyn().execute();
			}
			
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rereads FmApp.jmTable every time the activity returns, so the screen follows whatever
		// station the shared table holds.
		refresh();
		MobclickAgent.onResume(this);
	}

	/**
	 * 刷新数据
	 */
	private void refresh() {
		fmInfo = FmApp.jmTable;
		setPlayerData();
		if(fmInfo != null)
		{
			// Needs initViews to have run whenever FmApp.jmTable is non-null, because favButton is
			// only assigned there.
			boolean isFav = BaseData.cacheInfo.isFav(fmInfo.getId());
			favButton.setImageResource(isFav ? R.drawable.btn_remove_favorites : R.drawable.btn_add_favorites);
			setPlayerButtonState();
		}
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	private void initViews() {
		isRun = true;
		// Created on the main thread, so messages sent from the Timer threads are handled where
		// views may be touched.
		handler = new Handler(this);
		((ImageView)findViewById(R.id.title_icon)).setImageResource(R.drawable.s_fm_default_img);
		loadingImage = (ImageView) findViewById(R.id.loading_bar);
		title = (TextView) findViewById(R.id.title_name);
		favButton = (ImageButton) findViewById(R.id.acf_fav);
		conTitle = (TextView) findViewById(R.id.acf_con_title);
		conHost = (TextView) findViewById(R.id.acf_con_host);
		favButton.setOnClickListener(clickListener);
		dotView = (RelativeLayout) findViewById(R.id.acf_out_dot);
		progressBar = (RoundProgressBar) findViewById(R.id.acf_prograss_bar);
		// Temporary maximum; setPlayerData replaces it with the program duration in milliseconds.
		progressBar.setMax(1000);
		cdImageView = findViewById(R.id.acf_cd_view);
		cdImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// The listener fires on every layout pass and is never removed, so width and height stay
		// current while the null check adds the OutDotView once, centred at half the size (a
		// 600x400 rect gives 300,200).
		dotView.getViewTreeObserver().addOnGlobalLayoutListener(

				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						Rect viewRect = new Rect();

						dotView.getGlobalVisibleRect(viewRect);

						width = viewRect.right - viewRect.left;

						height = viewRect.bottom - viewRect.top;
						if (width > 0 && height > 0) {
							if (outDotView == null) {
								
								outDotView = new OutDotView(
										FMPlayerActivity.this,width/2 ,height/2);
								
								RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
								dotView.addView(outDotView, p);
							}
						}
					}
				});
		cdImage = (ImageView) findViewById(R.id.acf_cd_img);
		menuButton = (ImageButton) findViewById(R.id.title_menu);
		menuButton.setOnClickListener(clickListener);
		recommendButton = (ImageButton) findViewById(R.id.acf_recommend);
		recommendButton.setOnClickListener(clickListener);
		playButton = (ImageButton) findViewById(R.id.acf_play_btn);
		playButton.setOnClickListener(clickListener);
		preButton = (ImageButton) findViewById(R.id.pre_btn);
		// Previous and next stay unclickable until LoadMoreAsyn finds at least one related
		// station.
		preButton.setClickable(false);
		preButton.setOnClickListener(clickListener);
		nextButton = (ImageButton) findViewById(R.id.next_btn);
		nextButton.setClickable(false);
		nextButton.setOnClickListener(clickListener);
		// A zero delay still posts the message, so cover loading and the disc animation run after
		// the current callback returns.
		handler.sendEmptyMessageDelayed(2, 0);
	}

	/**
	 * Enters the loading state: button disabled and translucent, playState 1, and clock polls
	 * until playback reports state 2, when message 1 restores the button.
	 */
	private void startPlay() {
		playButton.setEnabled(false);
		if (anim != null) {
			anim.setLoadAnim(this,loadingImage);
		}
		playButton.setImageResource(R.drawable.btn_pause);
		playButton.setAlpha(0.5f);
		MiniPlayer.playState = 1;
		initClock();
	}
	
	private void stopPlay()
	{
		if (anim != null) {
			anim.stopLoadAnim(loadingImage);
		}
		playButton.setImageResource(R.drawable.btn_play);
		playButton.setAlpha(1.0f);
		playButton.setEnabled(true);
		MiniPlayer.playState = 0;
		stopTimer();
	}

	/**
	 * Maps playState 0 to idle, 1 to loading (restarting the polling clock) and 2 to playing; any
	 * other value leaves the button untouched.
	 */
	public void setPlayerButtonState() {
		if (MiniPlayer.playState == 0) {
			playButton.setImageResource(R.drawable.btn_play);
			playButton.setAlpha(1.0f);
			playButton.setEnabled(true);
		} else if (MiniPlayer.playState == 1) {
			if (anim != null) {
				anim.setLoadAnim(this,loadingImage);
			}
			playButton.setImageResource(R.drawable.btn_pause);
			playButton.setAlpha(0.5f);
			playButton.setEnabled(false);
			initClock();
		} else if (MiniPlayer.playState == 2) {
			playButton.setImageResource(R.drawable.btn_pause);
			playButton.setAlpha(1.0f);
			playButton.setEnabled(true);
		}
	}

	/**
	 * Finds the index of fmInfo's current program id; when no entry matches it falls back to index
	 * 0, so with ids a, b, c the id "b" gives 1 and "z" gives 0, and an empty list gives no
	 * current program.
	 */
	private void setCurrentFmData() {
		if (fmInfo != null) {
			String currentID = fmInfo.getJmId();
			int currentPosition = 0;
			List<JMTable.JMInfo> jmList = fmInfo.getInfos();
			if (jmList != null) {
				for (int i = 0; i < jmList.size(); i++) {
					String id = jmList.get(i).getId();
					if (id.equals(currentID)) {
						currentPosition = i;
						break;
					}
				}
			}
			if (jmList != null && jmList.size() > currentPosition) {
				fmInfo.setCurrentJmInfo(jmList.get(currentPosition));
			}else{
				fmInfo.setCurrentJmInfo(null);
			}
		}

	}

	private void setPlayerData() {
		if (fmInfo != null) {
			setCurrentFmData();
			currentJM = fmInfo.getCurrentJmInfo();
			boolean isFav = BaseData.cacheInfo.isFav(fmInfo.getId());
			favButton.setImageResource(isFav ? R.drawable.btn_remove_favorites : R.drawable.btn_add_favorites);
			// The title comes from the shared FmApp.jmTable, not from fmInfo, so after a bigplayer
			// broadcast the two can differ.
			title.setText(FmApp.jmTable != null ? FmApp.jmTable.getName() : getResources().getString(R.string.program_name));
			conTitle.setText(currentJM == null ? getResources().getString(R.string.current_play_program) : currentJM.getName()+"  ");
			conHost.setText(getResources().getString(R.string.host_name));
			if(currentJM != null)
			{
				List<JMTable.Actor> list = currentJM.getList();
				String name = "";
				if(list != null)
				{
					for(int i = 0; i < list.size(); i++)
					{
						// Host names are joined with a trailing space after each one.
						name += list.get(i).getName()+" ";
					}
				}
				conHost.setText(name);
				try {
					// A non-numeric duration gives max 0, so the ring's maximum becomes 1.
					max = Integer.parseInt(currentJM.getDuration());
				} catch (Exception e) {
					max = 0;
				}
				// When currentJM is null, max and startTime keep their values from the previous
				// call.
				startTime = currentJM.getStartTime();
			}
			if(startTime != null)
			{
				// 计算节目开始至今已播放的毫秒数
				Calendar calendar = Calendar.getInstance();
				// startTime is read as "HH:mm" on today's date, with seconds taken from now: at
				// 14:30:20 a start of "14:00" gives 1,800,000 ms, while "23:00" read at 00:30
				// gives a negative value that handleMessage clamps to 0.
				int index = startTime.indexOf(":");
				if(index >= 0)
				{
					String hour = startTime.substring(0, index);
					String minu = startTime.substring(index + 1,startTime.length());
					try {
						calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
						calendar.set(Calendar.MINUTE, Integer.parseInt(minu));
						long start = calendar.getTimeInMillis();
						hasPassed = (int) (System.currentTimeMillis() - start);
					} catch (Exception e) {
					}
				}
			}
			// Seconds are scaled to milliseconds to match hasPassed, and the +1 keeps the maximum
			// above zero: a duration of 3600 gives 3600001.
			progressBar.setMax(max * 1000 + 1);
			// Restarting barClock cancels the previous timer, so only one ticks at a time.
			initbarClock();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(fmLoadBroadcastReceiver != null)
			unregisterReceiver(fmLoadBroadcastReceiver);
		if(!FmApp.activities.isEmpty())
			FmApp.activities.pop();
		// Clearing isRun makes barClock cancel itself on its next tick and mutes the receiver;
		// stopTimer only stops the polling clock.
		isRun = false;
		stopTimer();
		if(anim != null)
		{
			anim.cancelTime();
			anim = null;
		}
		System.gc();
		super.onDestroy();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == nextButton) {
				if (list != null) {
					// Wraps around the related list: with three stations, next goes 0, 1, 2, 0,
					// and a first previous press from -1 lands on the last entry.
					currentPosition++;
					if (currentPosition == list.size())
						currentPosition = 0;
					// Constructed only for its side effects; the object is not kept.
					new LoadProgramInfo(context, list.get(currentPosition).getId(),
							list.get(currentPosition).getName(), false, false);
				}
			} else if (v == preButton) {
				if (list != null) {
					currentPosition--;
					if (currentPosition < 0)
						currentPosition = list.size() - 1;
					new LoadProgramInfo(context, list.get(currentPosition).getId(),
							list.get(currentPosition).getName(), false, false);
				}
			} else if (v == playButton) {
				// State 0 starts unless the network is down, in which case a stop broadcast resets
				// every listener, this receiver included. State 1 does nothing here, since
				// startPlay has disabled the button.
				if (MiniPlayer.playState == 0) {
					if(!Tools.isNetworkAvailable(context)){
						Intent intent = new Intent("com.elritia.fm.stop");
						context.sendBroadcast(intent);
						Toast.makeText(context, context.getResources().getString(R.string.no_available_network), Toast.LENGTH_SHORT).show();
					} else{
						Tools.setEventU(context, "play", fmInfo.getName());
						Intent intent = new Intent("com.elritia.fm.start");
						// The start broadcast comes back to this activity's receiver, which calls
						// startPlay.
						sendBroadcast(intent);
						if (anim != null) {
							anim.setRouteAnim(context, cdImageView,dotView);
						}
					}
				} else if (MiniPlayer.playState == 2) {
					Intent intent = new Intent("com.elritia.fm.stop");
					sendBroadcast(intent);
				}
			}else if (v == recommendButton) {
				Tools.setNormalEvent(context, "recommamd", fmInfo.getName());
				if(fmInfo != null)
				{
					BaseData.cType = null;
					// Recommend toggles: a second press pops the overlay it pushed.
					if(hasRelateFragment)
					{
						removeFragmentFromStack();
					}else{
						// list may still be null here if related stations never loaded.
						addReleateFragmentToStack(list,fmInfo.getId());
					}
				}
			} else if (v == favButton) {
				if(fmInfo != null && fmInfo.getId() != null)
				{
					boolean isFav = BaseData.cacheInfo.isFav(fmInfo.getId());
					if(isFav)
					{
						BaseData.cacheInfo.cancelFav(fmInfo.getId());
						favButton.setImageResource(R.drawable.btn_add_favorites);
						Toast.makeText(context, context.getResources().getString(R.string.cancel_collect), Toast.LENGTH_SHORT).show();
					}else{
						Tools.setEventU(context, "collect", fmInfo.getName());
						RadioInfo radioInfo = new RadioInfo();
						RadioData radioData = new RadioData();
						try {
							// All three setters share one try, so a non-numeric id also leaves the
							// name and image unset.
							radioData.setI(Long.parseLong(fmInfo.getId()));
							radioData.setN(fmInfo.getName());
							radioData.setM(fmInfo.getImg());
						} catch (Exception e) {
						}
						final List<UrlData> list = LocalUtil.getUrlDatas(fmInfo.getId());
						radioInfo.setList(list);
						radioInfo.setRadioData(radioData);
						BaseData.cacheInfo.fav(radioInfo);
						favButton.setImageResource(R.drawable.btn_remove_favorites);
						// The favourite is already stored locally; this request runs on a plain
						// thread and its response is ignored.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
							    Parmas parmas = new Parmas("rId", fmInfo.getId());
								new HttpCon().getHttpPostReponse("http://api.example/br.do?m=collect", 
										parmas,
										new Parmas("v",Tools.MD5(fmInfo.getId()+"SIGN_SALT_PLACEHOLDER")));
								
							}
						}).start();
						Toast.makeText(context, context.getResources().getString(R.string.collect_suc), Toast.LENGTH_SHORT).show();
					}
					// Sent after both adding and removing, so other screens can refresh their
					// favourite state.
					Intent intent = new Intent("com.elritia.fm.fav");
					context.sendBroadcast(intent);
				}else{
					Toast.makeText(context, context.getResources().getString(R.string.no_fm_info), Toast.LENGTH_SHORT).show();
				}
			}else if(v == menuButton)
			{
				Tools.setNormalEvent(context, "look_program_list", fmInfo.getName());
				// Each add(0, ...) puts the later program first, so programs a, b, c are listed as
				// c, b, a.
				List<ListViewItemData> list = new ArrayList<ListViewItemData>();
				if(fmInfo != null)
				{
					// Menu toggles the program list; the menu button is hidden while the recommend
					// overlay is shown, so here the overlay can only be the program list.
					if(listFragment.size() > 0)
					{
						removeFragmentFromStack();
						if (listFragment != null) {
							listFragment.clear();
						}
					}else{
						List<JMTable.JMInfo> jmlist = fmInfo.getInfos();
						if(jmlist != null && jmlist.size() > 0)
						{
							for(int i = 0; i < jmlist.size(); i++)
								list.add(0, jmlist.get(i));
							addProgramFragmentToStack(list);
						}else{
							Toast.makeText(context, context.getResources().getString(R.string.not_find_fm_info), Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					Toast.makeText(context, context.getResources().getString(R.string.not_find_fm_info), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	};
	
	private BroadcastReceiver fmLoadBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// initViews sets isRun: until then there are no views to update.
			if(!isRun)
				return;
			String action = intent.getAction();
			// Error and stop both return to idle, and next and start both enter the loading state.
			if("com.elritia.fm.error".equals(action) || "com.elritia.fm.stop".equals(action)){
				stopPlay();
			}else if("com.elritia.fm.next".equals(action) || "com.elritia.fm.start".equals(action)){
				startPlay();
			}else if("com.elritia.fm.bigplayer".equals(action)){
				// The bigplayer action carries a serialized JMTable under "info"; it replaces
				// fmInfo but not FmApp.jmTable, and message 2 reloads the cover and animation.
				JMTable table = (JMTable) intent.getSerializableExtra("info");
				if(table != null)
				{
					fmInfo = table;
					setPlayerData();
					handler.sendEmptyMessage(2);
				}
			}
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 0) {
			// Sent by barClock; a negative hasPassed from a program that started before midnight
			// shows as empty.
			progressBar.setProgress(hasPassed > 0 ? hasPassed : 0);
		} else if (msg.what == 1) {
			// Sent once by the polling clock after playState becomes 2, switching the button from
			// loading to playing.
			if (anim != null) {
				anim.stopLoadAnim(loadingImage);
			}
			playButton.setEnabled(true);
			playButton.setImageResource(R.drawable.btn_pause);
			playButton.setAlpha(1.0f);
			MiniPlayer.playState = 2;
		}else if(msg.what == 2)
		{
			// The known default image is skipped, so cdImage keeps its layout image instead of
			// loading a remote copy.
			if(fmInfo != null && fmInfo.getImg() != null && !fmInfo.getImg().equals("http://img.example/bag_radio_img/default_radio.png"))
			{
				asynImageLoad.loadCircleImage(fmInfo.getImg(),cdImage);
			}
			if (anim == null) {
				anim = new FmPlayerAnim();
			}
			// The animation object is reused across messages, and the route animation is restarted
			// each time message 2 arrives.
			anim.setBird(this);
			if (anim != null) {
				anim.setRouteAnim(context, cdImageView, dotView);
			}
		}
		return false;
	}

	class LoadAsyn extends AsyncTask<String, Void, String>
	{
        HttpCon con;
		@Override
		protected void onPreExecute() {
			dialog  = new ProgressDialog(context);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(context.getResources().getString(R.string.data_loading));
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			Parmas parmas = new Parmas("rId", params[0]);
			// The request sends the station id as rId and a signature v, the MD5 of the id
			// followed by a fixed suffix; the same scheme is used by the other requests here.
			return new HttpCon().getHttpPostReponse("http://api.example/br.do?m=getJm", 
					parmas,
					new Parmas("v",Tools.MD5(params[0]+"SIGN_SALT_PLACEHOLDER")));
		}
		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed only while the activity is still alive and the dialog is
			// showing.
			if(!FMPlayerActivity.this.isFinishing() && dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}
			// getResult must run before getRe, which returns the body it parsed; state 0 means
			// success, and any other state leaves the screen empty.
			int state = Parser.getResult(context, result);
			if(state == 0)
			{
				JMTable table = Parser.getJmTable(Parser.getRe());
				if(table != null)
				{
					// The downloaded table is stored both locally and in FmApp so that refresh in
					// onResume finds it.
					fmInfo = table;
					FmApp.jmTable = table;
					initViews();
					startPlay();
				}
			}
			super.onPostExecute(result);
		}
	}
	
	class LoadMoreAsyn extends AsyncTask<Integer, Void, Boolean>
	{
        HttpCon con;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			// Runs on the background thread and reads fmInfo from there; the silent parser variant
			// shows no message on failure.
			Parmas parmas = new Parmas("rId", fmInfo.getId());
			String result = new HttpCon().getHttpPostReponse("http://api.example/br.do?m=relatedRadio", 
					parmas,
					new Parmas("v",Tools.MD5(fmInfo.getId()+"SIGN_SALT_PLACEHOLDER")));
			int state = Parser.getResultNoTip(context, result);
			if(state == 0)
			{
				list = Parser.getIndexDatas(Parser.getRe());
				if(list != null && list.size() > 0)
				{
					return true;
				}
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result)
			{
				// Only a non-empty related list enables previous and next; on failure they stay
				// unclickable.
				preButton.setClickable(true);
				nextButton.setClickable(true);
				preButton.setAlpha(1.0f);
				nextButton.setAlpha(1.0f);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 添加相关fragment
	 * @param list
	 * @param rId
	 */
	public void addReleateFragmentToStack(List<IndexData> list,String rId) {
		if(!hasRelateFragment)
		{
			// The menu is hidden while the recommend overlay is shown; removeFragmentFromStack
			// makes it visible again.
			menuButton.setVisibility(View.GONE);
			Fragment fragment = RecommendFragment.newInstance(list,rId);
			listFragment.add(fragment);
			// fragment入栈
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.grow_fade_in_center,0);
			ft.replace(R.id.acf_program_list, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commit();
			hasRelateFragment = true;
		}
	}
	
	/**
	 * 添加节目fragment
	 * @param list
	 */
	public void addProgramFragmentToStack(List<ListViewItemData> list) {
		
		// Only one program overlay at a time; the menu takes a pressed background while it is
		// shown.
		if(listFragment.size() == 0)
		{
			menuButton.setBackgroundResource(R.drawable.btn_tap);
			Fragment fragment = ProgramListFragment.newInstance(list,currentJM);
			listFragment.add(fragment);
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.fragment_slide_top_enter,0);
			ft.replace(R.id.acf_program_list, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commit();
		}
	
	}
	
	/**
	 * 移除最上层fragment
	 */
	public void removeFragmentFromStack() {
		// The menu is restored whichever overlay is removed.
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setBackgroundResource(R.drawable.btn_bg_selector);
		FragmentManager fm = null;
		if (listFragment.size() >= 1) {
				fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// The exit animation matches the overlay type, and the recommend flag is reset
				// here.
				if(hasRelateFragment)
				{
					hasRelateFragment = false;
					ft.setCustomAnimations(0,R.anim.fade_out_center);
				}else{
					ft.setCustomAnimations(0,R.anim.fragment_slide_top_exit);
				}
				// The fragment is removed explicitly, and the list entry is dropped with it to
				// keep listFragment in step with what is shown.
				ft.remove(listFragment.get(listFragment.size() - 1));
				listFragment.remove(listFragment.size() - 1);
				ft.commit();
		}
			
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes any overlay, and only with none shown does it finish with a slide-out.
		if (listFragment.size() > 0) {
			removeFragmentFromStack();
			if (listFragment != null) {
				listFragment.clear();
			}
		} else {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}
	
	
	private void initClock() {
		// Cancels any earlier poller so that repeated startPlay calls leave one timer, which fires
		// immediately and then every 100 ms.
		if(clock != null)
		{
			clock.cancel();
		}
		clock = new Timer();
		clock.schedule(new TimerTask() {
			
			@Override
			public void run() {
						
					// Runs on the Timer thread; it cancels itself before posting message 1, so the
					// switch to playing happens once.
					if(MiniPlayer.playState == 2)
					{
						if(clock != null)
						{
							clock.cancel();
						}
						handler.sendEmptyMessage(1);
					}
				
			}
		},0,100);
	}
	
	private void stopTimer() {
		if(clock != null)
		{
			clock.cancel();
		}
		
	}
	
	private void initbarClock() {
		if(barClock != null)
		{
			barClock.cancel();
		}
		barClock = new Timer();
		barClock.schedule(new TimerTask() {
			
			@Override
			public void run() {
						
					// hasPassed is raised on the Timer thread and read by handleMessage on the
					// main thread.
					if(isRun)
					{
						hasPassed += 100;
						handler.sendEmptyMessage(0);
					}else
					{
						stopbarClock();
					}
				
			}
		},0,100);
	}
	
	private void stopbarClock() {
		if(barClock != null)
		{
			barClock.cancel();
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Lifting a finger on the background view behaves like back: it closes an overlay or
		// finishes the activity.
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			if (listFragment.size() > 0) {
				removeFragmentFromStack();
				if (listFragment != null) {
					listFragment.clear();
				}
			} else {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports activity start and stop to the monitoring agent after the framework callbacks.
		NBSApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		NBSApplicationStateMonitor.getInstance().activityStopped();
	}

}

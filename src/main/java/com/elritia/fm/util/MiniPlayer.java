/*
 * Drives a compact player bar in the host activity and keeps its widgets in step with the shared
 * playback state held in FmApp and the static playState. Clicks, phone-state callbacks and
 * FMPlayer.PlayerStateListener callbacks start or stop the player. They then post messages to a
 * Handler, and handleMessage makes the widget changes. A 200 ms Timer poll watches playState while
 * connecting: it either posts PLAYING_MSG once playback starts or calls switchUrl to try the next
 * stream in FmApp.currentUrlDatas. Each state change is also sent out as a broadcast so other
 * components can follow along.
 */
package com.elritia.fm.util;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elritia.br.data.RadioData;
import com.elritia.br.data.UrlData;
import com.elritia.danke.R;
import com.elritia.fm.FMPlayerActivity;
import com.elritia.fm.FeedBackActivity;
import com.elritia.fm.FmApp;
import com.elritia.fm.cache.AsynImageLoad;
import com.elritia.fm.entity.JMTable;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.entity.RadioInfo;
import com.elritia.fm.media.AlarmMedia;
import com.elritia.fm.media.FMPlayer;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.receiver.PhoneStatReceiver;
import com.elritia.fm.service.FmService;
import com.elritia.fm.view.HistoryDialog;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * playState encodes the player bar state as 0 = stopped, 1 = connecting (play button disabled,
 * loading animation shown), and 2 = playing.
 */
public class MiniPlayer implements Handler.Callback, FMPlayer.PlayerStateListener{
	public View miniPlayerView ;
	private  boolean isRecom=false;
	private  ImageView loadingView;
	private Activity activity;
	Intent intent;
	private Timer clock;
	private AsynImageLoad asynImageLoad;
	 private TextView title;
     private TextView desc;
     private ImageView icon ;
     private View bigPlayerView;
     private ImageButton playButton;
     private ImageButton favButton;
     private ImageButton historyButton;
     
     private ImageView waveView;
     
     HistoryDialog historyDialog;
     AnimatorSet loadSet ;
     AnimationDrawable waveAnim;
     
    /**
     * Message codes for handleMessage; they must stay distinct from SET_START_PLAYER_UI (24)
     * declared further down.
     */
    private int LOADING_ANIM_MSG = 17;
    private int CANNOT_PLAY_MSG = 18;
    private int START_PLAY_MSG=20;
    private int STOP_PLAY_MSG=21;
    private int PLAYING_MSG = 22;
    
    private Handler handler;
     
     private Timer refreshTimer;
     private JMTable.JMInfo currentJm;
	final static String TAG = "MiniPlayer";
	/**
	 * Static, so every MiniPlayer instance and the timer threads read and write the same value.
	 * The timer tasks poll it to notice when prepare() has set it to 2.
	 */
	public static  int playState = 0 ;
	/**
	 * Milliseconds spent waiting in the current connection attempt, advanced by the initClock task
	 * and reset to 0 on each new attempt.
	 */
	static int connectTime=0;
	public static boolean hasError = false;
	boolean isPrepare=false;
	public MiniPlayer(Activity activity,boolean isRecom){
		asynImageLoad = new AsynImageLoad(activity);
		this.activity = activity ;
		this.isRecom=isRecom;
		// Handler(Callback) binds to the looper of the constructing thread, so messages sent from
		// Timer threads are handled there and may touch views.
		handler=new Handler(this);
		// Calls from the phone-state receiver are routed to the same posted stop and start UI
		// paths that the play button uses.
		PhoneStatReceiver.setListener(new PhoneStatReceiver.PhoneListener() {
			
			@Override
			public void stop() {
				setStopPlayerUI();
			}
			
			@Override
			public void start() {
				setStartPlayerUI();
			}
		});
		// The layout must already contain the mini player views, since initPlayer looks them up
		// with findViewById on the activity.
		initPlayer();
	}
	
	/**
	 * Only posts a message, so it is safe to call from any thread; the animation itself starts in
	 * setLoadingAnim.
	 */
	public void setLoadAnim(){
		Message msg = new Message();
		msg.what = LOADING_ANIM_MSG;
		handler.sendMessage(msg);
	}
	
	public void stopLoadAnim(){
		if(loadingView.getVisibility()==View.VISIBLE){
			loadingView.setVisibility(View.GONE);
		}
		// loadSet stays null until setLoadingAnim has run once, hence the null check.
		if(loadSet!=null&&loadSet.isStarted()){
			loadSet.cancel();
		}
	}
	
	private  void initPlayer(){
		miniPlayerView = activity.findViewById(R.id.mini_player);
		loadingView=(ImageView) activity.findViewById(R.id.min_loading_bar);
		// The bar is shown only while FmService reports it is running, otherwise it is INVISIBLE.
		// setCurrentFmData below can still force it VISIBLE when a channel is set.
		miniPlayerView.setVisibility(FmService.isRun?View.VISIBLE:View.INVISIBLE);
		icon = (ImageView) activity.findViewById(R.id.mini_player_icon_view);
		icon.setImageResource(R.drawable.s_fm_default_img);
    	loadIcon();
    	 
    	title = (TextView) activity.findViewById(R.id.mini_player_title);
    	desc = (TextView) activity.findViewById(R.id.mini_player_desc);
    	bigPlayerView = activity.findViewById(R.id.mini_player_bigview);
    	
    	playButton = (ImageButton) activity.findViewById(R.id.min_player_play);
    	favButton = (ImageButton) activity.findViewById(R.id.min_player_fav);
    	historyButton = (ImageButton) activity.findViewById(R.id.min_player_history);
    	
    	waveView = (ImageView) activity.findViewById(R.id.mini_player_wave);
		// The wave image's background must be an AnimationDrawable, otherwise this cast throws.
		waveAnim = (AnimationDrawable)waveView.getBackground();
		
		bigPlayerView.setOnClickListener(playerTouncherListener);
		playButton.setOnClickListener(playerTouncherListener);
		favButton.setOnClickListener(playerTouncherListener);
		historyButton.setOnClickListener(playerTouncherListener);
		setCurrentFmData();
		
		// Registers this instance as the FMPlayer listener, so prepare, reConnect and error arrive
		// here.
		FMPlayer.setPlayerStateListener(this);
		setPlayerButtonState();
	}
	
	public void unFav(){
		if(favButton!=null)
			favButton.setImageResource(R.drawable.btn_add_favorites);
	}
	
	
	 /**
	  * One listener serves all four widgets and tells them apart by reference comparison against
	  * the stored views.
	  */
	 View.OnClickListener playerTouncherListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v==bigPlayerView){
					if(FmApp.isPersonal){
						Toast.makeText(activity, activity.getResources().getString(R.string.can_not_into_bigplayer), Toast.LENGTH_SHORT).show();
					}else{
            			if(FmApp.jmTable!=null){
            				// When isRecom is true, finishing the activity returns to the screen
            				// below it instead of opening a new FMPlayerActivity.
            				if(!isRecom){
            					Tools.setEventU(activity, "look_channel", FmApp.jmTable.getName());
            					intent = new Intent();
            					intent.putExtra("fminfo", FmApp.jmTable);
                				intent.setClass(activity, FMPlayerActivity.class);
                				activity.startActivity(intent);
                				activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            				}else{
            					activity.finish();
                				activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            				}
            			}else{
            				Toast.makeText(activity ,activity.getResources().getString(R.string.no_play_url) , Toast.LENGTH_SHORT).show();
            			}
					}
				}else if(v==playButton){
					
					// Only states 0 and 2 react. In state 1 the button is also disabled by
					// startPlayUI and setPlayerButtonState.
					if(playState==0){
						Tools.setEventU(activity, "play", FmApp.jmTable!=null?FmApp.jmTable.getName():null);
						if(!Tools.isNetworkAvailable(activity)){
							Toast.makeText(activity, activity.getResources().getString(R.string.no_available_network), Toast.LENGTH_SHORT).show();
							return ;
						}
						// The UI is switched to connecting right after startPlay; the connection
						// result then comes back through prepare or error.
						if(FmApp.currentUrl!=null){
							FMPlayer.startPlay(FmApp.currentUrl);
							setStartPlayerUI();
						}else{
							Toast.makeText(activity, activity.getResources().getString(R.string.no_play_url), Toast.LENGTH_SHORT).show();	
						}
						
					}else if(playState==2){
						FMPlayer.stopPlay();
						setStopPlayerUI();
					}
				}else if(v==favButton){
					// In personal mode the favourite button does nothing at all.
					if(!FmApp.isPersonal){
						if(FmApp.jmTable!=null){
							boolean isFav = BaseData.cacheInfo.isFav(FmApp.jmTable.getId());
							if(isFav){
								BaseData.cacheInfo.cancelFav(FmApp.jmTable.getId());
								favButton.setImageResource(R.drawable.btn_add_favorites);
								Toast.makeText(activity, activity.getResources().getString(R.string.cancel_collect), Toast.LENGTH_SHORT).show();
							}else{
								Tools.setEventU(activity, "collect", FmApp.jmTable.getName());
								RadioInfo info = new RadioInfo();
								RadioData data = new RadioData();
								// If the id is not numeric, parseLong throws and the name and
								// image setters are skipped, but the favourite is still saved with
								// the partly filled RadioData.
								try {
									data.setI(Long.parseLong(FmApp.jmTable.getId()));
									data.setN(FmApp.jmTable.getName());
									data.setM(FmApp.jmTable.getImg());
								} catch (Exception e) {
								}
								List<UrlData> list = LocalUtil.getUrlDatas(FmApp.jmTable.getId());
								info.setList(list);
								info.setRadioData(data);
								BaseData.cacheInfo.fav(info);
								favButton.setImageResource(R.drawable.btn_remove_favorites);
								// The POST runs on its own thread because Android rejects network
								// calls on the main thread; the local favourite is saved without
								// waiting for it.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										new HttpCon().getHttpPostReponse("http://radio-api.example/br.do?m=collect",new Parmas("rId",FmApp.jmTable.getId()),new Parmas("v",Tools.MD5(FmApp.jmTable.getId()+ "<MD5_SALT>")));											
									}
								}).start();
								Toast.makeText(activity, activity.getResources().getString(R.string.collect_suc), Toast.LENGTH_SHORT).show();
							}
							// Sent after both adding and removing, so listeners refresh favourites
							// either way.
							intent = new Intent("com.elritia.fm.fav");
							activity.sendBroadcast(intent);
						}else{
							Toast.makeText(activity, activity.getResources().getString(R.string.no_fm_info), Toast.LENGTH_SHORT).show();	
						}
					}
				}else if(v==historyButton){
					historyDialog = new HistoryDialog(activity);
					historyDialog.show();
				}
			}
		};

	private boolean isPlayAnim = false;

	private boolean bigPlayer=false;

	private int SET_START_PLAYER_UI = 24;
	
	/**
	 * Makes the bar visible and fills it from FmApp through setData. bigPlayer also opens the full
	 * player, while isPlayAnim is only stored.
	 */
	public void loadFmInfo(String id,boolean isPlayAnim,boolean bigPlayer){
		this.isPlayAnim = isPlayAnim ;
		this.bigPlayer = bigPlayer;
		if(miniPlayerView.getVisibility()==View.GONE||miniPlayerView.getVisibility()==View.INVISIBLE)
			miniPlayerView.setVisibility(View.VISIBLE);
		setData();
	}

	/**
	 * Fills title, description and favourite icon from FmApp.jmTable, and does nothing beyond
	 * invalidate when no channel is set.
	 */
	public void setCurrentFmData(){
		if(FmApp.jmTable!=null){
			miniPlayerView.setVisibility(View.VISIBLE);
			boolean isFav = BaseData.cacheInfo.isFav(FmApp.jmTable.getId());
			favButton.setImageResource((isFav?R.drawable.btn_remove_favorites:R.drawable.btn_add_favorites));
			// Sorts the shared list in place, so the order switchUrl walks through follows the
			// Compare ordering from here on.
			if(FmApp.currentUrlDatas!=null&&FmApp.currentUrlDatas.size()>1){
				Compare compare = new Compare();
				Collections.sort(FmApp.currentUrlDatas, compare); 
			}
			if(FmApp.isPersonal){
				title.setText(FmApp.jmTable.getName());
				desc.setText(activity.getResources().getString(R.string.custom_fm));
			}else{
				title.setText(FmApp.jmTable.getName());
				// The description falls back to the generic current-program string when the table
				// has no current program.
				currentJm = FmApp.jmTable.getCurrentJmInfo();
				desc.setText((currentJm!=null?currentJm.getName():activity.getResources().getString(R.string.current_play_program)));
			}
			
		}
		miniPlayerView.invalidate();
	}
	
	private void setData(){
		// Cleared first, so the description always shows the generic string and the table's
		// current program is reset to null below.
		currentJm = null ;
		if(miniPlayerView.getVisibility()==View.GONE||miniPlayerView.getVisibility()==View.INVISIBLE)
			miniPlayerView.setVisibility(View.VISIBLE);
		if(FmApp.jmTable!=null){
			boolean isFav = BaseData.cacheInfo.isFav(FmApp.jmTable.getId());
			favButton.setImageResource((isFav?R.drawable.btn_remove_favorites:R.drawable.btn_add_favorites));
			title.setText(FmApp.jmTable.getName());
			desc.setText((currentJm!=null?currentJm.getName():activity.getResources().getString(R.string.current_play_program)));
			FmApp.jmTable.setCurrentJmInfo(currentJm);
			// Playback restarts from the first stream. With an empty or null list, a stop is
			// posted instead.
			if(FmApp.currentUrlDatas != null && FmApp.currentUrlDatas.size() >= 1){
				FmApp.currentUrlIndex = 0;
				FmApp.currentUrlInfo = FmApp.currentUrlDatas.get(FmApp.currentUrlIndex);
				setStartPlayerUI();
			}else{
				Message msg = new Message();
				msg.what=STOP_PLAY_MSG;
				handler.sendMessage(msg);
			}
			
			
		}
		if(bigPlayer){
			intent = new Intent();
			intent.putExtra("fminfo", FmApp.jmTable);
			intent.setClass(activity, FMPlayerActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
		
			
	} 
	
	/**
	 * Redraws the button from the static playState alone, for example when a new instance attaches
	 * while another already started playback.
	 */
	public void setPlayerButtonState(){
		
		if(MiniPlayer.playState==0){
			playButton.setImageResource(R.drawable.btn_play);
			playButton.setAlpha(1.0F);
			playButton.setEnabled(true);
		}else if(MiniPlayer.playState==1){
			setLoadAnim();
			playButton.setImageResource(R.drawable.btn_pause);
			playButton.setAlpha(0.5F);
			playButton.setEnabled(false);
			waveStop();
		}else if(MiniPlayer.playState==2){
			waveStart();
			playButton.setImageResource(R.drawable.btn_pause);
			playButton.setAlpha(1.0F);
			playButton.setEnabled(true);
		}
	}
	
	/**
	 * The wave is stopped at once, while the connecting state is posted. A START_PLAY_MSG already
	 * in the queue behind a stop is therefore handled after it.
	 */
	public void setStartPlayerUI(){
		miniPlayerView.setVisibility(View.VISIBLE);
		waveStop();
		Message msg = new Message();
		msg.what=START_PLAY_MSG;
		handler.sendMessageDelayed(msg, 0);
	}
	
	public void setStopPlayerUI(){
		Message msg = new Message();
		msg.what=STOP_PLAY_MSG;
		handler.sendMessage(msg);
	}
	
	/**
	 * waveAnim is used without a null check here, unlike waveStop, so initPlayer must have set it
	 * first.
	 */
	public void waveStart(){
		if(waveView.getVisibility()==View.GONE)
		waveView.setVisibility(View.VISIBLE);
		 if(!waveAnim.isRunning())
			 waveAnim.start();
	}
	
	public void waveStop(){
		if(waveView.getVisibility()==View.VISIBLE)
			waveView.setVisibility(View.GONE);
		 if(waveAnim!=null&&waveAnim.isRunning()){
			 waveAnim.stop();
		 }
	}
	/**
	 * Every branch runs on the handler's thread; returning false leaves the message open to
	 * Handler's own handleMessage as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what==LOADING_ANIM_MSG){
			setLoadingAnim();
		}else if(msg.what==CANNOT_PLAY_MSG){
			if(loadingView.getVisibility()==View.VISIBLE){
				loadingView.setVisibility(View.GONE);
			}
			// Reached when the URL list has wrapped or refreshUi sees playback fall back to 0.
			// FmApp.jmTable must be non-null here.
			Toast.makeText(activity, FmApp.jmTable.getName()+activity.getResources().getString(R.string.can_not_play), Toast.LENGTH_SHORT).show();
			stopPlayUI();
			intent = new Intent("com.elritia.fm.stop");
			activity.sendBroadcast(intent);
		}else if(msg.what==START_PLAY_MSG){
			if(miniPlayerView.getVisibility()==View.GONE){
				miniPlayerView.setVisibility(View.VISIBLE);
			}
			setLoadingAnim();
			startPlayUI();
		}else if(msg.what==STOP_PLAY_MSG){
			if(loadingView.getVisibility()==View.VISIBLE){
				loadingView.setVisibility(View.GONE);
			}
			stopPlayUI();
		}else if(msg.what==PLAYING_MSG){
			// PLAYING_MSG arrives once per successful connection, so the icon is reloaded and the
			// rating tip is checked at that point.
			loadIcon();
			playingUI();
			if(Tools.getTipInfo(activity)){
				popTip();
			}
		} else if(msg.what == SET_START_PLAYER_UI){
			setStartPlayerUI();
		}
		return false;
	}
	
	/**
	 * With no channel an empty path is passed, leaving the handling to AsynImageLoad.
	 */
	public void loadIcon(){
		asynImageLoad.loadRoundImage(FmApp.jmTable!=null?FmApp.jmTable.getImg():"", icon);
	}
	
	AlertDialog dialog ;
	AlertDialog.Builder dialogBuild ;
	private void popTip(){
		// The dialog is built and shown only while the field is null. One MiniPlayer therefore
		// shows the tip at most once, and each of the three buttons stores the same no-tip flag.
		if(dialog==null){
			dialogBuild = new AlertDialog.Builder(activity);
			dialogBuild.setTitle(activity.getResources().getString(R.string.dialog_tip_title));
			dialogBuild.setMessage(activity.getResources().getString(R.string.comment_tip));
			dialogBuild.setPositiveButton(activity.getResources().getString(R.string.good_comment), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Tools.saveNoTip(activity, false);
					try {
						Intent storeIntent = new Intent("android.intent.action.VIEW");
						storeIntent.setData(Uri.parse("market://details?id=com.elritia.danke"));
						activity.startActivity(storeIntent);
					} catch (Exception e) {
						
					}
				}
			});
			dialogBuild.setNegativeButton(activity.getResources().getString(R.string.feed_back), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Tools.saveNoTip(activity, false);
					activity.startActivity(new Intent(activity, FeedBackActivity.class));
					activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
			});
			dialogBuild.setNeutralButton(activity.getResources().getString(R.string.skip), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					Tools.saveNoTip(activity, false);		
				}
			});
			dialog =dialogBuild.create();
			dialog.show();
		}
		
	}
	private void setLoadingAnim(){
		if(loadingView.getVisibility()==View.GONE){
			loadingView.setVisibility(View.VISIBLE);
		}
		// The animator is inflated once and reused; isRunning prevents restarting it on repeated
		// LOADING or START messages.
		if(loadSet==null){
			loadSet = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.loading_anim);
			loadSet.setTarget(loadingView);	
		}
		if(!loadSet.isRunning())
		loadSet.start();
	}
	
	/**
	 * Enters state 1 and starts the connection poll. FMPlayer.prepare later moves playState to 2,
	 * and the poll then posts PLAYING_MSG.
	 */
	private void startPlayUI(){
		playButton.setEnabled(false);
		playButton.setImageResource(R.drawable.btn_pause);
		playButton.setAlpha(0.5F);
		playState = 1;
		initClock();
		
		if(FmApp.isPersonal&&FmApp.jmTable!=null){
			title.setText(FmApp.jmTable.getName());
			desc.setText(activity.getResources().getString(R.string.custom_fm));
		}
		Intent intent=new Intent("com.elritia.fm.update.nm");
		intent.putExtra("jm", FmApp.jmTable);
		activity.sendBroadcast(intent);
	}
	// Polls every 200 ms; switches to the next stream URL if playback hasn't started within 20 s.
	private void initClock() {
		// Cancelling the previous Timer keeps two polls from counting against the same
		// connectTime.
		if(clock!=null){
			clock.cancel();
		}
		connectTime=0;
		waveStop();
		clock = new Timer();
		clock.schedule(new TimerTask() {
			@Override
			public void run() {
				// Ticks run at 0, 200, 400 ms and so on, so tick n makes connectTime 200n. It
				// first exceeds 20000 at tick 101, which runs 20000 ms after scheduling.
				connectTime+=200;
				if(connectTime>20000){
					connectTime=0;
					if(clock!=null)clock.cancel();
					switchUrl();
				}else if(playState==2){
					connectTime=0;
					if(clock!=null)clock.cancel();
					Message msg = new Message();
					msg.what=PLAYING_MSG;
					handler.sendMessageDelayed(msg,0);
				}
			}
		}, 0, 200);
	}
	/**
	 * Refreshes visibility and the program line only, leaving the play state untouched.
	 */
	public void updateCurrentProgram(){
		miniPlayerView.setVisibility(FmService.isRun?View.VISIBLE:View.INVISIBLE);
		if(FmApp.jmTable!=null){
			JMTable.JMInfo info = FmApp.jmTable.getCurrentJmInfo();
			if(FmApp.isPersonal)
				desc.setText(activity.getResources().getString(R.string.custom_fm));
			else
				desc.setText((info!=null?info.getName():activity.getResources().getString(R.string.current_play_program)));
		}
	}

	/**
	 * Enters state 2. The player state is reported with flag 1 here and flag 2 in switchUrl, and
	 * personal mode sends the fixed ids -1000.
	 */
	private void playingUI(){
		stopLoadAnim();
		playButton.setEnabled(true);
		playButton.setImageResource(R.drawable.btn_pause);
		playButton.setAlpha(1.0F);
		playState = 2;
		waveStart();
		if(FmApp.jmTable!=null&&FmApp.currentUrlInfo!=null){
			if(FmApp.isPersonal){
				NetUtil.setFmPlayerState("-1000", "-1000", "1");
			}else{
				NetUtil.setFmPlayerState(FmApp.jmTable.getId(), FmApp.currentUrlInfo.getI()+"", "1");
			}
		}
 		intent=new Intent("com.elritia.fm.update.nm");
        intent.putExtra("jm", FmApp.jmTable);
        activity.sendBroadcast(intent);
        // A second broadcast carries the same channel for receivers of the image update action.
        intent=new Intent("com.elritia.fm.update.nm.image");
        intent.putExtra("jm", FmApp.jmTable);
        activity.sendBroadcast(intent); 
	}

	/**
	 * Resets to state 0 and drops the loading and wave animations, whatever state the bar was in.
	 */
	private void stopPlayUI(){
		// A stop ends the connection attempt, and with it the 20 s poll of initClock.
		if(clock!=null)clock.cancel();
		stopLoadAnim();
		waveStop();
		playButton.setImageResource(R.drawable.btn_play);
		playButton.setAlpha(1.0F);
		playButton.setEnabled(true);
		playState = 0;
		intent=new Intent("com.elritia.fm.update.nm");
        intent.putExtra("jm", FmApp.jmTable);
        activity.sendBroadcast(intent);
	}

	/**
	 * Listener callback for a ready stream. Setting playState to 2 is what the initClock and
	 * refreshUi polls wait for.
	 */
	@Override
	public void prepare() {
		isPrepare=true;
		hasError=false;
        playState = 2;
		// A running alarm sound is stopped once the radio stream is ready.
		if(FmApp.isAlarm){
			new AlarmMedia(activity).stopMedia();
		}
	}

	@Override
	public void loading() {
	}

	@Override
	public void stop() {
		
	}

	/**
	 * After an error the player is only stopped. Otherwise the same currentUrl is restarted, with
	 * both the stop and the connecting UI posted in that order.
	 */
	@Override
	public void reConnect() {
		isPrepare=false;
		if(hasError){
			FMPlayer.stopPlay();
			setStopPlayerUI();	
		}else{
			FMPlayer.stopPlay();
				setStopPlayerUI();
			// Posted like the stop above, so connecting is drawn after it.
			setStartPlayerUI();
			FMPlayer.startPlay(FmApp.currentUrl);
		}
	}

	/**
	 * An error skips the 20 s wait and moves to the next URL right away through switchUrl.
	 */
	@Override
	public void error() {	
			isPrepare=false;
			hasError=true;
			switchUrl();
	}

	
	public void stopRefreshUi(){
		if(refreshTimer!=null){
			refreshTimer.cancel();
		}
	}
	/**
	 * Rebuilds the bar from shared state, for example when the activity comes back. State 1 needs
	 * a poll because the outcome is still pending.
	 */
	public void refreshUi(){
		setCurrentFmData();
		setPlayerButtonState();
		if(playState==0){
			stopPlayUI();
		}else if(playState==2){
			stopLoadAnim();
			playButton.setEnabled(true);
			playButton.setImageResource(R.drawable.btn_pause);
			playButton.setAlpha(1.0F);
			// Repeats what playingUI does, and PLAYING_MSG below runs playingUI again, which also
			// reports the state and sends the broadcasts.
			playState = 2;
			waveStart();
			Message msg = new Message();
			msg.what=PLAYING_MSG;
			handler.sendMessageDelayed(msg, 0);
		}else if(MiniPlayer.playState==1){
				if(refreshTimer!=null){
					refreshTimer.cancel();
				}
				// Polls every 100 ms until the connection either succeeds (2) or is dropped (0);
				// in state 1 it keeps running.
				refreshTimer=new Timer();
				refreshTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						if(MiniPlayer.playState==2){
							if(refreshTimer!=null){
								refreshTimer.cancel();
							}
							Message msg = new Message();
							msg.what=PLAYING_MSG;
							handler.sendMessageDelayed(msg,0);
						} else if(MiniPlayer.playState==0){
							if(refreshTimer!=null){
								refreshTimer.cancel();
							}
							Message msg = new Message();
							msg.what=CANNOT_PLAY_MSG;
							handler.sendMessage(msg);
						}
					}
				}, 0, 100);
		}
	}
	
	/**
	 * Called from the Timer thread on timeout and from error(). It reports the failed stream, then
	 * advances FmApp.currentUrlIndex through the shared list.
	 */
	private void switchUrl() {
		if(FmApp.jmTable!=null&&FmApp.currentUrlInfo!=null){
			if(FmApp.isPersonal){
				NetUtil.setFmPlayerState("-1000", "-1000", "2");
			}else{
				NetUtil.setFmPlayerState(FmApp.jmTable.getId(), FmApp.currentUrlInfo.getI()+"", "2");	
			}
		}
		// Example with three URLs: index 0 goes to 1 and 2, each restarting playback, then 3 >= 3
		// wraps to 0. At that point the index and URL are reset for the next attempt and a
		// cannot-play is posted instead of another retry.
		if(FmApp.currentUrlDatas!=null&&FmApp.currentUrlDatas.size()>0){
			FmApp.currentUrlIndex++;
			if(FmApp.currentUrlIndex>=FmApp.currentUrlDatas.size()){
				FmApp.currentUrlIndex =  0;
				FmApp.currentUrlInfo = FmApp.currentUrlDatas.get(FmApp.currentUrlIndex);
				FmApp.currentUrl = FmApp.currentUrlInfo.getN();
				Message msg = new Message();
				msg.what=CANNOT_PLAY_MSG;
				handler.sendMessage(msg);
				// With an alarm pending, the clock ring is started once every stream has failed.
				if(FmApp.isAlarm){
					new AlarmMedia(activity).setClockRing();
				}
			}else{
				FmApp.currentUrlInfo = FmApp.currentUrlDatas.get(FmApp.currentUrlIndex);
				FmApp.currentUrl = FmApp.currentUrlDatas.get(FmApp.currentUrlIndex).getN();
				// Playback restarts directly on the next URL, and the connecting UI is posted so
				// handleMessage resets the poll and the loading animation.
				FMPlayer.startPlay(FmApp.currentUrl);
				Message msg = new Message();
				msg.what = SET_START_PLAYER_UI;
				handler.sendMessage(msg);
				intent = new Intent("com.elritia.fm.next");
				activity.sendBroadcast(intent);
			}
		}else{
			// With no URL list at all there is nothing to switch to, so playback stops and an
			// error broadcast is sent.
			setStopPlayerUI();
			FMPlayer.stopPlay();
			intent = new Intent("com.elritia.fm.error");
			activity.sendBroadcast(intent);
		}
	}
}

/*
 * Application object that holds process-wide static state (current radio and URL data, lookup
 * maps, the activity stack, the media player) and controls shutdown. onCreate stores the instance
 * and application context, registers a receiver for close-system-dialogs broadcasts and listens to
 * call state. When such a broadcast has the reason "recentapps", initClock starts a 500 ms timer
 * that calls exitApp once this package is missing from the recent tasks. exitApp cancels the
 * ExitAppReceiver alarm, notifies the ExitListener, finishes every stacked activity, stops both
 * services, cancels notification 12 and kills the process.
 */
package com.elritia.fm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;

import com.baidu.frontia.FrontiaApplication;
import com.elritia.br.data.CatData;
import com.elritia.br.data.RadioData;
import com.elritia.br.data.UrlData;
import com.elritia.fm.entity.IndexData;
import com.elritia.fm.entity.JMTable;
import com.elritia.fm.receiver.ExitAppReceiver;
import com.elritia.fm.receiver.PhoneStatReceiver;
import com.elritia.fm.service.FmService;
import com.elritia.fm.service.StartFmService;

import io.vov.vitamio.MediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class FmApp extends FrontiaApplication implements Thread.UncaughtExceptionHandler {
	static final String TAG = "FmApp";
	public static FmApp app;
	public static RadioData radioData;
	public static RadioData currentRadio;
	public static List<UrlData> urlData;
	public static boolean isAlarm = false;
	public static boolean isPersonal = false;
	public static String currentUrl;
	public static String downLoadURL;
	public static JMTable jmTable;
	public static ImageView programBird;
	public static List<IndexData> indexDatas;
	public static List<UrlData> currentUrlDatas;
	public static UrlData currentUrlInfo;
	public static int currentUrlIndex = 0;
	public static int startY = 0;
	public static boolean isRecom = false;
	/**
	 * Activities push themselves in onCreate and pop in onDestroy, and exitApp drains whatever
	 * remains.
	 */
	public static Stack<Activity> activities=new Stack<Activity>();
	public static MediaPlayer mediaPlayer;
	public static HashMap<Long, RadioData> radio_list;
	public static HashMap<Long, List<RadioData>> cat_radio_list;
	public static HashMap<String, List<RadioData>> tag_radio_list;
	public static HashMap<Long, List<UrlData>> radio_url_list;
	public static HashMap<Long, List<CatData>> cat_list;
	private HomeKeyEventBroadCastReceiver receiver;
	TelephonyManager manager;
	private Timer clock;
	private static Intent intent;
	private static PendingIntent pendingIntent;
	/**
	 * Set in onCreate, so exitApp and the timer depend on onCreate having run first.
	 */
	private static Context context;
	private static AlarmManager alarmManager;
	public static ExitListener mExitListener;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		context =  getApplicationContext();
		receiver = new HomeKeyEventBroadCastReceiver();
		registerReceiver(receiver,new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		manager.listen(new PhoneStatReceiver(), PhoneStateListener.LISTEN_CALL_STATE);// 电话状态
	}

	public static FmApp getFmApp() {
		return app;
	}
	/**
	 * Unregisters the receiver only when onCreate created one.
	 */
	public void destoryed() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
		static final String SYSTEM_REASON = "reason";
		static final String SYSTEM_HOME_KEY = "homekey";
		static final String SYSTEM_RECENT_APPS = "recentapps";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (reason != null) {
					// The home key reason does nothing, and only the recent-apps reason starts the
					// exit timer.
					if (reason.equals(SYSTEM_HOME_KEY)) {
					} else if (reason.equals(SYSTEM_RECENT_APPS)) {
						initClock();
					}
				}
			}
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Logs the throwable and exits the VM with status 0.
		Log.e("=======FMApp====", ex.toString());
		System.exit(0);
	}
	
	 // 长时间按下home健定时器
    private void initClock() {
        // Cancelling the previous timer keeps repeated recent-app broadcasts from running several
        // checkers at once.
        if (clock != null) {
            clock.cancel();
        }
        clock = new Timer();
        // The first check runs immediately, and checks repeat every 500 ms until exitApp ends the
        // process.
        clock.schedule(new TimerTask() { 
            @Override
            public void run() {
            	if(!hasRecentTask(context)){
            		exitApp();
            	}
            }
        }, 0, 500);
    }
    
    /**
     * Returns true at the first recent task whose base intent names a component in this package.
     * Tasks without a base intent are skipped, and an empty list gives false.
     */
    private boolean hasRecentTask(Context context) {
		boolean has=false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();
		List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(Integer.MAX_VALUE, 0);
		for (ActivityManager.RecentTaskInfo task : recentTasks) {
			Intent i = task.baseIntent;
			if (i == null)
				continue;
			String taskPackage = i.getComponent().getPackageName();
			if (taskPackage.equals(packageName)){
				has=true;
				break;
			}
		}
		return has;
    }
    
    public static void exitApp(){
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		intent = new Intent(context, ExitAppReceiver.class);
		// The intent is built the same way, so AlarmManager.cancel removes any alarm registered
		// with an equal PendingIntent.
		pendingIntent = PendingIntent.getBroadcast(context,0, intent, 0);
		alarmManager.cancel(pendingIntent);
		if(mExitListener != null){
			mExitListener.exitApp();
		}
		// Pops until the stack is empty, finishing each activity from the top down.
		while (!activities.isEmpty()) {//退出所有activity
			activities.pop().finish();
		}
		context.stopService(new Intent(context,StartFmService.class));
		context.stopService(new Intent(context,FmService.class));
		if(FmService.nm != null){
			FmService.nm.cancel(12);
		}
		// killProcess ends this process, and System.exit follows it.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
     public static void setExitListener(ExitListener exitListener){
    	 mExitListener = exitListener;
     }
	
	/**
	 * Only one listener is held at a time, and setExitListener replaces it.
	 */
	public interface ExitListener{
		void exitApp();
	}
}

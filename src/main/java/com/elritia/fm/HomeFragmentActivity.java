/*
 * Hosts the app's main screen. It stacks category, tag, search, favourites, settings and
 * exit-prompt fragments over a home grid, and records them in its own list, so back presses remove
 * the top one or, at the root, show the share/exit prompt. On create it either plays the station
 * id passed in the intent, ramping the volume up when launched as an alarm, or restores the latest
 * history station on a background task and fetches its program table. A broadcast receiver turns
 * start, stop, unfavourite and program-update actions into calls on the shared mini player.
 * Pausing saves a screenshot that the share dialog attaches as its image.
 */
package com.elritia.fm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.elritia.br.data.CategoryData;
import com.elritia.br.data.RadioData;
import com.elritia.danke.R;
import com.elritia.fm.entity.ClockSetData;
import com.elritia.fm.entity.IndexData;
import com.elritia.fm.entity.JMTable;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.entity.RadioInfo;
import com.elritia.fm.fragment.AddAlarmFragment;
import com.elritia.fm.fragment.AllTagListFragment;
import com.elritia.fm.fragment.BackToShareFragment;
import com.elritia.fm.fragment.ClockListFragment;
import com.elritia.fm.fragment.FavListFragment;
import com.elritia.fm.fragment.HomeFragment;
import com.elritia.fm.fragment.NormalListFragment;
import com.elritia.fm.fragment.SearchViewFragment;
import com.elritia.fm.fragment.SettingFragment;
import com.elritia.fm.fragment.TagListFragment;
import com.elritia.fm.media.AlarmMedia;
import com.elritia.fm.media.FMPlayer;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.net.Parser;
import com.elritia.fm.receiver.ExitAppReceiver;
import com.elritia.fm.service.FmService;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.MiniPlayer;
import com.elritia.fm.util.SDCard;
import com.elritia.fm.util.Tools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also serves as the callback target for the exit/share prompt's buttons (click) and for alarm
 * edits (update).
 */
@NBSInstrumented
public class HomeFragmentActivity extends FragmentActivity implements
        BackToShareFragment.click, AddAlarmFragment.AlarmUpdate {

    static final String TAG = "HomeFragmentActivity";

    /**
     * True only between onResume and onPause. The receiver reads it so a station started while the
     * screen is hidden loads without animation and never opens the big player.
     */
    public boolean playAnim = true;

    /**
     * Makes the program entry whose id equals the table's current jm id the current one. Example:
     * ids [a, b, c] with current id b gives position 1. When nothing matches, position stays 0 and
     * the first entry is chosen. An empty or null list selects nothing.
     */
    private void setCurrentFmData() {
        if (FmApp.jmTable != null) {
            String currentID = FmApp.jmTable.getJmId();
            List<JMTable.JMInfo> jmList = FmApp.jmTable.getInfos();
            int currentPosition = 0;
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
                FmApp.jmTable.setCurrentJmInfo(jmList.get(currentPosition));
            }
        }
    }

    /**
     * Ramp target. The alarm path sets it to half the stream's maximum using integer division, so
     * a maximum of 15 gives 7.
     */
    int lastVolume = 0;
    /**
     * Timer that drives the volume ramp. The task cancels it and sets it to null once the ramp is
     * done.
     */
    private Timer mediaClock;
    private AudioManager am;

    /** Raises the music volume by one step per second until it passes lastVolume. */
    private void setMediaPlayerV() {
        // Cancels a ramp that is still running, so two timers never raise the volume at the same
        // time.
        if (mediaClock != null) {
            mediaClock.cancel();
        }

        mediaClock = new Timer();
        mediaClock.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. With currentVolume 0 and lastVolume 7, the ticks at 0
                // to 7 seconds set volumes 1 to 8, and the tick at 8 seconds sees 8 > 7 and stops.
                // The ramp therefore ends one step above lastVolume.
                if (currentVolume > lastVolume && mediaClock != null) {
                    mediaClock.cancel();
                    mediaClock = null;
                } else {
                    currentVolume++;
                    am.setStreamVolume(AudioManager.STREAM_MUSIC,
                            currentVolume, 0);
                }

            }
        }, 0, 1000);
    }

    /**
     * Starts at 0, so the ramp begins from silence rather than from the stream's current volume.
     */
    int currentVolume = 0;
    long exitTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Drops the saved fragment state before super.onCreate, so the support library does not
        // re-create old fragments. Re-created fragments would not appear in the list field that
        // back handling relies on.
        if (savedInstanceState != null) {
            String FRAGMENTS_TAG = "android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
        super.onCreate(savedInstanceState);
        // Finishes at once when the app has not gone through its normal start. Layout, receiver
        // and player are then never set up.
        if (!BaseData.hasStarted) {
            finish();
            return;
        }
        // Lets FmApp close this activity when the whole app exits.
        FmApp.setExitListener(new FmApp.ExitListener() {
            @Override
            public void exitApp() {
                finish();
            }
        });
        setContentView(R.layout.ac_base);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Puts the home grid in first, so it is always list's first element and a list size of 1
        // means the root screen.
        addFragmentToStack();
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.elritia.fm.start");
        intentFilter.addAction("com.elritia.fm.stop");
        intentFilter.addAction("com.elritia.fm.unfav");
        intentFilter.addAction("com.elritia.fm.update.jm");
        backFragment = BackToShareFragment.newInstance();
        // Registered here and unregistered in onDestroy.
        registerReceiver(fmLoadBroadcastReceiver, intentFilter);
        // Pushed onto the shared activity stack. onDestroy pops it.
        FmApp.activities.push(this);

        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        alarm = getIntent().getBooleanExtra("alarm", false);
        // The app-wide alarm flag mirrors this launch's intent extra.
        FmApp.isAlarm = alarm;
        miniPlayer = new MiniPlayer(this, false);

        if (id != null) {
            if (Tools.isNetworkAvailable(this)) {
                LoadProgramInfo.isHistory = true;
                // Alarm launch: ramps to half the maximum volume and rebuilds the radio data and
                // stream list from the cached clock setting for this id. If the stored id is not a
                // number, setI is skipped because the exception is swallowed.
                if (alarm) {
                    lastVolume = am
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
                    setMediaPlayerV();
                    ClockSetData data = BaseData.cacheInfo.getSetData(id);
                    FmApp.radioData = new RadioData();
                    try {
                        FmApp.radioData
                                .setI(Long.parseLong(data.getId()));
                    } catch (Exception e) {
                    }
                    FmApp.radioData.setN(data.getName());
                    FmApp.urlData = data.getList();
                }
                // Outside the alarm case this passes whatever radio data and URL list FmApp
                // already holds.
                new LoadProgramInfo(this, id, FmApp.radioData, FmApp.urlData);
            } else {
                // An alarm without network plays the local alarm ring instead of a stream.
                if (alarm) {
                    AlarmMedia amedia = new AlarmMedia(this);
                    amedia.setClockRing();
                }
            }
        } else {
            // With no station id, restores the most recent history entry instead.
            new LoadHistoryAsyn().execute();
        }

        // Runs the update check on every launch of this screen, on any network type.
        UmengUpdateAgent.setUpdateCheckConfig(false);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
        initShare();
    }

    /**
     * Restores the first history entry as the current station, starts FmService for it, then posts
     * its id to the server to fetch the program table. The result is a Parser state code that
     * onPostExecute handles on the UI thread.
     */
    class LoadHistoryAsyn extends AsyncTask<Void, Void, Integer> {
        String jm;

        @Override
        protected Integer doInBackground(Void... params) {
            String radioId = null;
            List<RadioInfo> list = BaseData.cacheInfo.getHistoryData();
            if (list != null && list.size() > 0) {
                radioId = list.get(0).getRadioData().getI() + "";
                FmApp.currentRadio = list.get(0).getRadioData();
                FmApp.currentUrlDatas = list.get(0).getList();
                if (FmApp.currentUrlDatas != null
                        && FmApp.currentUrlDatas.size() > FmApp.currentUrlIndex) {
                    FmApp.currentUrl = FmApp.currentUrlDatas
                            .get(FmApp.currentUrlIndex).getN();
                }
                if (FmApp.currentRadio != null) {
                    startService(new Intent(HomeFragmentActivity.this,
                            FmService.class));
                }
            }
            // Remains NO_RESULT when there is no history, so onPostExecute skips building the
            // table.
            int state = Parser.NO_RESULT;
            if (radioId != null) {
                // The request carries the radio id and a signature v: the MD5 of the id followed
                // by a fixed salt.
                String content = new HttpCon().getHttpPostReponse(
                        "http://bagradio.example/br.do?m=getJm", new Parmas("rId", radioId),
                        new Parmas("v", Tools.MD5(radioId
                                + "YOUR_SIGN_SALT")));
                state = Parser.getResultNoTip(HomeFragmentActivity.this,
                        content);
                // Read here: by onPostExecute another thread's reply may have replaced it.
                jm = Parser.getRe();
            }

            return state;
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                // State 0 from Parser means success. The table is parsed, its current entry
                // selected, and the table sent to the name and image listeners in two separate
                // broadcasts.
                case 0 :
                    FmApp.jmTable = Parser.getJmTable(jm);
                    setCurrentFmData();
                    Intent intent = new Intent("com.elritia.fm.update.nm");
                    intent.putExtra("jm", FmApp.jmTable);
                    sendBroadcast(intent);
                    Intent intent2 = new Intent("com.elritia.fm.update.nm.image");
                    intent2.putExtra("jm", FmApp.jmTable);
                    sendBroadcast(intent2);
                    break;
            }
            // The mini player is refreshed whatever the result, because doInBackground may already
            // have changed the current station.
            if (miniPlayer != null) {
                miniPlayer.setCurrentFmData();
                miniPlayer.loadIcon();
                miniPlayer.miniPlayerView.invalidate();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onResume() {
        playAnim = true;
        // Closes an exit/share prompt still on the stack when the user returns, for example after
        // choosing to keep playing.
        if (list.size() > 1 && list.contains(backFragment)) {
            removeBackToShareFragmentFromStack();
        }
        MobclickAgent.onResume(this);
        if (miniPlayer != null) {
            // Restarts the wave animation only when MiniPlayer.playState is 2. The UI refresh runs
            // either way.
            if (MiniPlayer.playState == 2) {
                miniPlayer.waveStart();
            }
            miniPlayer.refreshUi();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {

        MobclickAgent.onPause(this);
        playAnim = false;
        if (miniPlayer != null) {
            miniPlayer.stopRefreshUi();
            miniPlayer.waveStop();
        }
        // Takes the screenshot on a separate thread and writes it to the image path initShare
        // hands to the share dialog. Any failure is ignored.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Tools.shot(HomeFragmentActivity.this, new File(
                            SDCard.getSDCardPath() + "/DANKE/shot/shot.jpg"));
                } catch (Exception e) {
                }
            }
        }).start();
        // Everything above stops UI work first, so the player's refresh loop is not left running
        // while paused.
        super.onPause();
    }

    IntentFilter intentFilter;

    /**
     * Mirrors the fragments this activity has added, in order, with the top one last. Index 0 is
     * the home grid, and every remove method refuses to go below one entry.
     */
    List<Fragment> list = new ArrayList<Fragment>();

    /**
     * Adds over the whole base view (ac_base_view) rather than the content area. It is used for
     * settings. executePendingTransactions attaches the fragment before the method returns.
     */
    public void addFragmentToStack(Fragment newFragment) {
        list.add(newFragment);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.ac_base_view, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Builds the eight home category tiles. The sixth tile's label depends on BaseData.isShowGJ
     * being "1". The last tile uses the local id and name, falling back to "2" and the country
     * string when they are null. Unlike the other add methods this uses replace and does not
     * execute the transaction at once.
     */
    public void addFragmentToStack() {
        List<IndexData> datas = new ArrayList<IndexData>();
        datas.add(new IndexData("49",
                getResources().getString(R.string.wangluo), "2",
                R.drawable.m_ico_wangluo_01));
        datas.add(new IndexData("9", getResources().getString(R.string.yinyue),
                "1", R.drawable.m_ico_yinyue_01));
        datas.add(new IndexData("19", getResources()
                .getString(R.string.yule), "1", R.drawable.m_ico_yule_01));
        datas.add(new IndexData("11",
                getResources().getString(R.string.jingji), "1",
                R.drawable.m_ico_jingji_01));
        datas.add(new IndexData("18",
                getResources().getString(R.string.xinwen), "1",
                R.drawable.m_ico_news_01));
        if ("1".equals(BaseData.isShowGJ)) {
            datas.add(new IndexData("14",
                    getResources().getString(R.string.guoji), "2",
                    R.drawable.m_ico_guoji_01));
        } else {
            datas.add(new IndexData("14",
                    getResources().getString(R.string.weixue), "1",
                    R.drawable.m_ico_guoji_01));
        }
        datas.add(new IndexData("2",
                getResources().getString(R.string.guonei), "2",
                R.drawable.m_ico_guonei_01));
        datas.add(new IndexData(BaseData.localId != null
                ? BaseData.localId : "2", BaseData.localName != null
                ? BaseData.localName : getResources().getString(R.string.zhongguo), "2",
                R.drawable.m_ico_bendi_01));
        HomeFragment newFragment = HomeFragment.newInstance(datas);
        list.add(newFragment);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.ac_base_con, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Stacks a station list for the given name and id over the content area. It is recorded in
     * list first, so the back button removes it next.
     */
    public void addNormalListFragmentToStack(String name,
            String id) {
        NormalListFragment newFragment = NormalListFragment.newInstance(name,
                id);
        list.add(newFragment);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.ac_base_con, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Same stacking as the station list, for the full tag list.
     */
    public void addAllTagListFragmentToStack() {
        AllTagListFragment newFragment = AllTagListFragment.newInstance();
        list.add(newFragment);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.ac_base_con, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Same stacking, for the tags of one category.
     */
    public void addTagListFragmentToStack(CategoryData data) {
        Fragment newFragment = TagListFragment.newInstance(data);
        list.add(newFragment);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.ac_base_con, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Same stacking, for favourites.
     */
    public void addFavListFragmentToStack() {
        Fragment newFragment = FavListFragment.newInstance();
        list.add(newFragment);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.ac_base_con, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Same stacking, for the search screen.
     */
    public void addSearchFragmentToStack() {
        Fragment newFragment = SearchViewFragment.newInstance();
        list.add(newFragment);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.ac_base_con, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Removes the top fragment with a slide-right exit animation and drops it from list. It does
     * nothing when only the home grid remains.
     */
    public void removeNormalListFragmentFromStack() {
        int size = list.size();
        if (list.size() > 1) {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(0, R.anim.fragment_slide_right_exit);
            ft.remove(list.get(list.size() - 1));
            list.remove(list.size() - 1);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Never calls super, so the system back stack is not popped here. With more than one fragment
     * it closes the exit prompt or the top list; at the root it shows the exit/share prompt.
     */
    @Override
    public void onBackPressed() {
        if (list.size() > 1) {
            if (list.get(list.size() - 1) == backFragment) {
                removeBackToShareFragmentFromStack();
            } else {
                removeNormalListFragmentFromStack();
            }
        } else {
            addBackToShareFragmentToStack();
        }

    }

    private AlarmManager alarmManager;
    private Intent intent;
    private PendingIntent pendingIntent;

    /**
     * Cancels any alarm holding an equal broadcast PendingIntent for ExitAppReceiver with request
     * code 0, then exits the app.
     */
    public void exitApp() {
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        intent = new Intent(this, ExitAppReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        alarmManager.cancel(pendingIntent);
        FmApp.exitApp();

    }

    private void exitAppTip() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.dialog_tip_title));
        dialog.setMessage(getResources().getString(R.string.exit_app));
        dialog.setPositiveButton(getResources().getString(R.string.exit),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FmApp.exitApp();
                    }
                });

        // With a program table loaded, the second button keeps playing by sending the task to the
        // back. Otherwise it is a plain cancel that only closes the dialog.
        if (FmApp.jmTable != null) {
            dialog.setNegativeButton(getResources().getString(R.string.continue_play),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            moveTaskToBack(true);
                        }
                    });
        } else {
            dialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
        dialog.show();
    }

    @Override
    protected void onStop() {
        // Reports the stop to the monitoring SDK's state monitor, which pairs it with the start
        // reported in onStart.
        NBSApplicationStateMonitor.getInstance().activityStopped();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pops the entry pushed in onCreate. The isEmpty guard avoids an exception from an empty
        // stack.
        if (!FmApp.activities.isEmpty()) {

            FmApp.activities.pop();
        }
        if (fmLoadBroadcastReceiver != null) {
            if (miniPlayer != null) {
                unregisterReceiver(fmLoadBroadcastReceiver);
            }
        }
        super.onDestroy();
    }

    /**
     * Starts the intent in a new task and ignores failures from a missing target or a denied
     * permission.
     */
    private void startActivitySafely(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        } catch (SecurityException e) {

        }
    }

    /**
     * Static, so it outlives this instance. The receiver and the history task both drive it.
     */
    public static MiniPlayer miniPlayer;

    private String id;
    private String title;
    private boolean alarm;

    /**
     * Turns the app's playback broadcasts into mini player calls. A start without an id replays
     * FmApp.currentUrl, or shows a toast and returns when offline. A start with an id loads that
     * station, animating only while resumed; the big player opens only if playAnim and the
     * bigplayer extra are both true.
     */
    private BroadcastReceiver fmLoadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elritia.fm.start".equals(action)) {

                if (intent.getStringExtra("id") == null) {
                    if (!Tools.isNetworkAvailable(context)) {
                        Toast.makeText(
                                context,
                                context.getResources().getString(
                                        R.string.no_available_network),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    FMPlayer.startPlay(FmApp.currentUrl);
                    miniPlayer.setStartPlayerUI();
                } else {
                    miniPlayer.loadFmInfo(intent.getStringExtra("id"),
                            playAnim, playAnim
                                    ? intent.getBooleanExtra("bigplayer",
                                            false)
                                    : false);
                }
            } else if ("com.elritia.fm.stop".equals(action)) {
                FMPlayer.stopPlay();
                miniPlayer.setStopPlayerUI();
            } else if ("com.elritia.fm.unfav".equals(action)) {
                miniPlayer.unFav();
            } else if ("com.elritia.fm.update.jm".equals(action)) {
                miniPlayer.updateCurrentProgram();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the only menu entry; onOptionsItemSelected matches on it.
        menu.add(0, 1, 1, getResources().getString(R.string.setting));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // Opens settings over the base view through the generic add method. Every selection
            // returns true, including ids other than 1.
            addFragmentToStack(SettingFragment.newInstance());
        }
        return true;
    }

    /**
     * A touch on the activity itself hides the soft keyboard while a view has focus. The event
     * then counts as handled only if the keyboard was actually hidden.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null) {
            return imm.hideSoftInputFromWindow(this.getCurrentFocus()
                    .getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the exit/share prompt's buttons. 0 exits the app. 1 records the share state as
     * false, opens the share dialog and closes the prompt. 2 closes the prompt when nothing is
     * loaded, or sends the task to the back so playback continues.
     */
    @Override
    public void click(int i) {
        switch (i) {
            case 0 :
                FmApp.exitApp();
                break;
            case 1 :
                Tools.saveShareState(this, false);
                showShare();
                removeBackToShareFragmentFromStack();
                break;
            case 2 :
                if (FmApp.jmTable == null) {
                    removeBackToShareFragmentFromStack();
                } else {
                    moveTaskToBack(true);
                }
                break;
        }

    }

    /**
     * Configured once in initShare and reused for every share.
     */
    OnekeyShare oks;
    /**
     * A single instance is created in onCreate and reused, so onBackPressed can spot it on top of
     * the stack by identity.
     */
    BackToShareFragment backFragment;

    /**
     * Puts the prompt over the whole base view and records it in list, so the next back press
     * removes it rather than a list screen.
     */
    public void addBackToShareFragmentToStack() {
        list.add(backFragment);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.ac_base_view, backFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Guarded like the other removes, so it never leaves list empty. list.remove(Object) drops the
     * prompt wherever it sits in the list.
     */
    public void removeBackToShareFragmentFromStack() {
        if (list.size() > 1) {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(backFragment);
            list.remove(backFragment);
            ft.commitAllowingStateLoss();
        }
    }

    private void showShare() {
        oks.show(this);
    }

    /**
     * Sets up the one-key share dialog. The image path is the screenshot written in onPause, so a
     * share attaches the most recent snapshot. Silent mode is on.
     */
    private void initShare() {
        ShareSDK.initSDK(this);

        oks = new OnekeyShare(this);
        oks.disableSSOWhenAuthorize();
        oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));

        oks.setTitle(getString(R.string.share));
        oks.setTitleUrl("http://www.radioapp.example/");

        oks.setText(getString(R.string.share_content) + "http://short.example/share");

        oks.setImagePath(SDCard.getSDCardPath() + "/DANKE/shot/shot.jpg");

        oks.setUrl("http://www.radioapp.example/");

        oks.setSite(getString(R.string.app_name));

        oks.setSiteUrl("http://www.radioapp.example/");

        oks.setSilent(true);
    }

    /**
     * AddAlarmFragment's callback after an alarm changes. It walks every stacked fragment, and
     * each cast that fails prints its exception.
     */
    @Override
    public void update() {
        for (Fragment f : list) {
            try {
                // only clock list fragments get refreshed; others are skipped
                ClockListFragment clockList = (ClockListFragment) f;
                clockList.update();
            } catch (ClassCastException e) {
                System.out.println(e);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the start to the monitoring SDK's state monitor after the framework's own start.
        NBSApplicationStateMonitor.getInstance().activityStarted();
    }
}

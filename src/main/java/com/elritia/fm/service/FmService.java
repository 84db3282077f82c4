/*
 * Runs as a foreground service that owns the player notification and keeps it in step with the
 * current station. Two broadcasts carrying a serialized JMTable under "jm" become messages on
 * uiHandler. Message 0 rebuilds the layout with the title, the programme and a play or pause
 * button. Message 1 loads the station image off the main thread in BitmapWorkerTask and sets it
 * into that same layout. Because message 0 stores the image url that message 1 loads, a text
 * update must come before its image update, which is the order onCreate sends them in.
 */
package com.elritia.fm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elritia.danke.R;
import com.elritia.fm.BaseActivity;
import com.elritia.fm.FmApp;
import com.elritia.fm.cache.BitmapCache;
import com.elritia.fm.entity.JMTable;
import com.elritia.fm.util.MiniPlayer;

public class FmService extends Service implements Handler.Callback {

    /**
     * Static so other classes can see that the service has been created; it is set in onCreate.
     */
    public static boolean isRun = false;
    /**
     * One id for both notify and startForeground, so every update replaces the foreground
     * notification.
     */
    private int notificationId = 12;
    /**
     * Static and shared across the process; assigned in setNm.
     */
    public static NotificationManager nm;
    private Notification notification;
    private RemoteViews views;
    private NotificationCompat.Builder builder;
    private Handler uiHandler;
    /**
     * The last station image loaded; message 0 reuses it while the image url is unchanged.
     */
    Bitmap bitmapImage;

    JMTable jmTable;
    JMTable.JMInfo info;
    /**
     * Image url of the station last shown by message 0; message 1 loads this url.
     */
    String url = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRun = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elritia.fm.update.nm"); // 只有持有相同的action的接受者才能接收此广播
        intentFilter.addAction("com.elritia.fm.update.nm.image");
        // Only the app's own broadcasts reach it (from Android 13 on, where the flag exists).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(UpdateNmBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(UpdateNmBroadcastReceiver, intentFilter);

        // The notification must exist before the messages below are handled, because handleMessage
        // writes into the notification built here.
        setNm();

        // Created on the main thread in onCreate, so the messages it handles run on that thread.
        uiHandler = new Handler(this);

        // A station already held in FmApp is shown at once, text first and then its image.
        if (FmApp.jmTable != null) {
            Message message = uiHandler.obtainMessage(0, FmApp.jmTable);
            uiHandler.sendMessage(message);

            message = uiHandler.obtainMessage(1, FmApp.jmTable);
            uiHandler.sendMessage(message);
        } else {
            // With no table yet, one is built from the current radio; if there is no current radio
            // either, nothing is posted and the default notification stays.
            FmApp.jmTable = new JMTable();

            if (FmApp.currentRadio != null) {
                FmApp.jmTable.setId(FmApp.currentRadio.getI() + "");
                FmApp.jmTable.setImg(FmApp.currentRadio.getM());
                FmApp.jmTable.setName(FmApp.currentRadio.getN());

                Message message = uiHandler.obtainMessage(0, FmApp.jmTable);
                uiHandler.sendMessage(message);

                message = uiHandler.obtainMessage(1, FmApp.jmTable);
                uiHandler.sendMessage(message);
            }
        }

    }

    private void setNm() {
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(getBaseContext());
        views = new RemoteViews(getPackageName(), R.layout.s_fm_player);
        // Tapping the play button starts StartFmService.
        Intent it = new Intent(FmService.this, StartFmService.class);
        PendingIntent pi = PendingIntent.getService(this, 0, it, 0);
        views.setOnClickPendingIntent(R.id.s_fm_play, pi);

        Intent i = new Intent();
        i.setClass(FmService.this, BaseActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Tapping the notification body opens BaseActivity in a new or reset task.
        PendingIntent contentIntent = PendingIntent.getActivity(FmService.this, 0, i, 0);

        builder.setSmallIcon(R.drawable.s_fm_default_img);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.s_fm_default_img));
        // Until a station is known, the ticker shows the app's default string.
        builder.setTicker(FmApp.jmTable == null ? getResources().getString(R.string.wradio_world_fm) : FmApp.jmTable.getName());
        builder.setContentIntent(contentIntent);
        builder.setContent(views);
        notification = builder.build();
        // This assignment replaces every flag the builder set with FLAG_NO_CLEAR alone, so
        // clearing all notifications leaves this one in place.
        notification.flags = Notification.FLAG_NO_CLEAR;
        nm.notify(notificationId, notification);
        startForeground(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        if (UpdateNmBroadcastReceiver != null)
            unregisterReceiver(UpdateNmBroadcastReceiver);
        // Ending the process here also ends every other component of the app, together with the
        // service.
        System.exit(0);
        super.onDestroy();
    }

    private BroadcastReceiver UpdateNmBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A text update becomes message 0.
            if ("com.elritia.fm.update.nm".equals(action)) {
                JMTable jm = (JMTable) intent.getSerializableExtra("jm");
                Message message = uiHandler.obtainMessage(0, jm);
                uiHandler.sendMessage(message);
            } else if ("com.elritia.fm.update.nm.image".equals(action)) {
                JMTable jm = (JMTable) intent.getSerializableExtra("jm");
                Message message = uiHandler.obtainMessage(1, jm);
                uiHandler.sendMessage(message);
            }
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 0:
                    if (views != null) {
                        views = null;
                    }
                    // A fresh RemoteViews is built each time, so only what this case sets appears
                    // in the notification.
                    views = new RemoteViews(getPackageName(), R.layout.s_fm_player);

                    Intent it = new Intent(FmService.this, StartFmService.class);
                    PendingIntent pi = PendingIntent.getService(this, 0, it, 0);
                    views.setOnClickPendingIntent(R.id.s_fm_play, pi);
                    // A playState of 0 shows the play icon; any other value shows the pause icon.
                    if (MiniPlayer.playState == 0) {
                        views.setImageViewResource(R.id.s_fm_play, R.drawable.btn_s_fm_play);
                    } else {
                        views.setImageViewResource(R.id.s_fm_play, R.drawable.z_btn_pause);
                    }

                    jmTable = (JMTable) msg.obj;
                    // The station's image, once loaded, stays with its new text.
                    if (bitmapImage != null && url != null && url.equals(jmTable.getImg())) {
                        views.setImageViewBitmap(R.id.s_fm_player_icon, bitmapImage);
                    } else {
                        // A different image url drops the kept bitmap, leaving the icon unset
                        // until message 1 loads the new one.
                        bitmapImage = null;
                    }
                    info = jmTable.getCurrentJmInfo();
                    views.setTextViewText(R.id.s_fm_title, jmTable != null ? jmTable.getName() : getResources().getString(R.string.program_name));
                    // The personal flag takes precedence; otherwise the current programme's name
                    // is shown, or a fallback string when there is none.
                    views.setTextViewText(R.id.s_fm_desc, FmApp.isPersonal ? getResources().getString(R.string.custom_fm) :
                            info != null ? info.getName() : getResources().getString(R.string.current_play_program));

                    // Stored after the comparison above, so the next table's image is compared
                    // against it.
                    url = jmTable.getImg();
                    notification.contentView = views;
                    nm.notify(notificationId, notification);
                    break;
                case 1:
                    new BitmapWorkerTask().execute(url);
                    break;
                default:
                    break;
            }
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * Builds a layout with only the play click target and the icon, so the title and programme
     * text set by message 0 are not carried into it.
     */
    final Handler iconHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bm = (Bitmap) msg.obj;
                if (views != null) {
                    views = null;
                }
                views = new RemoteViews(getPackageName(), R.layout.s_fm_player);
                Intent it = new Intent(FmService.this, StartFmService.class);
                PendingIntent pi = PendingIntent.getService(FmService.this, 0, it, 0);
                views.setOnClickPendingIntent(R.id.s_fm_play, pi);
                if (bm != null) {
                    views.setImageViewBitmap(R.id.s_fm_player_icon, bm);
                } else {
                    views.setImageViewResource(R.id.s_fm_player_icon, R.drawable.s_fm_default_img);
                }

                notification.contentView = views;
                nm.notify(notificationId, notification);
            }
            return false;
        }
    });

    /**
     * On a new thread, looks in the memory cache and then the network, and hands the result to
     * iconHandler after 100 ms; bitmapImage is written from that thread.
     */
    private void loadRoundBitmap(final String netWorkPicUrl) {
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    bitmapImage = BitmapCache.getInstance().checkHashMap(netWorkPicUrl);
                    if (bitmapImage != null) {
                        Message message = iconHandler.obtainMessage(0, bitmapImage);
                        message.what = 0;
                        iconHandler.sendMessageDelayed(message, 100);
                    } else {
                        Bitmap bm = BitmapCache.getInstance().checkNetWork(netWorkPicUrl);
                        Message message = iconHandler.obtainMessage(0, bm);
                        message.what = 0;
                        iconHandler.sendMessageDelayed(message, 100);
                    }
                }
            }).start();
        } catch (Exception e) {

        }
    }

    /**
     * Loads one url from the memory cache, then local storage, then the network, stopping at the
     * first hit; the result is null if all three miss.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bm = BitmapCache.getInstance().checkHashMap(params[0]);
            if (bm == null) {
                bm = BitmapCache.getInstance().checkNative(params[0]);
            }

            if (bm == null) {
                bm = BitmapCache.getInstance().checkNetWork(params[0]);
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The icon joins the views of case 0, so the title, programme and button stay.
            bitmapImage = bitmap;
            // A failed load falls back to the default drawable.
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.s_fm_player_icon, bitmap);
            } else {
                views.setImageViewResource(R.id.s_fm_player_icon, R.drawable.s_fm_default_img);
            }

            notification.contentView = views;
            nm.notify(notificationId, notification);

        }

    }
}

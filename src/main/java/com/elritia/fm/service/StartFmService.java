/*
 * Service that the notification's play button starts: it turns MiniPlayer.playState into a start
 * or stop broadcast after checking the network and the URL, asks for a notification redraw, and
 * then stops itself.
 */
package com.elritia.fm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.elritia.danke.R;
import com.elritia.fm.FmApp;
import com.elritia.fm.util.Constant;
import com.elritia.fm.util.MiniPlayer;
import com.elritia.fm.util.Tools;

/**
 * Started by the notification's play button. Like the players' buttons it asks the screens to
 * start or stop (they drive FMPlayer and the mini player), then redraws the notification.
 */
public class StartFmService extends Service {

	static final String TAG = "StartFmService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// State 1 (connecting) is ignored, as on the mini player's button.
		if (MiniPlayer.playState == 0) {
			// Without a network a stop broadcast goes out instead of a start, along with a toast;
			// a missing URL only shows a toast and sends nothing.
			if (!Tools.isNetworkAvailable(this)) {
				sendBroadcast(new Intent(Constant.FM_STOP_ACTION));
				Toast.makeText(this, getResources().getString(R.string.no_available_network), Toast.LENGTH_SHORT).show();
			} else if (FmApp.currentUrl == null) {
				Toast.makeText(this, getResources().getString(R.string.no_play_url), Toast.LENGTH_SHORT).show();
			} else {
				sendBroadcast(new Intent(Constant.FM_START_ACTION));
			}
		} else if (MiniPlayer.playState == 2) {
			sendBroadcast(new Intent(Constant.FM_STOP_ACTION));
		}
		// The redraw broadcast carries FmApp.jmTable under the extra "jm" and is skipped while
		// that field is null.
		if (FmApp.jmTable != null) {
			Intent update = new Intent(Constant.UPDATE_NM_ACTION);
			update.putExtra("jm", FmApp.jmTable);
			sendBroadcast(update);
		}
		// stopSelf(startId) stops the service only if no newer start request has arrived, and
		// START_NOT_STICKY keeps the system from restarting it after a kill.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}

/*
 * Call-state listener: on RINGING or OFFHOOK it stops a playing FMPlayer stream and remembers
 * doing so, and on IDLE it replays FmApp.currentUrl only when that flag is set, then clears it.
 */
package com.elritia.fm.receiver;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elritia.fm.FmApp;
import com.elritia.fm.media.FMPlayer;

/**
 * Registered by FmApp for call states: a ringing or answered call stops the stream that plays,
 * and the end of the call starts it again. The listener (MiniPlayer) follows in its UI.
 */
public class PhoneStatReceiver extends PhoneStateListener {

	static final String TAG = "PhoneStatReceiver";

	/**
	 * Static, so one registered UI listener serves every instance; setting a new one replaces the
	 * previous one, and null is allowed.
	 */
	private static PhoneListener listener;
	/** Set when a call stopped the stream, so only that stream is restarted. */
	private boolean stoppedByCall = false;

	public interface PhoneListener {
		void stop();
		void start();
	}

	public static void setListener(PhoneListener phoneListener) {
		listener = phoneListener;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if (FmApp.mediaPlayer != null && FmApp.mediaPlayer.isPlaying()) {
				stoppedByCall = true;
				FMPlayer.stopPlay();
				if (listener != null)
					listener.stop();
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// The flag is cleared before replaying, so a second IDLE does nothing; a null
			// currentUrl leaves the stream off although the flag is already cleared.
			if (stoppedByCall) {
				stoppedByCall = false;
				if (FmApp.currentUrl != null) {
					FMPlayer.startPlay(FmApp.currentUrl);
					if (listener != null)
						listener.start();
				}
			}
			break;
		}
		super.onCallStateChanged(state, incomingNumber);
	}
}

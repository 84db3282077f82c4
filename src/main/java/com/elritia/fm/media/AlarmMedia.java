/*
 * Plays a bundled ring on one static MediaPlayer, always stopping and releasing any earlier ring
 * first, so at most one is held.
 */
package com.elritia.fm.media;

import android.content.Context;
import android.media.MediaPlayer;

import com.elritia.danke.R;

/**
 * The alarm's own ring, played when the alarm's station cannot be. The player is static, so the
 * AlarmMedia that stops the ring need not be the one that started it.
 */
public class AlarmMedia {

	static final String TAG = "AlarmMedia";

	private static MediaPlayer mediaPlayer;
	private Context context;

	public AlarmMedia(Context context) {
		this.context = context;
	}

	/**
	 * Rings R.raw.default_1 in a loop until stopMedia.
	 */
	public void setClockRing() {
		stopMedia();
		try {
			mediaPlayer = MediaPlayer.create(context, R.raw.default_1);
			// create returns null when the resource cannot be played, leaving no ring and no
			// player.
			if (mediaPlayer != null) {
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
			}
		} catch (Exception e) {
			mediaPlayer = null;
		}
	}

	public void stopMedia() {
		if (mediaPlayer != null) {
			try {
				// A failure in stop is ignored so that release still frees the player.
				mediaPlayer.stop();
			} catch (Exception e) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}

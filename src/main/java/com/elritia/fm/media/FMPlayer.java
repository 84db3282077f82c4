/*
 * Drives the single Vitamio player kept in FmApp: startPlay creates or resets it, attaches the
 * three static callbacks, sets the source and prepares in the background, and stopPlay stops and
 * resets it. Player callbacks post to the main thread, where the session counter decides whether
 * the news still belongs to the current stream.
 */
package com.elritia.fm.media;

import android.os.Handler;
import android.os.Looper;

import com.elritia.fm.FmApp;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

/**
 * Plays one stream at a time through the shared FmApp.mediaPlayer and tells the registered
 * listener (the newest MiniPlayer) what the stream does.
 */
public class FMPlayer {

	static final String TAG = "FMPlayer";

	/**
	 * One slot: each call to setPlayerStateListener replaces the previous listener, and every use
	 * checks for null.
	 */
	private static PlayerStateListener listener;
	/**
	 * The player's news reaches the listener through the main queue, after the "connecting" UI
	 * that the same start queued there: a stream that opens at once still ends up as playing.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	/** Counts starts and stops, so news of a stream that was stopped or replaced is dropped. */
	private static volatile int session = 0;

	public interface PlayerStateListener {
		void prepare();
		void loading();
		void stop();
		/** The stream ended while playing. */
		void reConnect();
		void error();
	}

	public static void setPlayerStateListener(PlayerStateListener playerStateListener) {
		listener = playerStateListener;
	}

	/**
	 * Opens url and starts it once prepared; the url becomes FmApp.currentUrl, which the play
	 * buttons and reConnect replay. A null url only stops.
	 */
	public static void startPlay(String url) {
		if (url == null) {
			stopPlay();
			return;
		}
		// Raised before the reset so news already queued for the old stream is dropped: a prepare
		// posted at session 3 finds session 4 after a new start and is ignored.
		session++;
		FmApp.currentUrl = url;
		if (FmApp.mediaPlayer == null) {
			FmApp.mediaPlayer = new MediaPlayer(FmApp.getFmApp());
		} else {
			// reset returns the player to idle, where setDataSource is allowed again.
			FmApp.mediaPlayer.reset();
		}
		FmApp.mediaPlayer.setOnPreparedListener(preparedListener);
		FmApp.mediaPlayer.setOnErrorListener(errorListener);
		FmApp.mediaPlayer.setOnCompletionListener(completionListener);
		try {
			FmApp.mediaPlayer.setDataSource(url);
		} catch (IOException e) {
			// This error reaches the listener at once, and currentUrl already holds the new url,
			// so a replay retries it.
			if (listener != null)
				listener.error();
			return;
		}
		FmApp.mediaPlayer.prepareAsync();
		if (listener != null)
			listener.loading();
	}

	public static void stopPlay() {
		session++;
		if (FmApp.mediaPlayer != null) {
			FmApp.mediaPlayer.stop();
			FmApp.mediaPlayer.reset();
		}
		if (listener != null)
			listener.stop();
	}

	private static MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Playback starts here in the player's callback; only the notice to the listener goes
			// through the handler.
			mp.start();
			final int from = session;
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (from == session && listener != null)
						listener.prepare();
				}
			});
		}
	};

	private static MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			final int from = session;
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (from == session && listener != null)
						listener.error();
				}
			});
			// Returning true tells the player the error has been handled.
			return true;
		}
	};

	private static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			final int from = session;
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (from == session && listener != null)
						listener.reConnect();
				}
			});
		}
	};
}

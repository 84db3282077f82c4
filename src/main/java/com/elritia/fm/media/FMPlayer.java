package com.elritia.fm.media;

import com.elritia.fm.FmApp;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

/**
 * Plays one stream at a time through the shared FmApp.mediaPlayer and tells the registered
 * listener (the newest MiniPlayer) what the stream does.
 */
public class FMPlayer {

	static final String TAG = "FMPlayer";

	private static PlayerStateListener listener;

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
		FmApp.currentUrl = url;
		if (FmApp.mediaPlayer == null) {
			FmApp.mediaPlayer = new MediaPlayer(FmApp.getFmApp());
		} else {
			FmApp.mediaPlayer.reset();
		}
		FmApp.mediaPlayer.setOnPreparedListener(preparedListener);
		FmApp.mediaPlayer.setOnErrorListener(errorListener);
		FmApp.mediaPlayer.setOnCompletionListener(completionListener);
		try {
			FmApp.mediaPlayer.setDataSource(url);
		} catch (IOException e) {
			if (listener != null)
				listener.error();
			return;
		}
		FmApp.mediaPlayer.prepareAsync();
		if (listener != null)
			listener.loading();
	}

	public static void stopPlay() {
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
			mp.start();
			if (listener != null)
				listener.prepare();
		}
	};

	private static MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (listener != null)
				listener.error();
			return true;
		}
	};

	private static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (listener != null)
				listener.reConnect();
		}
	};
}

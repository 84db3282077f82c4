// Stand-in for Vitamio's MediaPlayer: there is no decoder here and no sound. prepareAsync opens the
// data source over HTTP on a background thread (the JVM's proxy settings apply) and reports on the
// main thread: onPrepared once the first bytes arrive, onError when the source can't be opened or
// fails before any data, onCompletion when the stream ends. After start() the stream is read and
// discarded; stop, reset and release close it.
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MediaPlayer {
	private static final int MEDIA_ERROR_UNKNOWN = 1;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Object lock = new Object();
	private String path;
	private volatile Reader reader;
	private volatile boolean started;
	private OnPreparedListener onPreparedListener;
	private OnErrorListener onErrorListener;
	private OnCompletionListener onCompletionListener;

	public MediaPlayer(Context context) {
	}

	public void setDataSource(String path) throws IOException {
		this.path = path;
	}

	public void prepareAsync() {
		closeReader();
		Reader r = new Reader(path);
		reader = r;
		r.start();
	}

	public void start() {
		synchronized (lock) {
			started = true;
			lock.notifyAll();
		}
	}

	public void stop() {
		closeReader();
	}

	public void reset() {
		closeReader();
		path = null;
	}

	public void release() {
		reset();
		onPreparedListener = null;
		onErrorListener = null;
		onCompletionListener = null;
	}

	public boolean isPlaying() {
		Reader r = reader;
		return started && r != null && r.prepared && !r.finished && !r.cancelled;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	private void closeReader() {
		Reader r;
		synchronized (lock) {
			started = false;
			r = reader;
			reader = null;
			if (r != null) {
				r.cancelled = true;
			}
			lock.notifyAll();
		}
		if (r != null) {
			// Closing may wait for a blocked read, so it is done off the caller's thread.
			final Reader closing = r;
			Thread closer = new Thread(new Runnable() {
				@Override
				public void run() {
					closing.close();
				}
			});
			closer.setDaemon(true);
			closer.start();
		}
	}

	/** Reads one opening of the data source; its callbacks are dropped once it is cancelled. */
	private class Reader extends Thread {
		private final String source;
		volatile boolean cancelled;
		volatile boolean prepared;
		volatile boolean finished;
		private volatile HttpURLConnection connection;
		private volatile InputStream in;

		Reader(String source) {
			super("vitamio-stand-in-reader");
			setDaemon(true);
			this.source = source;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[8192];
			try {
				URLConnection c = new URL(source).openConnection();
				// Only HTTP sources can open here; a local file or other scheme the real player
				// accepts ends in onError.
				if (!(c instanceof HttpURLConnection)) {
					throw new IOException("not an http source: " + source);
				}
				connection = (HttpURLConnection) c;
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(20000);
				in = connection.getInputStream();
				int n;
				do {
					n = in.read(buffer);
				} while (n == 0);
				if (n < 0) {
					throw new IOException("no data from " + source);
				}
			} catch (Exception e) {
				finished = true;
				close();
				post(new Runnable() {
					@Override
					public void run() {
						if (onErrorListener != null) {
							onErrorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
						}
					}
				});
				return;
			}
			prepared = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (onPreparedListener != null) {
						onPreparedListener.onPrepared(MediaPlayer.this);
					}
				}
			});
			try {
				synchronized (lock) {
					while (!started && !cancelled) {
						lock.wait();
					}
				}
				while (!cancelled && in.read(buffer) >= 0) {
					// the data is discarded: there is no decoder
				}
			} catch (Exception e) {
				// A read that fails after data counts as the end of the stream.
			}
			finished = true;
			close();
			post(new Runnable() {
				@Override
				public void run() {
					if (onCompletionListener != null) {
						onCompletionListener.onCompletion(MediaPlayer.this);
					}
				}
			});
		}

		private void post(final Runnable callback) {
			if (cancelled) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!cancelled && reader == Reader.this) {
						callback.run();
					}
				}
			});
		}

		void close() {
			try {
				InputStream s = in;
				if (s != null) {
					s.close();
				}
			} catch (IOException e) {
			}
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}
	}
}

/*
 * Puts bitmaps into ImageViews through the shared BitmapCache. Each loader first checks the
 * in-memory map on the calling thread. On a miss it shows a placeholder and starts a thread that
 * calls checkNetWork; the result is posted back through a Handler, which runs the callback that
 * sets the view. Each Handler is built with the callback-only constructor, which binds it to the
 * calling thread's Looper, so these methods must be called from a thread that has one, such as the
 * UI thread. Only messages with what 0 are ever sent, so the placeholder branches inside the
 * callbacks are not reached from the code shown.
 */
package com.elritia.fm.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.elritia.fm.util.BitmapUtil;

public class ImageLoader {

	/**
	 * Holds the process-wide cache instance; the worker threads reach the same instance through
	 * getInstance().
	 */
	private BitmapCache bitmapCache = BitmapCache.getInstance();

	public BitmapCache getBitmapCache() {

		return bitmapCache;
	}

	// 加载基本图片
	public void loadBitmap(final ImageView imageView,
			final String netWorkPicUrl, final int resId, final int width,
			final int height) {

		// A cache hit is set at once and no thread is started.
		Bitmap bitmapImage = bitmapCache.checkHashMap(netWorkPicUrl);

		if (bitmapImage != null) {
			imageView.setImageBitmap(bitmapImage);
		} else {
			// A resId of 0 means no placeholder, so the view keeps its previous image until the
			// download finishes.
			if (resId != 0) {

				imageView.setImageResource(resId);
			}

			Handler handler = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == 0) {
						Bitmap bm = (Bitmap) msg.obj;
						imageView.setImageBitmap(bm);
					} else {
						imageView.setImageResource(resId);
					}

					return false;
				}
			});

			new Thread(new Runnable() {

				@Override
				public void run() {

					Bitmap bitmapImage = BitmapCache.getInstance()
							.checkNetWork(netWorkPicUrl, width, height);

					// When the fetch returns null no message is sent, so the placeholder stays.
					if (bitmapImage != null) {
						Message message = handler.obtainMessage(0, bitmapImage);
						message.what = 0;
						handler.sendMessage(message);
					}

				}
			}).start();

		}
	}

	// 加载圆角图片
	public void loadRoundBitmap(final ImageView imageView,
			final String netWorkPicUrl, final float roundX,
			final Bitmap defaultBm) {

		// The Handler is created before the cache check because both the hit path and the miss
		// path deliver through it.
		Handler handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					Bitmap bm = (Bitmap) msg.obj;

					imageView.setImageBitmap(bm);

				} else {
					imageView.setImageBitmap(defaultBm);
				}

				return false;
			}
		});

		final Bitmap bitmapImage = bitmapCache.checkHashMap(netWorkPicUrl);

		if (bitmapImage != null) {

			// On a hit the view is not set here; rounding runs on a new thread and the result
			// arrives through the handler.
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (bitmapImage != null) {
						Bitmap bm = BitmapUtil.getRoundedCornerBitmap(
								bitmapImage, roundX);

						Message message = handler.obtainMessage(0, bm);
						message.what = 0;
						handler.sendMessage(message);
					}

				}
			}).start();
		} else {
			imageView.setImageBitmap(defaultBm);

			new Thread(new Runnable() {

				@Override
				public void run() {

					// This overload passes no size, unlike the width/height variant used by
					// loadBitmap and loadIconBitmap.
					Bitmap bitmapImage = BitmapCache.getInstance()
							.checkNetWork(netWorkPicUrl);

					if (bitmapImage != null) {
						bitmapImage = BitmapUtil.getRoundedCornerBitmap(
								bitmapImage, roundX);
						Message message = handler.obtainMessage(0, bitmapImage);
						message.what = 0;
						handler.sendMessage(message);
					}

				}
			}).start();

		}
	}

	/**
	 * Behaves the same as the sized loadBitmap: a cache hit is shown directly, otherwise resId is
	 * shown while a sized network fetch runs.
	 */
	public void loadIconBitmap(final ImageView imageView,
			final String netWorkPicUrl, final int resId, final int width,
			final int height) {

		Bitmap bitmapImage = bitmapCache.checkHashMap(netWorkPicUrl);

		if (bitmapImage != null) {
			imageView.setImageBitmap(bitmapImage);
		} else {
			if (resId != 0) {

				imageView.setImageResource(resId);
			}

			Handler handler = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == 0) {
						Bitmap bm = (Bitmap) msg.obj;
						imageView.setImageBitmap(bm);
					} else {
						imageView.setImageResource(resId);
					}

					return false;
				}
			});

			new Thread(new Runnable() {

				@Override
				public void run() {

					Bitmap bitmapImage = BitmapCache.getInstance()
							.checkNetWork(netWorkPicUrl, width, height);

					if (bitmapImage != null) {
						Message message = handler.obtainMessage(0, bitmapImage);
						message.what = 0;
						handler.sendMessage(message);
					}

				}
			}).start();

		}
	}

	// 直接返回一个图片
	public Bitmap getRoundBitmap(final String netWorkPicUrl, final float roundX,
			final Bitmap defaultBm) {

		// Returns at once: the rounded cache hit, or else checkNative's bitmap, which is not
		// rounded. The network fetch runs after the return and only fills the caches, so it does
		// not change this call's result.
		Bitmap bitmapImage = bitmapCache.checkHashMap(netWorkPicUrl);

		if (bitmapImage != null) {

			bitmapImage = BitmapUtil.getRoundedCornerBitmap(bitmapImage, roundX);

		} else {
			bitmapImage = BitmapCache.getInstance().checkNative(netWorkPicUrl);

			new Thread(new Runnable() {

				@Override
				public void run() {

					BitmapCache.getInstance().checkNetWork(netWorkPicUrl);

				}
			}).start();

		}
		return bitmapImage;

	}

	// 加载圆形图片
	public void loadCircleBitmap(final ImageView imageView,
			final String netWorkPicUrl, final Bitmap defaultBm) {

		// Both the cached image and the placeholder are cropped to a circle on the calling thread
		// before being shown.
		Bitmap bitmapImage = bitmapCache.checkHashMap(netWorkPicUrl);

		if (bitmapImage != null) {

			imageView.setImageBitmap(BitmapUtil.getCircleBitmap(bitmapImage));
		} else {
			BitmapCache.getInstance().checkNative(netWorkPicUrl);
			imageView.setImageBitmap(BitmapUtil.getCircleBitmap(defaultBm));

			Handler handler = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == 0) {
						Bitmap bm = (Bitmap) msg.obj;

						// The downloaded bitmap is cropped on the UI thread, not on the worker
						// thread.
						imageView.setImageBitmap(BitmapUtil.getCircleBitmap(bm));

					} else {
						imageView.setImageBitmap(BitmapUtil
								.getCircleBitmap(defaultBm));
					}

					return false;
				}
			});

			new Thread(new Runnable() {

				@Override
				public void run() {

					Bitmap bitmapImage = BitmapCache.getInstance()
							.checkNetWork(netWorkPicUrl);

					if (bitmapImage != null) {
						Message message = handler.obtainMessage(0, bitmapImage);
						message.what = 0;
						handler.sendMessage(message);

					}

				}
			}).start();

		}
	}

	// 加载基本图片
	public void loadBitmap(final ImageView imageView,
			final String netWorkPicUrl, final int resId) {

		// Same flow as the sized overload, but the network fetch takes no target size.
		Bitmap bitmapImage = bitmapCache.checkHashMap(netWorkPicUrl);

		if (bitmapImage != null) {
			imageView.setImageBitmap(bitmapImage);
		} else {
			if (resId != 0) {

				imageView.setImageResource(resId);
			}

			Handler handler = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == 0) {
						Bitmap bm = (Bitmap) msg.obj;
						imageView.setImageBitmap(bm);
					} else {
						imageView.setImageResource(resId);
					}

					return false;
				}
			});

			new Thread(new Runnable() {

				@Override
				public void run() {

					Bitmap bitmapImage = BitmapCache.getInstance()
							.checkNetWork(netWorkPicUrl);

					if (bitmapImage != null) {
						Message message = handler.obtainMessage(0, bitmapImage);
						message.what = 0;
						handler.sendMessage(message);
					}

				}
			}).start();

		}
	}

	/**
	 * Passes straight through to the shared cache, so it clears what every ImageLoader sees.
	 */
	public void clearCache() {
		bitmapCache.clearCache();
	}
}

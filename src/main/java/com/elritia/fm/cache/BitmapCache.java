/*
 * Caches bitmaps by image URL at three levels: a table of soft references in memory, SD-card files
 * named by a hash of the URL, and a network download. Disk and network hits are stored back into
 * the faster levels, so callers try checkHashMap, checkNative and checkNetWork in that order. The
 * collector may clear soft-referenced bitmaps under memory pressure. Their references land on a
 * queue that is drained before each insert to drop stale entries. One shared instance is created
 * lazily.
 */
package com.elritia.fm.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meyee.bitmap.util.ImageResizer;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.elritia.fm.util.SDCard;
import com.elritia.fm.util.Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class BitmapCache {

	// 采用了软引用机制
	private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
	/**
	 * Hashtable synchronizes each call, letting several loader threads use it.
	 */
	private Hashtable<String, BtimapRef> bitmapRefs = new Hashtable<String, BtimapRef>();
	private ReferenceQueue<Bitmap> referenceQueue = new ReferenceQueue<Bitmap>();

	private static BitmapCache cache;

	private BitmapCache() {
	}

	public Hashtable<String, BtimapRef> getBitmapRefs(){
		return bitmapRefs;
	}

	public static synchronized BitmapCache getInstance() {
		if (cache == null) {
			cache = new BitmapCache();
		}
		return cache;
	}

	/**
	 * Keeps the key so cleanCache can remove the matching table entry once the collector clears
	 * and enqueues this reference.
	 */
	public class BtimapRef extends SoftReference<Bitmap> {
		private String _key = "";

		public BtimapRef(Bitmap bmp, ReferenceQueue<Bitmap> q, String key) {
			super(bmp, q);
			_key = key;
		}
	}

	private void addCacheBitmap(Bitmap bmp, String key) {
		if (bmp != null && key != null) {
			cleanCache();
			BtimapRef ref = new BtimapRef(bmp, referenceQueue, key);
			bitmapRefs.put(key, ref);
		}
	}

	public Bitmap checkHashMap(String netWorkPicUrl) {
		Bitmap bitmapImage = null;
		if (netWorkPicUrl != null && bitmapRefs.containsKey(netWorkPicUrl)) {
			BtimapRef ref = bitmapRefs.get(netWorkPicUrl);
			// Can be null with the key present, if the bitmap was cleared but its reference not
			// yet drained.
			bitmapImage = ref.get();
		}
		return bitmapImage;
	}

	public Bitmap checkNative(String netWorkPicUrl) {
		Bitmap bitmapImage = null;
		if (netWorkPicUrl != null && !netWorkPicUrl.equals("")) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			String picFileMd5 = Tools.MD5(netWorkPicUrl);
			if(SDCard.SDCardExist()){
				String nativePath = SDCard.getSDCardPath()+"/DANKE/cache_image/"+picFileMd5;
				File file = new File(nativePath);
				if(file.exists()){
					// A null decode is not stored by addCacheBitmap, so an unreadable file is read
					// again on each lookup.
					bitmapImage = BitmapFactory.decodeFile(nativePath, options);
					addCacheBitmap(bitmapImage, netWorkPicUrl);
				}
			}
		}
		return bitmapImage;
	}

	public Bitmap checkNetWork(String netWorkPicUrl) {
		Bitmap bitmapImage = null;
		if (netWorkPicUrl != null	&& !netWorkPicUrl.equals("")) {
			try {
				URL url = new URL(netWorkPicUrl);
				URLConnection conn  = NBSInstrumentation.openConnection((url.openConnection()));
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				bitmapImage = BitmapFactory.decodeStream(bis, null,null);
				bis.close();
				is.close();
				// Memory first so later lookups in this process hit the table; the file serves
				// later ones.
				if (bitmapImage != null) {
					addCacheBitmap(bitmapImage, netWorkPicUrl);
					cacheSdCardImage(bitmapImage, netWorkPicUrl);
				}
			} catch (Exception e) {
				return null;
			}
		}
		return bitmapImage;
	}

	/**
	 * Same storing as checkNetWork, but decoding at a requested size is left to ImageResizer, with
	 * no empty-URL check.
	 */
	public Bitmap checkNetWork(String netWorkPicUrl, int width, int height) {
		Bitmap bitmapImage = ImageResizer.decodeSampledBitmapFromNetWork(
				netWorkPicUrl, width, height);
		if (bitmapImage != null) {
			addCacheBitmap(bitmapImage, netWorkPicUrl);
			cacheSdCardImage(bitmapImage, netWorkPicUrl);
		}
		return bitmapImage;
	}

	private void cleanCache() {
		BtimapRef ref = null;
		// poll never blocks and hands back each cleared reference once.
		while ((ref = (BtimapRef) referenceQueue.poll()) != null) {
			bitmapRefs.remove(ref._key);
		}

	}

	/**
	 * Drops every memory entry and asks the VM to collect and finalize; SD-card files remain.
	 */
	public void clearCache() {
		cleanCache();
		bitmapRefs.clear();
		System.gc();
		System.runFinalization();
	}

	private void cacheSdCardImage(Bitmap bitmapImage, String netWorkPicUrl) {
		if (netWorkPicUrl != null && !netWorkPicUrl.equals("")) {
			String picFileMd5 = Tools.MD5(netWorkPicUrl);
			if (SDCard.SDCardExist()) {
				// Only a ".png" or ".PNG" suffix keeps PNG, where the quality value is ignored;
				// anything else is written as JPEG at quality 60.
				if (netWorkPicUrl.endsWith(".png") || netWorkPicUrl.endsWith(".PNG")) {
					format = Bitmap.CompressFormat.PNG;
				} else {
					format = Bitmap.CompressFormat.JPEG;
				}
				try {
					// Same hashed path checkNative reads. Any write failure is swallowed.
					FileOutputStream out = new FileOutputStream(SDCard.getSDCardPath()+"/DANKE/cache_image/"+ picFileMd5);
					bitmapImage.compress(format, 60, out);
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Starts from the smaller of the rounded height and width ratios, then raises it until the
	 * subsampled pixel count is at most twice the requested area. Example: 2000 wide by 1000 high,
	 * 100x100 requested, gives ratios 20 and 10, so 10. Then 2,000,000/100 = 20,000 equals the cap
	 * of 20,000, so 10 is returned. Returns 1 when neither side exceeds the request.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

}

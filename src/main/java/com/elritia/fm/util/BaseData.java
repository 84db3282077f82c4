/*
 * Holds process-wide state in static fields with their starting values, so any class can read or
 * change them without an instance; the two thread pools are built once, when the class first
 * loads, and every caller shares them.
 */
package com.elritia.fm.util;

import android.net.Uri;

import com.elritia.fm.cache.CacheInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseData {
	static final String TAG = "BaseData";

	public static String backServer;
	public static boolean hasStarted = false;
	public static boolean appRunning = false;
	public static Uri uri = null;
	public static CacheInfo cacheInfo = null;
	/**
	 * At most ten worker threads run at once; further tasks wait in the queue until a thread frees
	 * up, and the second pool caps at six the same way.
	 */
	public static ExecutorService executorService_1 = Executors
			.newFixedThreadPool(10);
	public static ExecutorService executorService_2 = Executors
			.newFixedThreadPool(6);
	public static int currentVolume = 0;
	public static String localId = "2";
	public static String localName = "";
	public static String channelId = "wradio";
	public static String isShowGJ = "1";
	public static String isShowHot = "1";
	public static String cType = null;
	public static String update = "1";
	public static boolean needPop = false;
	public static boolean isWoXiu = false;
	public static boolean loadWoXiu = false;
}

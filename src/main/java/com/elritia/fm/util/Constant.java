/*
 * Compile-time constants: broadcast action names, server endpoints, storage paths under /DANKE/,
 * category keys and the signing key. Most endpoints are BASE_URL joined to a path prefix and a
 * method name, so changing BASE_URL moves all of them, while the addresses spelled out in full do
 * not follow it. Because they are static final Strings, they are inlined into the classes that use
 * them, so those classes need recompiling after a change.
 */
package com.elritia.fm.util;

public class Constant {

	/**
	 * Holds the class name; TAG further down is a URL path fragment, not a log tag.
	 */
	static final String TAG_ = "Constant";
	public static final String APP_DOWNLOAD_SITE = "http://www.fmapp.example/";
	public static final String WTV_DOWNLOAD = "http://video.wcdma186.net/download/wtv.apk";
	public static final String WRADIO_DOWNLOAD = "http://url.cn/M2uw8K";
	public static final String XMLY_DOWNLOAD = "http://s1.xmcdn.com/apk/ximalaya.apk";
	public static final String BIG_PLAYER_ACTION = "com.elritia.fm.bigplayer";
	public static final String PACKAGE_NAME = "com.elritia.danke";
	public static final String ADS_URL = "http://fmserver.example/br.do?m=getTjApps";
	public static final String FM_NEXT = "com.elritia.fm.next";
	public static final String FM_STOP_ACTION = "com.elritia.fm.stop";
	public static final String PLAYER_ACTION = "com.elritia.fm.player";
	public static final String FAV_ACTION = "com.elritia.fm.fav";
	public static final String UN_FAV_ACTION = "com.elritia.fm.unfav";
	public static final String FM_ERROR = "com.elritia.fm.error";
	public static final String FM_START_ACTION = "com.elritia.fm.start";
	public static final String FM_NOTITY = "com.elritia.fm.notify";
	public static final String PERSONAL_ACTION = "com.elritia.fm.personalfm";
	public static final String[] U_TYPE = { "id_guonei", "id_bendi",
			"id_wangluo", "id_yinyue", "id_yule", "id_jingji", "id_xinwen",
			"id_guoji" };
	public static final String BASE_URL = "http://fmserver.example";

	/**
	 * These are path fragments that start at /DANKE/; the shot image file sits inside
	 * SHOT_IAMGE_DIR.
	 */
	public static final String WRADIO = "/DANKE/";
	public static final String SHOT_IAMGE_DIR = "/DANKE/shot/";
	public static final String CACHE_ADS = "/DANKE/cache_ads/";
	public static final String CACHE_IMAGE = "/DANKE/cache_image/";
	public static final String SHOT_IAMGE = "/DANKE/shot/shot.jpg";

	public static final String DETAULT_IMAGE = "http://img.fmserver.example/bag_radio_img/default_radio.png";
	/**
	 * Query prefix for the br.do endpoints; each constant below appends a method name, so CHANNEL
	 * is BASE_URL followed by /br.do?m=index.
	 */
	public static final String BR = "/br.do?m=";
	public static final String CHANNEL = BASE_URL + BR + "index";
	public static final String CATEGORY_LIST = BASE_URL + BR + "findByCategory";
	public static final String COLLECT = BASE_URL + BR + "collect";
	public static final String LOCATE = BASE_URL + BR + "getLocal";
	public static final String FEEDBACK = BASE_URL + BR + "advice";
	public static final String UPDATE = BASE_URL + BR + "version";
	public static final String RELATED_FM = BASE_URL + BR + "relatedRadio";
	public static final String GETHOTRADIOS = BASE_URL + BR + "getHotRadios";
	public static final String URL_STATUS = BASE_URL + BR + "urlStatus";
	public static final String GET_JM = BASE_URL + BR + "getJm";
	/**
	 * Prefix for the tag.do endpoints on the next three lines; SEARCH and the lines after it go
	 * back to BR.
	 */
	public static final String TAG = "/tag.do?m=";
	public static final String CLOUD_TAG = BASE_URL + TAG + "cloud";
	public static final String TAG_LIST = BASE_URL + TAG + "findRadio";
	public static final String ALL_TAG_LIST = BASE_URL + TAG + "page";
	public static final String SEARCH = BASE_URL + BR + "search";	
	public static final String DATA_ERROR = BASE_URL + BR + "dataError";	
	public static final String CHECK_DATA = BASE_URL + "/data.do?m=check";
	public static final String CMD = BASE_URL + "/data.do?m=cmd";
	/**
	 * The live video page that VideoLiveActivity shows.
	 */
	public static final String VIDEO_LIVE = BASE_URL + "/live.html";
	/**
	 * NetUtil appends this to the signed values before hashing them into the v parameter, so the
	 * server has to use the same value to check the hash.
	 */
	public static final String KEY = "YOUR_SIGN_KEY";

	/**
	 * Broadcast action names for update notices; as with the other actions, a receiver's filter
	 * has to match the string exactly.
	 */
	public static final String UPDATE_NM_ACTION = "com.elritia.fm.update.nm";
	public static final String UPDATE_NM_IMAGE_ACTION = "com.elritia.fm.update.nm.image";
	public static final String UPDATE_JM_ACTION = "com.elritia.fm.update.jm";
}

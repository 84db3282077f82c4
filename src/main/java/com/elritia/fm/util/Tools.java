/*
 * Static helpers whose only shared state is one private preferences file, fm_setting, which holds
 * the screens' boolean flags and the version and address of the downloaded station data. Every
 * getter supplies a default, so on a fresh install all flags read as true and the data version
 * reads as null. The device figures come from /proc, /sys or system services and fall back to the
 * text "unknown" instead of throwing, while shot and MD5 pass their failures to the caller.
 */
package com.elritia.fm.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.View;

import com.elritia.fm.entity.ScreenInfo;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Preference flags of the screens, hashing, the network check, screen size, the JSON check,
 * analytics events, the screenshot and the device figures the feedback screen reports.
 */
public class Tools {

	static final String TAG = "Tools";

	private static final String PREFS_NAME = "fm_setting";
	private static final String KEY_NOTIFY = "notify";
	private static final String KEY_SHARE = "share";
	private static final String KEY_PERSONAL = "personal";
	private static final String KEY_TIP = "tip";
	private static final String KEY_DATA_VERSION = "data_version";
	private static final String KEY_DATA_ADDRESS = "data_address";

	/**
	 * Figures the device does not offer are reported as this text.
	 */
	private static final String UNKNOWN = "unknown";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Whether push notices are on; on until the user switches them off in the settings.
	 */
	public static boolean getNotifyState(Context context) {
		return getPreferences(context).getBoolean(KEY_NOTIFY, true);
	}

	public static void saveNotifyState(Context context, boolean state) {
		// commit writes to disk before returning, so the flag is stored by the time the call ends;
		// the same holds for the other savers.
		getPreferences(context).edit().putBoolean(KEY_NOTIFY, state).commit();
	}

	/**
	 * Whether the share entry still shows its dot; true until the user has shared once.
	 */
	public static boolean getShareState(Context context) {
		return getPreferences(context).getBoolean(KEY_SHARE, true);
	}

	public static void saveShareState(Context context, boolean state) {
		getPreferences(context).edit().putBoolean(KEY_SHARE, state).commit();
	}

	/**
	 * Whether the personal stations entry still shows its dot; true until the user has opened it.
	 */
	public static boolean getPersonalState(Context context) {
		return getPreferences(context).getBoolean(KEY_PERSONAL, true);
	}

	public static void savePersonalState(Context context, boolean state) {
		getPreferences(context).edit().putBoolean(KEY_PERSONAL, state).commit();
	}

	/**
	 * Whether the rate-us tip may still be shown; true until one of its buttons was chosen.
	 */
	public static boolean getTipInfo(Context context) {
		return getPreferences(context).getBoolean(KEY_TIP, true);
	}

	public static void saveNoTip(Context context, boolean state) {
		getPreferences(context).edit().putBoolean(KEY_TIP, state).commit();
	}

	/**
	 * The version and address of the station data last downloaded, as {version, address}; an
	 * entry is null when nothing was saved.
	 */
	public static String[] getDataVersion(Context context) {
		SharedPreferences sp = getPreferences(context);
		return new String[] { sp.getString(KEY_DATA_VERSION, null),
				sp.getString(KEY_DATA_ADDRESS, null) };
	}

	public static void saveDataVersion(Context context, String version, String address) {
		// Both keys go into one edit and one commit, so the version and the address are stored
		// together.
		getPreferences(context).edit().putString(KEY_DATA_VERSION, version)
				.putString(KEY_DATA_ADDRESS, address).commit();
	}

	/**
	 * MD5 of the UTF-8 bytes of str, as 32 lower-case hex digits.
	 */
	public static String MD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking turns a signed byte into 0–255: byte -1 becomes 255, written "ff", and
				// byte 5 becomes 5, padded to "05", so each byte gives exactly two digits.
				int v = b & 0xff;
				if (v < 0x10) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(v));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The Java platform must provide both MD5 and UTF-8, so these exceptions are rethrown
			// unchecked instead of being declared.
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * True when there is an active network that is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no default network, and isConnected also rules out a
		// network that is still connecting.
		return info != null && info.isConnected();
	}

	/**
	 * The display size of activity in pixels.
	 */
	public static ScreenInfo getScreenInfo(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new ScreenInfo(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * True when str is a JSON object or a JSON array.
	 */
	public static boolean isValidateJson(String str) {
		if (str == null) {
			return false;
		}
		// Surrounding whitespace is dropped first, and the first character chooses the parser: "
		// [1,2] " is true, "abc" is false without parsing, and "{" fails to parse and is false.
		String s = str.trim();
		try {
			if (s.startsWith("{")) {
				new JSONObject(s);
				return true;
			} else if (s.startsWith("[")) {
				new JSONArray(s);
				return true;
			}
		} catch (JSONException e) {
		}
		return false;
	}

	/**
	 * Counts event with the station name and, when one was chosen, the category browsed to
	 * reach it (BaseData.cType).
	 */
	public static void setEventU(Context context, String event, String name) {
		Map<String, String> map = new HashMap<String, String>();
		// A null name is sent as an empty string, so the map never holds null.
		map.put("name", name == null ? "" : name);
		if (BaseData.cType != null) {
			map.put("type", BaseData.cType);
		}
		// Both event methods hand their map to the analytics library's MobclickAgent.onEvent under
		// the given event id.
		MobclickAgent.onEvent(context, event, map);
	}

	/**
	 * Counts event with the station name only.
	 */
	public static void setNormalEvent(Context context, String event, String name) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name == null ? "" : name);
		MobclickAgent.onEvent(context, event, map);
	}

	/**
	 * Saves what activity's window shows as a JPEG in file, creating its folder; the share
	 * screens attach it. Nothing is written while the window has no size.
	 */
	public static void shot(Activity activity, File file) throws IOException {
		View view = activity.getWindow().getDecorView();
		int width = view.getWidth();
		int height = view.getHeight();
		// A window that has not been laid out has zero size, and createBitmap rejects a zero size,
		// so nothing is written.
		if (width <= 0 || height <= 0) {
			return;
		}
		// RGB_565 uses two bytes per pixel and has no alpha, half the memory of ARGB_8888, which
		// is enough for a JPEG.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			// The result of mkdirs is not checked; if the folder cannot be made, the
			// FileOutputStream below throws.
			dir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
		} finally {
			// Closing and recycling sit in finally, so the stream is closed and the bitmap memory
			// freed even when compress throws.
			out.close();
			bitmap.recycle();
		}
	}

	/**
	 * How often the device has booted, from the system setting; 0 when the system does not keep
	 * the count.
	 */
	public static int getBootCount(Context context) {
		// Older systems lack Settings.Global, so 0 is returned without asking.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return 0;
		}
		// The default 0 also covers systems that have Settings.Global but no boot_count entry.
		return Settings.Global.getInt(context.getContentResolver(), "boot_count", 0);
	}

	/**
	 * Total memory from /proc/meminfo, formatted like "1.85 GB"; "unknown" when it cannot be read.
	 */
	public static String getTotalMemory(Context context) {
		String line = readFirstLine("/proc/meminfo");
		if (line == null) {
			return UNKNOWN;
		}
		// "MemTotal:        1937536 kB"
		String[] parts = line.trim().split("\\s+");
		if (parts.length < 2) {
			return UNKNOWN;
		}
		try {
			// Splitting the sample line on whitespace gives "MemTotal:", "1937536" and "kB";
			// 1937536 kB × 1024 = 1984036864 bytes, which formatFileSize then renders.
			long kb = Long.parseLong(parts[1]);
			return Formatter.formatFileSize(context, kb * 1024);
		} catch (NumberFormatException e) {
			return UNKNOWN;
		}
	}

	/**
	 * Memory currently available, formatted like "512 MB"; "unknown" when the system reports none.
	 */
	public static String getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return UNKNOWN;
		}
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// A zero or negative availMem is treated as not reported.
		if (mi.availMem <= 0) {
			return UNKNOWN;
		}
		return Formatter.formatFileSize(context, mi.availMem);
	}

	/**
	 * Highest CPU frequency in kHz as the kernel gives it; "unknown" when not offered.
	 */
	public static String getMaxCpuFreq() {
		return readFigure("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
	}

	/**
	 * Lowest CPU frequency in kHz as the kernel gives it; "unknown" when not offered.
	 */
	public static String getMinCpuFreq() {
		return readFigure("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
	}

	/**
	 * Current CPU frequency in kHz as the kernel gives it; "unknown" when not offered.
	 */
	public static String getCurCpuFreq() {
		return readFigure("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
	}

	private static String readFigure(String path) {
		String line = readFirstLine(path);
		// A missing file and a blank first line both give "unknown"; otherwise the trimmed figure
		// is returned as the kernel wrote it.
		if (line == null || line.trim().length() == 0) {
			return UNKNOWN;
		}
		return line.trim();
	}

	/**
	 * The first line of the file at path, or null when it cannot be read.
	 */
	private static String readFirstLine(String path) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			// Only the first line is read; a file that opens but is empty gives null, which
			// callers treat as unknown.
			return reader.readLine();
		} catch (IOException e) {
			return null;
		} finally {
			// Closed in finally, with close errors ignored, so the reader is released on every
			// path.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
}

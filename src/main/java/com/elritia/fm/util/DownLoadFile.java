/*
 * Downloads the directory JSON into a temporary .part file and parses it, and only then renames it
 * over the kept copy and records its version. The parser builds all five maps in local variables
 * and assigns them to FmApp's static fields together, so a failed parse leaves the earlier data in
 * place. readLocal reuses the same parser for the copy kept from an earlier run, and both paths
 * set FmApp.downLoadURL.
 */
package com.elritia.fm.util;

import android.content.Context;

import com.elritia.br.data.CatData;
import com.elritia.br.data.RadioData;
import com.elritia.br.data.UrlData;
import com.elritia.fm.FmApp;
import com.elritia.fm.entity.CheckData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The station directory file: fetched by downFile when data.do?m=check names a version other than
 * the kept one, kept in the app's files, and read into FmApp's station maps (radio_list,
 * radio_url_list, cat_list, cat_radio_list, tag_radio_list). readLocal reads the kept file at start
 * without fetching it. FmApp.radio_url_list is set last, since the screens take it as the sign
 * that the data is ready.
 */
public class DownLoadFile {

	static final String TAG = "DownLoadFile";

	static final String FILE_NAME = "radio_data.json";
	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds: 15 s each.
	 */
	static final int TIMEOUT = 15000;

	/**
	 * Fetches the file at checkData's address and reads it into FmApp. Only a file that reads
	 * completely replaces the kept one, and only then are its version and address kept
	 * (Tools.saveDataVersion). Blocks: call it off the main thread.
	 */
	public static void downFile(Context context, CheckData checkData) {
		if (checkData == null || checkData.getUrl() == null) {
			return;
		}
		File file = getFile(context);
		// Bytes go to radio_data.json.part, so an interrupted download never touches the kept
		// file.
		File part = new File(file.getPath() + ".part");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(checkData.getUrl()).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			// Any status other than 200 ends the attempt before a file is opened; the finally
			// block still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Closed in finally so that both streams are released even when a read or a write
				// throws; the outer catch then deletes the part.
				out.close();
				in.close();
			}
			// read parses the part and fills FmApp, and only after that succeeds is the part
			// renamed over the kept file. If either step fails, the part is deleted and the saved
			// version stays untouched, so the next check fetches the file again.
			if (!read(part) || !part.renameTo(file)) {
				part.delete();
				return;
			}
			Tools.saveDataVersion(context, checkData.getVersion(), checkData.getUrl());
			FmApp.downLoadURL = checkData.getUrl();
		} catch (IOException e) {
			part.delete();
		} catch (RuntimeException e) {
			// a malformed address
			part.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads the kept file into FmApp without fetching; true when it was there and read. Sets
	 * FmApp.downLoadURL to the kept address.
	 */
	public static boolean readLocal(Context context) {
		String[] version = Tools.getDataVersion(context);
		File file = getFile(context);
		// Without a saved version the file is ignored even when it is present, because the version
		// is saved only after a complete download.
		if (version[0] == null || !file.exists()) {
			return false;
		}
		if (!read(file)) {
			return false;
		}
		FmApp.downLoadURL = version[1];
		return true;
	}

	private static File getFile(Context context) {
		return new File(context.getFilesDir(), FILE_NAME);
	}

	/**
	 * Reads a directory file into FmApp; false, leaving FmApp as it was, when it is unreadable.
	 */
	private static boolean read(File file) {
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// Content that is not a JSON object throws JSONException, which makes read return
			// false.
			JSONObject root = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));

			HashMap<Long, RadioData> radios = new HashMap<Long, RadioData>();
			// getJSONObject throws when a section is absent, so each of the five sections is
			// required.
			JSONObject section = root.getJSONObject("radio_list");
			Iterator<String> keys = section.keys();
			while (keys.hasNext()) {
				JSONObject o = section.getJSONObject(keys.next());
				RadioData data = new RadioData();
				// getLong makes "i" mandatory, while optString turns a missing "n" or "m" into an
				// empty string.
				data.setI(o.getLong("i"));
				data.setN(o.optString("n"));
				data.setM(o.optString("m"));
				radios.put(data.getI(), data);
			}

			HashMap<Long, List<UrlData>> urls = new HashMap<Long, List<UrlData>>();
			section = root.getJSONObject("radio_url_list");
			keys = section.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray arr = section.getJSONArray(key);
				List<UrlData> list = new ArrayList<UrlData>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					UrlData data = new UrlData();
					data.setI(o.getLong("i"));
					// Here "n" is read with getString, so a URL entry without it fails the whole
					// file; a missing "r" becomes 0.
					data.setN(o.getString("n"));
					data.setR(o.optDouble("r", 0));
					list.add(data);
				}
				// Section keys are station ids written as text; a key that is not a number throws
				// NumberFormatException, which read also turns into false.
				urls.put(Long.parseLong(key), list);
			}

			HashMap<Long, List<CatData>> cats = new HashMap<Long, List<CatData>>();
			section = root.getJSONObject("cat_list");
			keys = section.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray arr = section.getJSONArray(key);
				List<CatData> list = new ArrayList<CatData>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					CatData data = new CatData();
					data.setI(o.getLong("i"));
					data.setN(o.optString("n"));
					data.setFn(o.optString("fn"));
					list.add(data);
				}
				cats.put(Long.parseLong(key), list);
			}

			HashMap<Long, List<RadioData>> catRadios = new HashMap<Long, List<RadioData>>();
			section = root.getJSONObject("cat_radio_list");
			keys = section.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Stations are looked up in the radios map built above, so radio_list has to be
				// parsed first; the same RadioData objects are shared across the maps.
				catRadios.put(Long.parseLong(key), getRadios(section.getJSONArray(key), radios));
			}

			HashMap<String, List<RadioData>> tagRadios = new HashMap<String, List<RadioData>>();
			section = root.getJSONObject("tag_radio_list");
			keys = section.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				tagRadios.put(key, getRadios(section.getJSONArray(key), radios));
			}

			// Assigned only after every section has parsed, so FmApp never holds a mix of old and
			// new maps.
			FmApp.radio_list = radios;
			FmApp.cat_list = cats;
			FmApp.cat_radio_list = catRadios;
			FmApp.tag_radio_list = tagRadios;
			FmApp.radio_url_list = urls;
			return true;
		} catch (IOException e) {
			return false;
		} catch (JSONException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The stations of radios named by the ids in arr, in order; unknown ids are left out.
	 */
	private static List<RadioData> getRadios(JSONArray arr, HashMap<Long, RadioData> radios)
			throws JSONException {
		List<RadioData> list = new ArrayList<RadioData>();
		for (int i = 0; i < arr.length(); i++) {
			// arr holds ids; for example, [3, 99] with only 3 in radios yields a one-element list.
			RadioData data = radios.get(arr.getLong(i));
			if (data != null) {
				list.add(data);
			}
		}
		return list;
	}
}

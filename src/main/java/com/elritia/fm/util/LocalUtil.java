/*
 * Looks up cached radio data in the static maps on FmApp by comparing each long key's decimal text
 * with the given id, using one linear scan per call.
 */
package com.elritia.fm.util;

import com.elritia.br.data.RadioData;
import com.elritia.br.data.UrlData;
import com.elritia.fm.FmApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalUtil {

	/**
	 * Returns an empty list when the map is null or no key matches, and null when the matched
	 * entry holds null; when the map exists, either empty result sends a type "4" report through
	 * NetUtil.setLocalDataState.
	 */
	public static List<UrlData> getUrlDatas(String id) {
		List<UrlData> datas = new ArrayList<UrlData>();
		long key;
		if (FmApp.radio_url_list != null) {
			Iterator<Long> iter = FmApp.radio_url_list.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				if ((key + "").equals(id)) {
					datas = FmApp.radio_url_list.get(key);
					break;
				}
			}
			if (datas == null || datas.size() == 0) {
				NetUtil.setLocalDataState("4", id, id);
			}
		}
		return datas;
	}

	/**
	 * Uses the same scan as getUrlDatas, but returns null when nothing matches and sends no
	 * report.
	 */
	public static RadioData getRadio(String id) {
		RadioData data = null;
		long key;
		if (FmApp.radio_list != null) {
			Iterator<Long> iter = FmApp.radio_list.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				if ((key + "").equals(id)) {
					data = FmApp.radio_list.get(key);
					break;
				}
			}
		}
		return data;
	}
}

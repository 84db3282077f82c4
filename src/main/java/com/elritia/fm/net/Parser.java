/*
 * Keeps the last envelope's tip and payload in static fields, so a caller reads the envelope and
 * then getRe before any other envelope read replaces them. The payload readers take that text,
 * look fields up with opt calls so a missing field becomes null, and return null for a null or
 * malformed payload instead of throwing.
 */
package com.elritia.fm.net;

import android.content.Context;
import android.widget.Toast;

import com.elritia.br.data.CategoryData;
import com.elritia.danke.R;
import com.elritia.fm.entity.AllTag;
import com.elritia.fm.entity.CheckData;
import com.elritia.fm.entity.IndexData;
import com.elritia.fm.entity.JMTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the API's replies. Every reply is an envelope {"state":0,"tip":"...","data":...}: state 0
 * is success, tip says what went wrong otherwise, data is the payload. getResult and
 * getResultNoTip read the envelope and keep its payload for getRe; the other methods read a
 * payload.
 */
public class Parser {

	static final String TAG = "Parser";

	/** What getResult and getResultNoTip return for a missing or unreadable reply. */
	public static final int NO_RESULT = -1;

	/**
	 * Volatile because envelope reads happen on both worker and main threads; each envelope read
	 * replaces both values.
	 */
	private static volatile String re;
	private static volatile String tip;

	/**
	 * The reply's state, 0 on success. A missing or unreadable reply gives NO_RESULT. Anything but
	 * success shows a toast: the reply's tip, or the no-data text.
	 */
	public static int getResult(Context context, String result) {
		int state = getResultNoTip(context, result);
		// A null context still gets the state, just without a toast.
		if (state != 0 && context != null) {
			// The server's tip is used only for a real state: {"state":2,"tip":"busy"} shows busy,
			// while {"state":2} or an unreadable reply shows the no-data text.
			String text = (state != NO_RESULT && tip != null && tip.length() > 0) ? tip
					: context.getResources().getString(R.string.no_get_data);
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
		return state;
	}

	/**
	 * Like getResult without the toast, so it may run off the main thread.
	 */
	public static int getResultNoTip(Context context, String result) {
		// Both are cleared first, so a failed read never leaves the previous payload for getRe.
		re = null;
		tip = null;
		if (result == null) {
			return NO_RESULT;
		}
		try {
			JSONObject obj = new JSONObject(result);
			// Valid JSON without a state counts as unreadable; a server state of -1 cannot be told
			// apart from it.
			if (!obj.has("state")) {
				return NO_RESULT;
			}
			// A non-numeric state throws and becomes NO_RESULT, with tip and re still null.
			int state = obj.getInt("state");
			tip = obj.optString("tip", null);
			Object data = obj.opt("data");
			// An object or array payload is kept as its JSON text, a string as itself and a JSON
			// null as null: "data":[1,2] gives "[1,2]".
			re = (data == null || data == JSONObject.NULL) ? null : data.toString();
			return state;
		} catch (JSONException e) {
			return NO_RESULT;
		}
	}

	/**
	 * The payload of the last reply read, as JSON text (a plain string as itself); null when it
	 * had none.
	 */
	public static String getRe() {
		return re;
	}

	/**
	 * A getJm payload: {"id","name","img","jmId","list":[{"id","name","startTime","duration",
	 * "actors":[{"name"}]}]}; null when unreadable.
	 */
	public static JMTable getJmTable(String re) {
		if (re == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(re);
			JMTable table = new JMTable();
			table.setId(obj.optString("id", null));
			table.setName(obj.optString("name", null));
			table.setImg(obj.optString("img", null));
			table.setJmId(obj.optString("jmId", null));
			List<JMTable.JMInfo> infos = new ArrayList<JMTable.JMInfo>();
			JSONArray list = obj.optJSONArray("list");
			if (list != null) {
				for (int i = 0; i < list.length(); i++) {
					// An element that is not an object throws, and the whole table becomes null.
					JSONObject o = list.getJSONObject(i);
					JMTable.JMInfo info = new JMTable.JMInfo();
					info.setId(o.optString("id", null));
					info.setName(o.optString("name", null));
					info.setStartTime(o.optString("startTime", null));
					info.setDuration(o.optString("duration", null));
					List<JMTable.Actor> actors = new ArrayList<JMTable.Actor>();
					JSONArray actorArr = o.optJSONArray("actors");
					if (actorArr != null) {
						for (int j = 0; j < actorArr.length(); j++) {
							JMTable.Actor actor = new JMTable.Actor();
							// An actor without a name is still added, with a null name.
							actor.setName(actorArr.getJSONObject(j).optString("name", null));
							actors.add(actor);
						}
					}
					info.setList(actors);
					infos.add(info);
				}
			}
			table.setInfos(infos);
			return table;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A list of stations, [{"id","name"}], as turntable entries; null when unreadable.
	 */
	public static List<IndexData> getIndexDatas(String re) {
		if (re == null) {
			return null;
		}
		try {
			JSONArray arr = new JSONArray(re);
			List<IndexData> list = new ArrayList<IndexData>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				// Only id and name come from the reply; the other two fields are always "" and 0.
				list.add(new IndexData(o.optString("id", null), o.optString("name", null), "", 0));
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A tag page: {"totalPage","list":[{"id","name","fn"}]}; null when unreadable.
	 */
	public static AllTag getAllTag(String re) {
		if (re == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(re);
			AllTag allTag = new AllTag();
			// totalPage is kept as text, whether the reply gives it as a number or a string.
			allTag.setTotalPage(obj.optString("totalPage", null));
			List<CategoryData> list = new ArrayList<CategoryData>();
			JSONArray arr = obj.optJSONArray("list");
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					CategoryData data = new CategoryData(o.optString("id", null), o.optString("name", null));
					data.setFn(o.optString("fn", null));
					list.add(data);
				}
			}
			allTag.setList(list);
			return allTag;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A check payload: {"version","url"}; null when unreadable.
	 */
	public static CheckData getCheckData(String re) {
		if (re == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(re);
			CheckData data = new CheckData();
			data.setVersion(obj.optString("version", null));
			data.setUrl(obj.optString("url", null));
			return data;
		} catch (JSONException e) {
			return null;
		}
	}
}

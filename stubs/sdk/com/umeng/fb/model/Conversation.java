// Stand-in for the Umeng feedback SDK: the feedback conversation, kept on the device only (in memory
// and in SharedPreferences). sync hands the replies added since the last sync to onSendUserReply;
// no developer replies ever arrive.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
	private static final String PREFS = "umeng_fb_stand_in";
	private static final String KEY_REPLIES = "replies";
	private static final String KEY_SYNCED = "synced";

	public interface SyncListener {
		void onSendUserReply(List<Reply> replyList);

		void onReceiveDevReply(List<DevReply> replyList);
	}

	private final SharedPreferences prefs;
	private final List<Reply> replies = new ArrayList<Reply>();
	private int synced;

	public Conversation(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		try {
			JSONArray array = new JSONArray(prefs.getString(KEY_REPLIES, "[]"));
			for (int i = 0; i < array.length(); i++) {
				replies.add(new Reply(array.getString(i)));
			}
		} catch (JSONException e) {
			replies.clear();
		}
		synced = Math.min(prefs.getInt(KEY_SYNCED, 0), replies.size());
	}

	public List<Reply> getReplyList() {
		return replies;
	}

	public synchronized void addUserReply(String content) {
		replies.add(new Reply(content));
		save();
	}

	public void sync(SyncListener listener) {
		List<Reply> sent;
		synchronized (this) {
			sent = new ArrayList<Reply>(replies.subList(synced, replies.size()));
			synced = replies.size();
			save();
		}
		if (listener != null) {
			listener.onSendUserReply(sent);
			listener.onReceiveDevReply(new ArrayList<DevReply>());
		}
	}

	private void save() {
		JSONArray array = new JSONArray();
		for (Reply r : replies) {
			array.put(r.getContent());
		}
		prefs.edit().putString(KEY_REPLIES, array.toString()).putInt(KEY_SYNCED, synced).commit();
	}
}

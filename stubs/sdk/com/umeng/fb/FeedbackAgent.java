// Stand-in for the Umeng feedback SDK: gives the conversation kept on the device (loaded from and
// saved to SharedPreferences by Conversation) and holds the user's contact details. There is no
// feedback server, so sync() has nothing to send.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
	private final Context context;
	private Conversation conversation;
	private UserInfo userInfo;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public Conversation getDefaultConversation() {
		if (conversation == null) {
			conversation = new Conversation(context);
		}
		return conversation;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo info) {
		userInfo = info;
	}

	/** The conversation is already stored on the device; its own sync reports what was sent. */
	public void sync() {
	}
}

// Stand-in for the Umeng feedback SDK: one message of a conversation, here one the user wrote.
package com.umeng.fb.model;

public class Reply {
	private String content;

	public Reply(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}

// Stand-in for the Umeng feedback SDK: a reply from the developer. There is no developer side here,
// so none is ever created.
package com.umeng.fb.model;

public class DevReply extends Reply {
	public DevReply(String content) {
		super(content);
	}
}

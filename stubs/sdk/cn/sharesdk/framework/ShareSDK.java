// Stand-in for ShareSDK: nothing to set up, since sharing goes through Android's own chooser
// (see cn.sharesdk.onekeyshare.OnekeyShare).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}

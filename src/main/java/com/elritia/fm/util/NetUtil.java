/*
 * Sends fire-and-forget status reports to the server: each call starts its own thread, which posts
 * form fields plus a "v" field holding the MD5 of selected values followed by Constant.KEY; the
 * response is discarded.
 */
package com.elritia.fm.util;

import com.elritia.fm.FmApp;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.net.HttpCon;

public class NetUtil {

	static final String TAG = "NetUtil";

	public static void setFmPlayerState(final String rId, final String uId,
			final String rs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				new HttpCon().getHttpPostReponse(Constant.URL_STATUS,
						new Parmas("rId", rId), new Parmas("uId", uId),
						new Parmas("rs", rs), new Parmas("v", Tools.MD5(rId
								+ uId + rs + Constant.KEY)));
			}
		}).start();
	}

	public static void setLocalDataState(final String type, final String id,
			final String name) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Type "1" sends name and any other type sends id, each followed by a comma and
				// FmApp.downLoadURL; only type goes into the signature.
				new HttpCon().getHttpPostReponse(
						Constant.DATA_ERROR,
						new Parmas("type", type),
						new Parmas("data", type.equals("1") ? name + ","
								+ FmApp.downLoadURL : id + ","
								+ FmApp.downLoadURL),
						new Parmas("v", Tools.MD5(type + Constant.KEY)));
			}
		}).start();

	}
}

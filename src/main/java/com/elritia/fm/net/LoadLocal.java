/*
 * Runs a data version check on a new background thread, sending the channel id and a signed value.
 * When the reply's flag is 0 and parses into CheckData, the file is downloaded if the stored
 * version is missing or differs from the server's. Otherwise the stored URL, version[1], becomes
 * FmApp.downLoadURL.
 */
package com.elritia.fm.net;

import android.content.Context;

import com.elritia.fm.FmApp;
import com.elritia.fm.entity.CheckData;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.DownLoadFile;
import com.elritia.fm.util.Tools;

public class LoadLocal {


	public static void loadCheckData(final Context context){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] version = Tools.getDataVersion(context);
				String re = new HttpCon().getHttpPostReponse("http://api.example/data.do?m=check",
						new Parmas("v", Tools.MD5("SIGN_SALT_PLACEHOLDER")),new Parmas("qd",BaseData.channelId));

				int flag = Parser.getResultNoTip(context, re);
				if(flag == 0){
					CheckData checkData = Parser.getCheckData(Parser.getRe());
					if(checkData != null){
						// version[0] is the stored data version; a null there counts as out of
						// date and always triggers the download.
						if((version[0] == null) || (!version[0].equals(checkData.getVersion()))){
							DownLoadFile.downFile(context,checkData);
						}else {
							FmApp.downLoadURL = version[1];
						}
					}
				}
			}
		}).start();;
	}

}

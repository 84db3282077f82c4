/*
 * Receives push messages, parses each JSON message and raises a notification through NoticeBar
 * with its title, description and radio id. Messages of type "1" also carry a station in a nested
 * data string. That station is parsed into the shared FmApp.radioData and FmApp.urlData before the
 * notice is shown, so whatever reads those fields later sees the pushed station. A static
 * HotListener slot is also kept here for callers to register through setListener.
 */
package com.elritia.fm.receiver;

import android.content.Context;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.elritia.br.data.RadioData;
import com.elritia.br.data.UrlData;
import com.elritia.fm.FmApp;
import com.elritia.fm.entity.HotProgram;
import com.elritia.fm.nm.NoticeBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {

    public static final String TAG = "MyPushMessageReceiver";

    /**
     * Bind, tag and unbind results are ignored; only onMessage does any work.
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> sucessTags,
            List<String> failTags, String requestId) {

    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {

    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        // Null or empty messages are dropped with no notice and no log entry.
        if (message != null && !"".equals(message)) {
            try {
                // A JSONException in the outer parse, such as a missing title, desc, radioId or
                // type key, skips the notice entirely and is only logged under TAG.
                JSONObject json = new JSONObject(message);
                String title = json.getString("title");// 推送标题
                String content = json.getString("desc");// 推送内容
                String id = json.getString("radioId");// 推送电台
                String type = json.getString("type");// 类型
                // Only type "1" carries a station; every other type goes straight to the notice.
                if ("1".equals(type)) {
                    String data = json.getString("data");
                    // The data value may arrive as the text "null" as well as empty, so both are
                    // rejected before parsing.
                    if (data != null && !data.equals("null") && !data.equals("")) {
                        JSONObject jsonData = new JSONObject(data);
                        // The shared station is replaced before its fields are read, so a failure
                        // in the inner try leaves a partly filled RadioData in FmApp.
                        FmApp.radioData = new RadioData();
                        try {
                            FmApp.radioData.setI(Long.parseLong(jsonData.getString("id")));
                            FmApp.radioData.setN(jsonData.getString("name") == null ? "" : jsonData.getString("name"));
                            FmApp.radioData.setM(jsonData.getString("img") == null ? "" : jsonData.getString("img"));
                            String urlListStr = jsonData.getString("urlList");
                            if (urlListStr != null && !urlListStr.equals("null")
                                    && !urlListStr.equals("")) {
                                JSONArray dataArray = new JSONArray(urlListStr);
                                // The URL list is rebuilt only when urlList is present; otherwise
                                // FmApp.urlData keeps its earlier value alongside the new station.
                                FmApp.urlData = new ArrayList<UrlData>();
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject urlObj = dataArray.getJSONObject(i);
                                    UrlData urlData = new UrlData();
                                    urlData.setI(Long.parseLong(urlObj.getString("id")));
                                    urlData.setN(urlObj.getString("url"));
                                    // Each rate arrives as a string and is parsed to a double, so
                                    // "64" becomes 64.0; a non-numeric rate ends the list at that
                                    // entry.
                                    urlData.setR(Double.parseDouble(urlObj.getString("rate")));
                                    FmApp.urlData.add(urlData);
                                }

                            }
                        } catch (Exception e) {
                            // Errors in the station part are logged here but do not stop the
                            // notice below.
                            Log.e("Exception", e.toString());
                        }
                    }
                }
                // Reached for every type once the four outer keys have parsed, including after a
                // station parse failure.
                new NoticeBar(context).notice(title, content, id);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }

        }
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description,
            String customContentString) {

    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucessTags,
            List<String> failTags, String requestId) {

    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {

    }

    /**
     * One process-wide listener slot; each setListener call replaces the previous listener, and
     * passing null clears it.
     */
    public static HotListener mListener;

    public static void setListener(HotListener listener) {
        mListener = listener;
    }

    public interface HotListener {
        public void updateHot(List<HotProgram> hotPrograms);
    }
}

/*
 * Drives a settings screen: cache size readout, push-notification switch, version label, rows that
 * open other screens or start a share, update check or store page, and an auto-advancing ad
 * carousel. onResume decides whether the carousel shows; it loads cached ad images from the SD
 * card and also fetches a fresh list in an AsyncTask. Worker threads, the Timer and the fetch
 * never touch views directly; they post numbered messages to clearHandler, and handleMessage
 * rebuilds pages through addDataToPage and reschedules the timer on the main thread. mList,
 * currentItem, isLoading and the static downloading flag are shared between these threads and
 * callbacks. Tapping an ad launches its app, or downloads and opens its APK when launching fails.
 */
package com.elritia.fm.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.android.pushservice.PushManager;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.elritia.danke.R;
import com.elritia.fm.AboutActivity;
import com.elritia.fm.FeedBackActivity;
import com.elritia.fm.HomeFragmentActivity;
import com.elritia.fm.PersonalFMActivity;
import com.elritia.fm.adapter.AdsAdapter;
import com.elritia.fm.entity.AdsInfo;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.entity.ScreenInfo;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.SDCard;
import com.elritia.fm.util.Tools;
import com.elritia.fm.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements adsClick so the adapter reports banner taps to adsOnclick, and Handler.Callback so
 * every message sent to clearHandler lands in handleMessage on the thread that built the handler.
 */
public class SettingFragment extends Fragment implements AdsAdapter.adsClick,Handler.Callback {

    /**
     * Kept across onCreateView calls so the layout is inflated, wired and sized only once per
     * fragment instance.
     */
    private View view;
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    static final String TAG = "SettingFragment";
    private ViewPager adWtv;
    RelativeLayout.LayoutParams params;
    /**
     * Ads currently shown; index i matches page i in mViews and dot i in mImageButtons, and
     * adsOnclick reads it by page position.
     */
    List<AdsInfo> mList ;
    private AdsAdapter adapter;
    private LinearLayout ll;
    /**
     * Set true on the background thread in LoadAdsImageFromNetwork and cleared only by messages 2
     * and 3, so onResume does not start a second fetch while one is pending.
     */
    private boolean isLoading = false;
    Timer timer;
    /**
     * Page counter raised by the timer thread and applied modulo the page count; the counter
     * itself is never wrapped, only reset to 0 by startTimer and stopTimer.
     */
    private int currentItem ;
    private myTask task;
    private Handler clearHandler;

    private TextView acs_cl_tv;
    private TextView version;
    private View updateView;
    private View scoreView;
    private View switchView;
    private View shareView;
    private View aboutView;
    private View backView;
    private View feedbackView;
    private View personalView;

    private View personal_flag;
    private ImageView circleDot;

    private ImageView swImage;
    private List<View> mViews;
    private List<ImageButton> mImageButtons;

    /**
     * Static, so one flag covers every instance of this fragment; it blocks a second APK download
     * while one is running.
     */
    private static boolean downloading = false;

    boolean state;
    /**
     * Filled on the fetch thread and handed to mList when message 3 is handled.
     */
    private List<AdsInfo> mInfos;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // First call inflates and wires the layout; later calls return the same view tree with its
        // state intact.
        if(view == null){
            view = inflater.inflate(R.layout.ac_setting, container, false);
            initView();
            initShare();
        }
        // A reused view can still be attached to the previous container, and adding a view that
        // already has a parent throws IllegalStateException, so it is detached first.
        ViewGroup vg = (ViewGroup) view.getParent();
        if(vg!=null){
            vg.removeView(view);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        if(getActivity() == null){
            ((HomeFragmentActivity)getActivity()).removeNormalListFragmentFromStack();
        }
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an SD card the cache label keeps whatever text it had.
        if(SDCard.SDCardExist()){
            File f = new File(SDCard.getSDCardPath()+"/DANKE/");
            try {
                fileSize = getFileSize(f);
                DecimalFormat df = new DecimalFormat();
                String style = "0.0";
                df.applyPattern(style);
                // Example: 5,242,880 bytes / 1024 / 1024 = 5.0, shown as "5.0M"; the "0.0" pattern
                // always gives one decimal.
                acs_cl_tv.setText(df.format(fileSize * 1.0 / 1024.0 / 1024.0) + "M");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Three cases: ads not loaded yet, ads already loaded, or the carousel disabled by
        // BaseData.loadWoXiu.
        if(BaseData.loadWoXiu ){
            // Nothing loaded yet: hide the banner, show the SD cache at once when it exists
            // (message 2), and always fetch the current list, which message 3 later swaps in.
            if (mList == null || mList.size() <= 0) {
                if (!isLoading && BaseData.loadWoXiu) {
                    ll.setVisibility(View.GONE);
                    adWtv.setVisibility(View.GONE);
                    if(LoadAdsImageFromSD()){
                        clearHandler.sendEmptyMessage(2);
                    }
                    new LoadAdsImage().execute();
                }
            } else if (BaseData.loadWoXiu && !isLoading) {
                ll.setVisibility(View.VISIBLE);
                adWtv.setVisibility(View.VISIBLE);
                startTimer();
            }
        }else if(!BaseData.loadWoXiu){
            ll.setVisibility(View.GONE);
            adWtv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // Cancels the pending tick so no message 1 is posted after the screen is hidden.
        stopTimer();
        super.onStop();
    }

    /**
     * Must run before onResume, since it creates clearHandler, ll, adWtv and the collections that
     * onResume and addDataToPage use.
     */
    private void initView() {
        state = Tools.getNotifyState(getActivity());
        currentItem = 0;
        ((ImageView) view.findViewById(R.id.title_icon)).setImageResource(R.drawable.s_fm_default_img);
        // Built here on the main thread, so messages from the Timer and worker threads are handled
        // on the UI thread where views may be changed.
        clearHandler = new Handler(this);

        backView = view.findViewById(R.id.ac_back_view);
        backView.setOnTouchListener(itemTouchListem);

        feedbackView = view.findViewById(R.id.acs_feedback);
        feedbackView.setOnTouchListener(itemTouchListem);

        aboutView = view.findViewById(R.id.acs_about);
        aboutView.setOnTouchListener(itemTouchListem);

        shareView = view.findViewById(R.id.acs_share);
        shareView.setOnTouchListener(itemTouchListem);

        switchView = view.findViewById(R.id.acs_notify);

        personalView = view.findViewById(R.id.acs_personal);
        personalView.setOnTouchListener(itemTouchListem);

        switchView.setOnTouchListener(itemTouchListem);

        updateView = view.findViewById(R.id.acs_update);
        // The update row shows only when BaseData.update is exactly "1".
        updateView.setVisibility("1".equals(BaseData.update) ? View.VISIBLE : View.GONE);
        updateView.setOnTouchListener(itemTouchListem);

        personal_flag = view.findViewById(R.id.pl_circle_flag);
        personal_flag.setVisibility(Tools.getPersonalState(getActivity())?View.VISIBLE:View.GONE);

        circleDot = (ImageView) view.findViewById(R.id.circle_flag);
        boolean shareState = Tools.getShareState(getActivity());
        circleDot.setVisibility(shareState?View.VISIBLE:View.GONE);
        scoreView = view.findViewById(R.id.acs_score);
        scoreView.setOnTouchListener(itemTouchListem);

        acs_cl_tv = (TextView) view.findViewById(R.id.acs_cl_tv);

        swImage = (ImageView) view.findViewById(R.id.acs_n_image);
        swImage.setOnTouchListener(itemTouchListem);
        swImage.setBackgroundResource(state?R.drawable.switch_on:R.drawable.switch_off);
        version = (TextView) view.findViewById(R.id.acs_c_version);
        version.setText(getResources().getString(R.string.current_version) + getVersionName());


        adWtv = (ViewPager) view.findViewById(R.id.ad_pager);
        // Swaps ViewPager's private mScroller for a FixedSpeedScroller so every page change takes
        // 1000 ms; if the field cannot be reached, the exception is ignored and the default
        // scroller stays.
        try {
            Field mField;
            mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            FixedSpeedScroller mScroller = new FixedSpeedScroller(adWtv.getContext(), new AccelerateInterpolator());
            mField.set(adWtv, mScroller);
            mScroller.setmDuration(1000);
        } catch (Exception e) {
        }

        adWtv.setPageTransformer(true, new RightInTransformer());
        ll = (LinearLayout) view.findViewById(R.id.flag);
        mList = new ArrayList<>();
        mViews = new ArrayList<>();
        mImageButtons = new ArrayList<>();

        adapter = new AdsAdapter(this,mViews);
        //计算出控件的高与宽
        ScreenInfo sc = Tools.getScreenInfo(getActivity());
        params = (RelativeLayout.LayoutParams) adWtv.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Keeps a 720:300 width-to-height ratio: a 1080 px wide screen gives 1080 * 300 / 720 =
        // 450 px.
        params.height = (int)((float)(sc.getWidth())*300f/720f);
        adWtv.setLayoutParams(params);
        adWtv.setAdapter(adapter);
        adWtv.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // Resets every dot, then marks the selected one; this needs exactly one dot per page,
            // as addDataToPage builds them.
            @Override
            public void onPageSelected(int position) {
                currentItem = position;
                int len = mImageButtons.size();
                for (int i = 0; i < len; i++) {
                    mImageButtons.get(i).setBackgroundResource(R.drawable.circle_no_check);
                }
                mImageButtons.get(position).setBackgroundResource(R.drawable.circle_checked);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * With ads in mList, rebuilds one ImageView and one dot per ad, hands the pages to the adapter
     * and restarts the timer. With none, it tries the SD cache, which posts message 2 and calls
     * back here, or hides the banner. It returns when detached, because the views need the
     * Activity as Context.
     */
    public void addDataToPage() {
        if(getActivity() == null){
            return;
        }
        if (mList != null && mList.size() > 0) {
            // All three collections are cleared first so successive calls, such as message 2 and
            // then message 3, do not duplicate pages or dots.
            mViews.clear();
            mImageButtons.clear();
            ll.removeAllViews();
            int len = mList.size();
            for (int index = 0; index < len; index++) {
                ImageView v = new ImageView(getActivity());
                //计算出控件的高与宽
                ScreenInfo sc = Tools.getScreenInfo(getActivity());
                // getLayoutParams returns the pager's own params object, so every page shares that
                // one instance and its height formula.
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) adWtv.getLayoutParams();
                imageParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                imageParams.height = (int)((float)(sc.getWidth())*300f/720f);
                v.setLayoutParams(imageParams);
                v.setImageBitmap(mList.get(index).getBitmap());
                ImageButton b = new ImageButton(getActivity());
                // The dot's id is its page index.
                b.setId(index);
                // Each dot is 10 x 10 px with a 10 px right margin.
                RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(10, 10);
                bParams.setMargins(0, 0, 10, 0);
                if (index == 0) {
                    b.setBackgroundResource(R.drawable.circle_checked);
                } else {
                    b.setBackgroundResource(R.drawable.circle_no_check);
                }
                b.setLayoutParams(bParams);
                ll.addView(b);

                mImageButtons.add(b);
                mViews.add(v);
            }

            if (adapter == null) {
                adapter = new AdsAdapter(this, mViews);
            }

            adapter.setList(mViews);
            adWtv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // startTimer resets currentItem to 0, so auto-advance counts from the first page
            // again.
            startTimer();
        }else{
            if(LoadAdsImageFromSD()){
                clearHandler.sendEmptyMessage(2);
            }else{
                ll.setVisibility(View.INVISIBLE);
                adWtv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Decodes every file in cache_ads and pairs it with the AdsInfo that BaseData.cacheInfo
     * returns for the file name, which saveBitmapToSD sets to Tools.MD5 of the download URL.
     * Returns true only when at least one entry was loaded; mList is cleared before loading, so
     * earlier contents are gone even when it returns false.
     */
    private boolean LoadAdsImageFromSD() {
        boolean result = false;
        File f = new File(SDCard.getSDCardPath()+"/DANKE/cache_ads/");
        // A missing folder is created so later saves have a place to go; there is nothing to load
        // yet.
        if(!f.exists()){f.mkdirs();return false;}
        // A plain file where the folder belongs is replaced by an empty folder.
        if(f.isFile()){f.delete();f.mkdirs();return false;}
        File[] list = f.listFiles();
        if(list == null || list.length <=0){return false;}
        if(mList == null){
            mList = new ArrayList<AdsInfo>();
        }
        mList.clear();
        for (File file : list) {
            AdsInfo info;
            try {
                info = new AdsInfo();
                FileInputStream imgInputStream = new FileInputStream(file);
                Bitmap b = BitmapFactory.decodeStream(imgInputStream);
                imgInputStream.close();
                info = BaseData.cacheInfo.getAdsInfo(file.getName());
                // One file without cached info makes the whole call return false, leaving in mList
                // only the entries added before it.
                if(info == null){return false;}
                info.setBitmap(b);
                mList.add(info);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(mList.size()>0 && mList != null){
            result = true;
        }
        return  result;
    }

    /**
     * Cancels and drops the Timer and its task and resets the counter; a second call changes
     * nothing more.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        currentItem = 0;
    }

    /**
     * The first advance comes after 5000 ms; handleMessage schedules each later one at 3000 ms. A
     * cancelled Timer cannot take new tasks, so both are created anew.
     */
    public void startTimer() {
        stopTimer();
        timer = new Timer();
        task = new myTask();
        currentItem = 0;
        timer.schedule(task, 5000);
    }

    /**
     * Returns null when package info is not found, so the label would read the prefix followed by
     * "null".
     */
    private String getVersionName() {
        String version = null;
        PackageManager packageManager = getActivity().getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Deletes the image cache on a worker thread, then message 0, handled by the final branch of
     * handleMessage, resets the size label.
     */
    public void clearCache(){
        new Thread(new Runnable(){

            @Override
            public void run() {
                deleteCacheFile(new File(SDCard.getSDCardPath() + "/DANKE/cache_image/"));
                clearHandler.sendEmptyMessage(0);
            }}).start();
    }

    private long fileSize = 0;
    /**
     * Sums file lengths recursively; listFiles returns null for a missing path or a non-directory,
     * giving 0.
     */
    public long getFileSize(File f) throws Exception {
        long size = 0;
        File flist[] = f.listFiles();
        if(flist != null){
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSize(flist[i]);
            } else {
                size = size + flist[i].length();
            }
        }
        return size;
        }else{
            return 0;
        }
    }

    /**
     * Deletes files only; directories, including the root, are kept, so the folder tree stays in
     * place.
     */
    private void deleteCacheFile(File file){
        if (file.isFile()) {
            file.delete();
            return;
        }
            File[] list = file.listFiles();
            if(list != null){
                for(File f: list){
                    deleteCacheFile(f);
                }
            }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            // A null timer means stopTimer ran after this tick was posted; dropping the message
            // ends the cycle.
            if (timer == null) {
                return false;
            }
            if (task != null) {
                task = null;
            }
            // A TimerTask can be scheduled only once, so each round needs a new one.
            task = new myTask();
            if (mViews == null || mViews.size() == 0) {
                stopTimer();
            } else {
                // Example with 3 pages: ticks raise currentItem to 1, 2, 3, 4, and the pages shown
                // are 1, 2, 0, 1.
                adWtv.setCurrentItem(currentItem % mViews.size());
                timer.schedule(task, 3000);
            }
        } else if(msg.what == 2){
            isLoading = false;
            ll.setVisibility(View.VISIBLE);
            adWtv.setVisibility(View.VISIBLE);
            addDataToPage();
        }else if(msg.what == 3){
            isLoading = false;
            if (mList != null) {
                mList.clear();
            }
            // If the fetch never produced a list, mInfos and so mList are null, and addDataToPage
            // falls back to the SD cache, which creates a new list.
            mList = mInfos;
            ll.setVisibility(View.VISIBLE);
            adWtv.setVisibility(View.VISIBLE);
            addDataToPage();
        }else{
            // The cache was just emptied, so 0 is shown as "0.0M".
            fileSize=0;
            DecimalFormat df = new DecimalFormat();
            String style = "0.0";
            df.applyPattern(style);
            String fileSizeStr = df.format(fileSize * 1.0 / 1024.0 / 1024.0) + "M";
            acs_cl_tv.setText(fileSizeStr);
        }
        return false;
    }

    /**
     * Runs on the Timer thread, so it only bumps the counter and posts message 1; the page change
     * happens on the main thread.
     */
    public class myTask extends TimerTask {
        @Override
        public void run() {
            currentItem++;
            clearHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the analytics page session and halts the carousel while the fragment is not in
        // front.
        MobclickAgent.onPause(getActivity());
        stopTimer();
    }

    OnekeyShare oks ;
    /**
     * Builds one OnekeyShare setup when the view is first created; showShare only displays it, so
     * this must run first.
     */
    private void initShare() {
        ShareSDK.initSDK(getActivity());
        oks = new OnekeyShare(getActivity());
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        // 通知栏标题
        oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
        // 标题的内容
        oks.setTitle(getString(R.string.share));
        // titleUrl是标题的网络链接
        oks.setTitleUrl("http://www.share-site.example/");
        // text是分享文本
        oks.setText(getString(R.string.share_content)+"http://url.cn/M2uw8K");
        // imagePath是图片的本地路径
        oks.setImagePath(SDCard.getSDCardPath() + "/DANKE/shot/shot.jpg");//确保SDcard下面存在此张图片
        // url是分享的链接
        oks.setUrl("http://www.share-site.example/");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl("http://www.share-site.example/");
        // 静默分享模式
        oks.setSilent(true);
    }

    /**
     * Relies on oks having been built by initShare in onCreateView.
     */
    private void showShare() {
        oks.show(getActivity());
    }

    /**
     * One listener serves every row, matching the touched view by identity on ACTION_UP. Returning
     * false leaves the touch unconsumed, so other handling of the event still runs.
     */
    View.OnTouchListener itemTouchListem = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == event.ACTION_UP) {
                if (v == personalView) {
                    // Opening the personal page clears its saved new-item marker and hides the dot
                    // right away.
                    Tools.savePersonalState(getActivity(), false);
                    personal_flag.findViewById(R.id.pl_circle_flag).setVisibility(View.GONE);
                    getActivity().startActivity(new Intent(getActivity(), PersonalFMActivity.class));
                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                } else if (v == backView) {
                    ((HomeFragmentActivity)getActivity()).removeNormalListFragmentFromStack();
                } else if (v == feedbackView) {
                    getActivity().startActivity(new Intent(getActivity(), FeedBackActivity.class));
                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                } else if (v == aboutView) {
                    getActivity().startActivity(new Intent(getActivity(), AboutActivity.class));
                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                } else if (shareView == v) {
                    showShare();
                    // Sharing likewise clears the saved share marker and its dot.
                    Tools.saveShareState(getActivity(), false);
                    circleDot.setVisibility(View.GONE);
                } else if (v == updateView) {
                    // The listener is set before forceUpdate so this manual check reports through
                    // a dialog or toasts; status values other than 0 to 3 do nothing.
                    UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

                        @Override
                        public void onUpdateReturned(int updateStatus,
                                UpdateResponse updateInfo) {
                            switch (updateStatus) {
                            case 0: // has update
                                UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
                                break;
                            case 1: // has no update
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.already_new_version), Toast.LENGTH_SHORT).show();
                                break;
                           case 2: // none wifi
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.update_only_wifi), Toast.LENGTH_SHORT).show();
                                break;
                            case 3: // time out
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.time_out), Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    });
                    UmengUpdateAgent.forceUpdate(getActivity());
                } else if (v == swImage) {
                    // Reads the saved state, not the field, so the toggle always flips the stored
                    // value. Turning off stops push work; turning on restarts it with the api_key
                    // meta-data read by Utils.getMetaValue.
                    state = Tools.getNotifyState(getActivity());
                    if (state) {
                        swImage.setBackgroundResource(R.drawable.switch_off);
                        Tools.saveNotifyState(getActivity(), false);
                        PushManager.stopWork(getActivity());
                    } else {
                        swImage.setBackgroundResource(R.drawable.switch_on);
                        Tools.saveNotifyState(getActivity(), true);
                        PushManager.startWork(getActivity().getApplicationContext(), 0,
                                Utils.getMetaValue(getActivity(), "api_key"));
                    }
                } else if (v == scoreView) {
                    // Starting the market intent throws ActivityNotFoundException when no app
                    // handles it; the exception is swallowed and nothing happens.
                    try {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                        storeIntent.setData(Uri.parse("market://details?id=com.elritia.fm"));
                        getActivity().startActivity(storeIntent);
                    } catch (Exception e) {
                    }
                }
            }
            return false;
        }
    };

    /**
     * Pages at or left of center show unchanged; the page coming in from the right is shifted back
     * by its own offset, so it stays in place while fading and shrinking from full size to half.
     */
    public class RightInTransformer implements ViewPager.PageTransformer {

        private static final float MIN_SCALE = 0.5f;

        @Override
        public void transformPage(View view, float position) {

            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)

                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]

                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]

                view.setAlpha(1 - position);
                view.setTranslationX(pageWidth * -position);
                // Example at position 0.5: alpha 0.5, translationX -0.5 * width, scale 0.5 + 0.5 *
                // 0.5 = 0.75; at 1.0, alpha 0 and scale 0.5.
                float scaleFactor = (MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position)));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]

                view.setAlpha(0);

            }

        }
    }

    /**
     * Fetches the ad list off the main thread, then posts message 3 whether or not the fetch
     * succeeded; handleMessage takes whatever mInfos holds.
     */
    public class LoadAdsImage extends AsyncTask<Integer, Void, Integer>{
        @Override
        protected void onPostExecute(Integer i) {
		    try {
                clearHandler.sendEmptyMessage(3);
                super.onPostExecute(i);
            } catch (NullPointerException e) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Integer doInBackground(Integer... arg0) {
		    LoadAdsImageFromNetwork();
            return 0;
        }

        /**
         * Requests the JSON, and for each element of "data" downloads its "img", saves it and,
         * only when the save succeeds, records it in BaseData.cacheInfo and mInfos. Its return
         * value is not used by doInBackground.
         */
        private boolean LoadAdsImageFromNetwork(){
            boolean result = true;
            isLoading = true;
            String infoString = getAdsInfoJson();
            if(infoString == null){
		        result = false;
                return result;
            };
            try {
                JSONObject adsObject = new JSONObject(infoString);
                JSONArray adsInfo = adsObject.getJSONArray("data");
                int len = adsInfo.length();
                // A new list each run; message 3 hands this same object to mList.
                mInfos = new ArrayList<AdsInfo>();
                mInfos.clear();
                for (int i = 0; i < len; i++) {
                    String channel= ((JSONObject) adsInfo.opt(i)).getString("name");
                    String url = ((JSONObject)adsInfo.opt(i)).getString("downloadUrl");
                    // A missing key throws JSONException and ends the loop; entries added before
                    // it remain in mInfos.
                    Bitmap b = getBitmap(((JSONObject)adsInfo.opt(i)).getString("img"));
                    if(saveBitmapToSD(b,url)){
                        String ac_name = ((JSONObject)adsInfo.opt(i)).getString("activity");
                        String pkg_name = ((JSONObject)adsInfo.opt(i)).getString("pack");
                        System.out.println("channe:"+channel+"\n");
                        System.out.println("ac_name:"+ac_name+"\n");
                        System.out.println("pkg_name:"+pkg_name+"\n");
                        System.out.println("url:"+ url + "\n");
                        BaseData.cacheInfo.saveAdsInfo(new AdsInfo(url,channel,ac_name,pkg_name,b));
                        mInfos.add(new AdsInfo(url,channel,ac_name,pkg_name,b));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        /**
         * Posts one parameter "v" holding Tools.MD5 of a fixed string; the caller treats a null
         * reply as failure.
         */
        private String getAdsInfoJson(){
            HttpCon hc = new HttpCon();
            String url = "http://ads-api.example/br.do?m=getTjApps";
            Parmas p = new Parmas("v", Tools.MD5("YOUR_ADS_API_SECRET"));
            return hc.getHttpPostReponse(url, p);
        }

        /**
         * Returns null when the URL is malformed, the read fails or the data cannot be decoded;
         * saveBitmapToSD rejects a null bitmap.
         */
        private Bitmap getBitmap(String urlString){
            Bitmap bitmap = null;
            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }  catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        private boolean saveBitmapToSD(Bitmap b,String url){
            if(b == null || url == null){
                return false;
            }
            // Named by the MD5 of the download URL, so the same ad overwrites its earlier file;
            // always written as JPEG at quality 100 whatever the source format.
            File  imFile = new File(SDCard.getSDCardPath()+"/DANKE/cache_ads/"+Tools.MD5(url));
            FileOutputStream out;
            try {
                out = new FileOutputStream(imFile);
                b.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Streams the URL into cache_image under its last path segment, then opens the installer. The
     * static downloading flag is set here and cleared on completion or on any exception.
     */
    private void downFile(final String url){
        downloading = true;
        new Thread(){
            InputStream is = null;
            BufferedOutputStream bos = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            File rootFile;
            @Override
            public void run() {
                try{
                    HttpClient clinet = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url);
                    HttpResponse resp;
                    if (!(clinet instanceof HttpClient)) {
                        resp = clinet.execute(get);
                    } else {
                        resp = NBSInstrumentation.execute(clinet, get);
                    }
                    HttpEntity entity = resp.getEntity();
                    long length = entity.getContentLength();
                    is = entity.getContent();
                    if (is != null) {
                        long count = 0;
                        rootFile = new File(SDCard.getSDCardPath() + "/DANKE/cache_image/");
                        // mkdir creates only this one level, so the DANKE parent must already
                        // exist.
                        if (!rootFile.exists()) {
                            if (!rootFile.isDirectory()) {
                                rootFile.mkdir();
                            }
                        }
                        // Example: a URL ending in /files/app.apk gives cache_image/app.apk.
                        tempFile = new File(SDCard.getSDCardPath() + "/DANKE/cache_image/" + url.substring(url.lastIndexOf("/") + 1));

                        // A file with the same name is removed so the download starts from an
                        // empty file.
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        tempFile.createNewFile();

                        bis = new BufferedInputStream(is);
                        fos = new FileOutputStream(tempFile);
                        bos = new BufferedOutputStream(fos);

                        byte[] tmp = new byte[1024];
                        int len = 0;
                        while ((len = bis.read(tmp)) != -1) {
                            bos.write(tmp, 0, len);
                            count += len;
                            int progress = (int) (((double) count / length) * 100);
                        }

                        bos.flush();
                        bos.close();
                        fos.flush();
                        fos.close();
                        is.close();
                        bis.close();
                    }
                    downloading = false;
                    // The installer is opened only while the fragment is still attached.
                    if(getActivity()!=null){
                        Instanll(tempFile,getActivity());
                    }
                }catch (Exception e){
                    downloading = false;
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Both startScroll overloads ignore the caller's duration and use mDuration, 1000 ms unless
     * changed through setmDuration.
     */
    public class FixedSpeedScroller extends Scroller {

        private int mDuration = 1000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setmDuration(int time) {
            mDuration = time;
        }

        public int getmDuration() {
            return mDuration;
        }
    }

    private File tempFile = null;

    /**
     * Opens the file as an APK in a new task, handing it to the system installer through a file
     * URI.
     */
    private void Instanll(File file,Context context){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * position is the page index from AdsAdapter and indexes mList.
     */
    @Override
    public void adsOnclick(int position) {
        try{
            System.out.println("点击位置:"+position);
            System.out.println("activity Name:"+mList.get(position).getActivityName()+"\nPKGName:"+mList.get(position).getPackageName());
            ComponentName componet = new ComponentName(mList.get(position).getPackageName(), mList.get(position).getActivityName());
            Intent i = new Intent();
            i.setComponent(componet);
            startActivity(i);
        }catch (Exception e){
            if(!downloading){
                downloading = true;
                System.out.println("下载渠道名:"+mList.get(position).getChannel()+"下载地址为:"+mList.get(position).getUrl());
                Map<String, String> map_value = new HashMap<>();
                map_value.put("user_photo",mList.get(position).getChannel());
                MobclickAgent.onEvent(getActivity(), "app_download",map_value);
                downFile(mList.get(position).getUrl());
            }
        }
    }
}

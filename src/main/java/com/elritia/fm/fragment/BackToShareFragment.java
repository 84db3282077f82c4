package com.elritia.fm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.elritia.danke.R;
import com.elritia.fm.FmApp;
import com.elritia.fm.util.SDCard;
import com.umeng.analytics.MobclickAgent;

/**
 * Overlay whose buttons and texts are forwarded to the host activity through the click callback.
 */
public class BackToShareFragment extends Fragment implements View.OnClickListener {
    static final String TAG = "BackToShareFragment";
    private View view;
    TextView clickTextView, shareTextView;
    Button conButton,exitButton;
    Context mContext;
    click callback;
    private boolean isShare = false;
    OnekeyShare oks;

    public static BackToShareFragment newInstance() {
        return new BackToShareFragment();
    }

    /**
     * The host activity must implement this. The ids passed are 2 for the continue button, 0 for
     * exit and 1 for either text view.
     */
    public interface click {
        public void click(int id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void initViews() {
        clickTextView = (TextView) view.findViewById(R.id.click_text);
        shareTextView = (TextView) view.findViewById(R.id.share_text);
        // Alpha 0 makes both text backgrounds fully transparent.
        clickTextView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        shareTextView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        conButton = (Button) view.findViewById(R.id.con);
        exitButton = (Button) view.findViewById(R.id.exit);
        clickTextView.setOnClickListener(this);
        shareTextView.setOnClickListener(this);
        conButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are inflated and wired only once. On later calls the kept view is detached from
        // its old parent so it can be attached again.
        if (view == null) {
            view = inflater.inflate(R.layout.back_to_share, container, false);
            initViews();
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label depends on FmApp.jmTable: the cancel text when it is null, the continue-play
        // text otherwise. The button sends 2 in both cases.
        if (FmApp.jmTable == null) {
            conButton.setText(getResources().getString(R.string.cancel));
        } else {
            conButton.setText(getResources().getString(R.string.continue_play));
        }
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.con:
                callback.click(2);
                break;
            case R.id.exit:
                callback.click(0);
                break;
            // Covers clickTextView and shareTextView.
            default: callback.click(1);
            break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time, so onClick can call callback without a check.
            callback = (click) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement myInterface");
        }
    }



    /**
     * Called from LoadInitShare on a background thread, not from the UI thread.
     */
    @SuppressWarnings("unused")
    private void initShare() {
        ShareSDK.initSDK(getActivity());
        oks = new OnekeyShare(getActivity());

        oks.disableSSOWhenAuthorize();
        oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
        oks.setTitle(getString(R.string.share));
        oks.setTitleUrl("http://www.radio.example/");
        // text是分享文本
        oks.setText(getString(R.string.share_content) + "http://url.cn/M2uw8K");
        // imagePath是图片的本地路径
        oks.setImagePath(SDCard.getSDCardPath() + "/DANKE/shot/shot.jpg");
        oks.setUrl("http://www.radio.example/");
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl("http://www.radio.example/");
        oks.setSilent(true);

    }

    public class LoadInitShare extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            initShare();
            // Set only after initShare returns.
            isShare = true;
            return null;
        }

    }

}

/*
 * Shows recommended stations in a RecommendView added to the center layout once that layout has a
 * size. The list comes from the arguments. When that list is missing or empty, the layout listener
 * starts LoadAsyn, which posts rId with a signed v parameter, parses the response into list and
 * then builds the view; otherwise the view is built at once. isLoad lets the listener act only
 * once. Touching a point opens the station at that point's flag index through LoadProgramInfo, and
 * onResume and onPause start and stop the view's motion.
 */
package com.elritia.fm.fragment;

import android.app.ProgressDialog;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elritia.danke.R;
import com.elritia.fm.cache.ImageLoader;
import com.elritia.fm.entity.IndexData;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.net.Parser;
import com.elritia.fm.util.Tools;
import com.elritia.fm.view.Point;
import com.elritia.fm.view.RecommendView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.List;

/**
 * 推荐电台Fragment
 *
 */
public class RecommendFragment extends Fragment implements RecommendView.OnTurnplateListener {
    static final String TAG = "RecommendFragment";

    private View view;
    /**
     * 推荐广播列表
     */
    List<IndexData> list;
    private RelativeLayout centerView;
    /**
     * 定义图片加载器
     */
    private ImageLoader imageLoader;
    /**
     * View分析值
     */
    private int width = 0, height = 0;

    /**
     * 获取属性动画view
     */
    private RecommendView recommendView;

    /**
     * 获取是否加载操作
     */
    private boolean isLoad = false;
    private String rId;

    public RecommendFragment() {
        // Required empty public constructor
    }

    public static RecommendFragment newInstance(List<IndexData> list, String rId) {
        RecommendFragment f = new RecommendFragment();
        Bundle args = new Bundle();
        args.putSerializable("list", (Serializable) list);
        args.putString("rId", rId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        list = (List<IndexData>) (getArguments() != null ? getArguments()
                .getSerializable("list") : null);
        rId = (getArguments() != null ? getArguments()
                .getString("rId") : null);
        imageLoader = new ImageLoader();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        if (view == null) {
            view = inflater.inflate(R.layout.fr_recommend, container, false);
        }
        // Runs on each onCreateView and so adds one more layout listener each time; isLoad keeps
        // the extra listeners from acting.
        initView();
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        centerView = (RelativeLayout) view.findViewById(R.id.ac_home_center);
        centerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect viewRect = new Rect();
                        // Width and height come from the visible rectangle, so a partly hidden
                        // centerView reports only its shown part.
                        centerView.getGlobalVisibleRect(viewRect);
                        width = viewRect.right - viewRect.left;
                        height = viewRect.bottom - viewRect.top;
                        if (width > 0 && height > 0 && isLoad == false) {
                            isLoad = true;
                            if (list == null || list.size() == 0) {
                                new LoadAsyn().execute();
                            } else {
                                initCanvas();
                            }
                        }
                    }

                });
    }

    /**
     * 初始化画布
     */
    private void initCanvas() {
        // Built only once, centered at half the width and height with a radius of width / 3 - 30:
        // for a 900 x 1200 area the center is (450, 600) and the radius 270.
        if (recommendView == null) {
            recommendView = new RecommendView(getActivity(), width / 2, height / 2,
                    width / 3 - 30, list);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            recommendView.setOnTurnplateListener(this);
            centerView.addView(recommendView, p);
            recommendView.startRun();

        }
    }

    @Override
    public void onResume() {

        // Restarts the view's motion that onPause stopped.
        if (recommendView != null)
            recommendView.startRun();
        MobclickAgent.onPageStart("RecommendFragment");
        super.onResume();
    }

    @Override
    public void onPause() {

        if (recommendView != null)
            recommendView.stopRun();
        MobclickAgent.onPageEnd("RecommendFragment");
        super.onPause();
    }

    /**
     * 加载数据
     */
    class LoadAsyn extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                dialog = new ProgressDialog(getActivity());
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage(getActivity().getResources().getString(R.string.data_loading));
                dialog.show();
                super.onPreExecute();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            // The request carries rId and v, where v is Tools.MD5 over rId followed by a fixed
            // string.
            String re = new HttpCon()
                    .getHttpPostReponse("http://radio.example/br.do?m=relatedRadio",
                            new Parmas("rId", rId),
                            new Parmas("v", Tools.MD5(rId
                                    + "SIGNING_SALT_PLACEHOLDER")));
            // A state of 0 is the only case that reads the parsed result; any other state returns
            // false.
            int state = Parser.getResultNoTip(getActivity(), re);
            if (state == 0) {
                re = Parser.getRe();
                // Replaces the argument list on the background thread; initCanvas later reads it
                // on the UI thread.
                list = Parser.getIndexDatas(re);
                if (list != null && list.size() > 0) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {
                // The dialog is dismissed only while the activity is not finishing; a false result
                // shows the recommand_faild toast, and a NullPointerException skips the rest.
                if (!getActivity().isFinishing()) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                if (result) {
                    initCanvas();
                } else {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.recommand_faild), Toast.LENGTH_SHORT)
                            .show();
                }
                super.onPostExecute(result);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

    }

    ProgressDialog dialog;

    @Override
    public void onPointTouch(Point point, int x, int y) {
        // The point's flag serves as the index into list for the station id and name.
        int flag = point.flag;
        if (list != null && list.size() >= flag) {
            new LoadProgramInfo(getActivity(), list.get(flag).getId(), list
                    .get(flag).getName(), false, false);
        }
    }

    @Override
    public void onCenterTouch() {

    }

    /**
     * Every touch that reaches the root view is consumed here instead of being passed on to views
     * behind it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

}

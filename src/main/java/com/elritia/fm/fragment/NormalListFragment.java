/*
 * Shows one category page as either a list of subcategories or a list of radio stations, both
 * taken from maps held in FmApp and keyed by the category id passed in the arguments. onCreateView
 * builds the views through initView, then onActivityCreated starts LoadAsyn. LoadAsyn's background
 * step runs setListViewData, which fills list and picks the row item and the isCat flag, and its
 * UI step builds the adapter over that list. A tap on a category row asks HomeFragmentActivity to
 * push another instance of this fragment. A tap on a station row starts LoadProgramInfo, or opens
 * VideoLiveActivity for the id -1 entry, and the back view pops this fragment.
 */
package com.elritia.fm.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elritia.br.data.CatData;
import com.elritia.br.data.ListViewItemData;
import com.elritia.br.data.RadioData;
import com.elritia.danke.R;
import com.elritia.fm.FmApp;
import com.elritia.fm.HomeFragmentActivity;
import com.elritia.fm.VideoLiveActivity;
import com.elritia.fm.adapter.ListViewAdapter;
import com.elritia.fm.item.ListViewItem;
import com.elritia.fm.item.NormalListViewItem;
import com.elritia.fm.item.RadioItem;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NormalListFragment extends Fragment {
    static final String TAG = "NormalListFragment";

    private View view;
    private ListView listView;
    private ListViewItem item;
    private ListViewAdapter adapter;
    private String name;
    private String id;
    private List<ListViewItemData> list;
    private View backView;
    /**
     * True when list holds CatData rows and false when it holds RadioData rows; onItemClick casts
     * each row by this flag, so it must agree with what setListViewData put in list.
     */
    private boolean isCat = true;

    /**
     * 分类列表还是收藏列表
     */
    private String type = "1";

    private TextView titleNameTextView;
    /**
     * 列表底部的空白view
     */
    private View blankView;

    public NormalListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NormalListFragment.
     */
    public static NormalListFragment newInstance(String name, String id) {
        // name and id travel in the arguments so that onCreate reads them back, also when the
        // fragment is recreated; id is a category key in text form, matched against the maps' Long
        // keys.
        NormalListFragment f = new NormalListFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("id", id);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new LoadAsyn().execute();
    }

    ProgressDialog dialog;

    /**
     * Creates the dialog once and reuses it afterwards, so a later call only shows it again when
     * it is hidden; LoadAsyn calls it on the UI thread.
     */
    public void showDialog() {
        if (dialog == null) {
            dialog = new ProgressDialog(getActivity());
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(getActivity().getResources().getString(R.string.data_loading));
            dialog.show();
        } else if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments both fields become empty strings; with arguments but no "name" key,
        // getString gives null, which initView shows as the favourites title.
        name = getArguments() != null ? getArguments().getString("name") : "";
        id = getArguments() != null ? getArguments().getString("id") : "";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        if (view == null) {
            // The inflated view is kept across onCreateView calls and detached from its old parent
            // below, because a view that still has a parent cannot be added to a new one.
            view = inflater.inflate(R.layout.fr_normal_list, container, false);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        blankView = inflater.inflate(R.layout.blank_view, null);
        initView();
        return view;
    }

    private void initView() {
        backView = view.findViewById(R.id.ac_back_view);
        ImageView iconImageView = (ImageView) view.findViewById(R.id.title_icon);
        iconImageView.setImageResource(R.drawable.s_fm_default_img);
        backView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // Pops only on ACTION_UP and returns false, so the touch is not consumed here.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((HomeFragmentActivity) getActivity()).removeNormalListFragmentFromStack();
                }
                return false;
            }
        });
        titleNameTextView = (TextView) view.findViewById(R.id.title_name);
        // A null name shows the collect_list title, but an empty name from missing arguments shows
        // an empty title.
        titleNameTextView.setText(name!=null?name:getActivity().getResources().getString(R.string.collect_list));
        listView = (ListView) view.findViewById(R.id.normal_listview);
        // The kept view's list keeps its footer when the view is made again.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(blankView);
        }
        // A fresh empty list for each built view; LoadAsyn fills it in setListViewData.
        list = new ArrayList<ListViewItemData>();

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Stores the raw Y of every touch in FmApp.startY and returns false, so scrolling
                // and item clicks still work.
                FmApp.startY = (int) event.getRawY();
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {

                // The footer row's index equals list.size(), so this check drops taps on it: with
                // 5 rows the footer is index 5 and 5 > 5 fails.
                if (list != null && list.size() > index) {
                    LoadProgramInfo.isHistory = false;

                    if (isCat) {
                        String name = ((CatData) list.get(index)).getN();
                        // The id is passed on as text so that the next fragment's setListViewData
                        // can match it against the map keys.
                        long id = ((CatData) list.get(index)).getI();
                        ((HomeFragmentActivity) getActivity()).addNormalListFragmentToStack(name, id + "");
                    } else {
                        // An id of -1 marks the video entry that setListViewData adds for category
                        // "49".
                        if (((RadioData) list.get(index)).getI() != -1) {
                            String name = ((RadioData) list.get(index)).getN();
                            long rId = ((RadioData) list.get(index)).getI();
                            new LoadProgramInfo(getActivity(), rId + "", name, false, true);
                        } else {
                            MobclickAgent.onEvent(getActivity(), "live_56");
                            getActivity().startActivity(new Intent(getActivity(), VideoLiveActivity.class));
                            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        }
                    }
				}
            }

        });
    }

    /**
     * Runs on LoadAsyn's background thread. It finds the key in FmApp.cat_list whose decimal text
     * equals id, so key 49L matches id "49", and copies that key's subcategories. If that gives
     * rows, it picks NormalListViewItem. Otherwise it builds a station list: first the optional
     * video entry, then the stations under the same key in FmApp.cat_radio_list. If that list is
     * still empty, it calls NetUtil.setLocalDataState with "3".
     */
    private void setListViewData() {
        if (FmApp.cat_list != null) {
            Iterator<Long> iter = FmApp.cat_list.keySet().iterator();
            while (iter.hasNext()) {
                long key = iter.next();
                if ((key + "").equals(id)) {
                    List<CatData> datas = FmApp.cat_list.get(key);
                    if (datas != null && datas.size() > 0) {
                        for (CatData data : datas) {
                            list.add(data);
                        }
                    }
                    // Stops at the first matching key even when its list is empty; an empty
                    // category then falls through to the station lookup.
                    break;
                }
            }
        }
        if (list != null && list.size() > 0) {
            isCat = true;
            item = new NormalListViewItem(getActivity(), type);
        } else {
            // The video entry is added only when BaseData.loadWoXiu is set and id is "49"; it goes
            // ahead of all stations, so it becomes row 0.
            if (BaseData.loadWoXiu) {
                if (id.equals("49")) {
                    RadioData data = new RadioData();
                    data.setN("美女直播(视频)");
                    data.setI(-1);
                    list.add(data);
                }
            }
            if (FmApp.cat_radio_list != null) {
                Iterator<Long> iter = FmApp.cat_radio_list.keySet().iterator();
                while (iter.hasNext()) {
                    long key = iter.next();
                    if ((key + "").equals(id)) {
                        List<RadioData> datas = FmApp.cat_radio_list.get(key);
                        if (datas != null && datas.size() > 0) {
                            for (RadioData data : datas) {
                                list.add(data);
                            }
                        }
                        break;
                    }
                }
            }
            // True only when neither the video entry nor any station was found.
            if (list == null || list.size() == 0) {
                NetUtil.setLocalDataState("3", id, name);
            }
            item = new RadioItem(getActivity(), "2");
            isCat =false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("NormalListFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("NormalListFragment");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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

    class LoadAsyn extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // The loading dialog appears only while no rows are shown yet.
            if (adapter == null || adapter.getCount() <= 0) {
                showDialog();
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            System.out.println("开始加载数据");
            setListViewData();
            System.out.println("加载数据完成");
            return null;
        }

        @Override
        protected void onPostExecute(String result) {


            try {
                // A new adapter is built on each run with the item chosen in setListViewData and
                // is given the same list instance that setListViewData filled; a
                // NullPointerException in any step skips the rest and only prints its trace.
                adapter = new ListViewAdapter(getActivity(), item);
                listView.setAdapter(adapter);
                adapter.setDatas(list);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                System.out.println("通知数据改变");
                adapter.notifyDataSetChanged();
                super.onPostExecute(result);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

    }

}

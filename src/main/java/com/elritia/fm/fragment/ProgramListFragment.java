/*
 * Shows a program schedule over the player screen as a column of rows that initCon inflates by
 * hand into a LinearLayout inside a ScrollView. The program list and the current program come from
 * the arguments. Each row shows a name and a start–end time. The row whose id matches the current
 * program gets a bird frame animation, which a background thread restarts every two seconds. After
 * the rows are added, a posted Runnable scrolls that row to the top. The close view pops the
 * fragment through FMPlayerActivity, and onStop ends the restart loop and the animation.
 */
package com.elritia.fm.fragment;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elritia.br.data.ListViewItemData;
import com.elritia.danke.R;
import com.elritia.fm.FMPlayerActivity;
import com.elritia.fm.adapter.ListViewAdapter;
import com.elritia.fm.entity.JMTable.JMInfo;
import com.elritia.fm.item.ListViewItem;
import com.elritia.fm.item.ProgramListItem;
import com.elritia.fm.util.DateUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.List;

public class ProgramListFragment extends Fragment {
    static final String TAG = "ProgramListFragment";

    private View view;
    private ListView listView;
    private ListViewItem item;
    private ListViewAdapter adapter;

    /**
     * Each element must be a JMInfo, because initCon casts every row to it.
     */
    private List<ListViewItemData> mlist;

    private JMInfo mJm;
    private View closeProgram;

    /**
     * Index of the row matching mJm; it stays 0 when no row matches, so the scroll then stays at
     * the top.
     */
    private int currentSelectPosition = 0;
    /**
     * 内容容器
     */
    LinearLayout con;
    /**
     * layoutinflate
     */
    LayoutInflater inflater;
    /**
     * scrollview
     */
    ScrollView sv;

    /**
     * frame动画
     */
    AnimationDrawable drawable;
    /**
     * Set false on the UI thread in onStop and read by the restart thread; volatile makes that
     * thread see the change and leave its loop.
     */
    volatile boolean isRun = true;

    public ProgramListFragment() {
        // Required empty public constructor
    }

    /**
     * The list and the current program travel in the arguments, so each instance keeps its own
     * and a recreated one gets them back. The list must be Serializable.
     */
    public static ProgramListFragment newInstance(List<ListViewItemData> list, JMInfo currentJM) {
        ProgramListFragment f = new ProgramListFragment();
        Bundle args = new Bundle();
        args.putSerializable("list", (Serializable) list);
        args.putSerializable("jm", currentJM);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Unchecked cast of whatever list was stored by newInstance.
            mlist = (List<ListViewItemData>) getArguments().getSerializable("list");
            mJm = (JMInfo) getArguments().getSerializable("jm");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        if (view == null) {
            view = inflater.inflate(R.layout.fr_program, container, false);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // A translucent white background for the overlay, set on each onCreateView.
        view.setBackgroundColor(Color.parseColor("#99ffffff"));
        initCon();
        return view;
    }

    private int itemHeight = 0;

    private void initCon() {
        // Pixel height used as every row's height in the scroll offset: with itemHeight 100 and
        // the current row at index 3, the view scrolls to y = 300.
        itemHeight = (int) getResources().getDimension(R.dimen.dimen_52);
        sv = (ScrollView) view.findViewById(R.id.sv);
        con = (LinearLayout) view.findViewById(R.id.fr_p_con);
        // A cached view keeps the rows of its last creation: they are made anew.
        con.removeAllViews();
        inflater = getActivity().getLayoutInflater();
        if (mlist != null && mlist.size() > 0) {
            for (int i = 0; i < mlist.size(); i++) {
                View item = null;
                JMInfo data = (JMInfo) mlist.get(i);
                item = inflater.inflate(R.layout.program_item, null);
                TextView name = (TextView) item
                        .findViewById(R.id.pi_name);
                TextView time = (TextView) item
                        .findViewById(R.id.pi_time);
                ImageView bird = (ImageView) item.findViewById(R.id.bird_image);
                if (mJm != null) {
                    // Rows are matched by id, so each row's getId() must not be null once mJm is
                    // set.
                    if (data.getId().equals(mJm.getId())) {
                        currentSelectPosition = i;
                        bird.setBackgroundResource(R.anim.jm_bird);
                        drawable = (AnimationDrawable) bird.getBackground();
                        drawable.start();
                        // Sleeps two seconds, then stops and starts the animation on the UI thread
                        // so that it plays again from its first frame. It skips the restart while
                        // no activity is attached and exits only when isRun turns false.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (isRun) {
                                    try {
                                        Thread.sleep(2 * 1000);
                                    } catch (InterruptedException e1) {
                                    }
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                drawable.stop();
                                                drawable.start();
                                            }
                                        });
                                    }

                                }
                            }
                        }).start();
                    }
                }
                String startTime = data.getStartTime();
                String endTime = "";
                // The end time is derived by DateUtil from the start time and the duration; a row
                // without a start time shows an empty time text.
                if (startTime != null) {
                    endTime = DateUtil.formatEndTime(startTime,data.getDuration());
                }
                name
                        .setText(data.getName());
                time
                        .setText(startTime != null ? startTime + " - "
                                + endTime : "");
                con.addView(item);
            }
            // Posted so that the scroll runs after the new rows are laid out; before layout the
            // ScrollView has no content height to scroll into.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (sv != null)
                        sv.scrollTo(0, currentSelectPosition * itemHeight);
                }
            });

            // The close listener is set only when there are rows; returning true consumes the
            // touch.
            closeProgram = view.findViewById(R.id.acf_close);
            closeProgram.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((FMPlayerActivity) getActivity()).removeFragmentFromStack();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Binds the ListView to mlist through a ProgramListItem adapter; its click handler does
     * nothing.
     */
    void initView() {
        listView = (ListView) view.findViewById(R.id.fr_search_listview);
        item = new ProgramListItem(getActivity());
        adapter = new ListViewAdapter(getActivity(), item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

            }

        });
        adapter.setDatas(mlist);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ProgramListFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ProgramListFragment");
    }

    /**
     * Ends the restart loop and stops the frame animation before the fragment stops.
     */
    @Override
    public void onStop() {
        isRun = false;
        if (drawable != null) {
            drawable.stop();
        }
        super.onStop();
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

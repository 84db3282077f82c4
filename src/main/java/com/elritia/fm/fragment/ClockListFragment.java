package com.elritia.fm.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.elritia.danke.R;
import com.elritia.fm.AddAlarmActivity;
import com.elritia.fm.HomeFragmentActivity;
import com.elritia.fm.adapter.ClockSetAdapter;
import com.elritia.fm.entity.ClockSetData;
import com.elritia.fm.receiver.NormalAlarmReceiver;
import com.elritia.fm.util.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * 闹钟列表
 */
public class ClockListFragment extends Fragment {

    /**
     * Alarm list with an "add alarm" header row. Edit mode lets rows be selected, and leaving edit
     * mode cancels and deletes the selected alarms.
     */
    static final String TAG = "ClockListFragment";
    private View view;
    private View backView;
    private View addView;

    private LayoutInflater inflater;

    private Button edBtn;

    private ListView listView;
    private List<ClockSetData> list;
    private View addClockView;
    private ClockSetAdapter adapter;

    /**
     * false means row clicks open the alarm editor, true means they toggle selection.
     */
    boolean isEdit = false;

    private AlarmManager alarmManager;

    public static ClockListFragment newInstance() {
        return new ClockListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.ac_clock_list, container, false);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        initView();
        return view;
    }

    private void initView() {
        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        ((ImageView) view.findViewById(R.id.title_icon))
                .setImageResource(R.drawable.s_fm_default_img);

        edBtn = (Button) view.findViewById(R.id.ib_edit);
        edBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEdit) {
                    // leaving edit mode: cancel and delete the selected alarms
                    edBtn.setText(getString(R.string.edit));
                    isEdit = false;
                    // Each selected alarm's PendingIntent is rebuilt with the same receiver intent
                    // and its index as request code, so cancel matches the registered one.
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).isSelected()) {
                            Intent i = new Intent(getActivity(),
                                    NormalAlarmReceiver.class);
                            PendingIntent pi = PendingIntent.getBroadcast(
                                    getActivity(), list.get(j)
                                            .getIndex(), i, 0);
                            if (alarmManager != null)
                                alarmManager.cancel(pi);
                            // Deleted by getIndex(), as the alarm was cancelled.
                            BaseData.cacheInfo.deleteClockTime(list.get(j)
                                    .getIndex());
                        }
                    }
                    // Reloaded from the cache after deletion. A null result is treated as empty,
                    // and a new adapter replaces the one put into edit mode.
                    list = BaseData.cacheInfo.getClockSetDatas();
                    if (list == null)
                        list = new ArrayList<>();
                    adapter = new ClockSetAdapter(getActivity(), list, alarmManager);
                    listView.setAdapter(adapter);
                } else {
                    isEdit = true;
                    edBtn.setText(getString(R.string.delete));
                    // With no adapter yet, only the flag and button label change.
                    if (adapter != null) {
                        adapter.setEdit(isEdit);
                        adapter.setList(list);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        backView = view.findViewById(R.id.ac_back_view);
        backView.setOnClickListener(clickListener);
        inflater = getActivity().getLayoutInflater();
        // Inflated with no parent. It becomes the list header below.
        addView = inflater.inflate(R.layout.add_clock_view, null);
        addClockView = addView.findViewById(R.id.add_clock);
        // Left non-clickable so a tap on it reaches the list's item click as position 0.
        addClockView.setClickable(false);
        listView = (ListView) view.findViewById(R.id.normal_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position,
                                    long id) {
                // position 0 is the "add alarm" header
                if (position == 0) {
                    ((HomeFragmentActivity) getActivity())
                            .addFragmentToStack(AddAlarmFragment.newInstance());
                } else {
                    // The header shifts rows by one, so position - 1 indexes list. Positions past
                    // the end are ignored.
                    if (list != null && list.size() > (position - 1)) {
                        if (!isEdit) {
                            ClockSetData data = list.get(position - 1);
                            Intent intent = new Intent();
                            // The data travels in the Intent, which requires ClockSetData to be
                            // Serializable or Parcelable.
                            intent.putExtra("data", data);
                            intent.setClass(getActivity(),
                                    AddAlarmActivity.class);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_left_in,
                                    R.anim.slide_left_out);
                        } else {
                            if (list.get(position - 1).isSelected()) {
                                list.get(position - 1).setSelected(false);
                            } else {
                                list.get(position - 1).setSelected(true);
                            }
                            adapter.setList(list);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }

                    }
                }
            }
        });
        // Added before setAdapter, which older Android versions require, and only once: a
        // recreated view reuses the kept list, which has its header already.
        if (listView.getHeaderViewsCount() == 0)
            listView.addHeaderView(addView);

        list = BaseData.cacheInfo.getClockSetDatas();
        if (list == null)
            list = new ArrayList<>();

        adapter = new ClockSetAdapter(getActivity(), list, alarmManager);
        listView.setAdapter(adapter);

    }

    /**
     * Reloads alarms from the cache and rebuilds the adapter, with null treated as an empty list.
     */
    public void update() {
        list = BaseData.cacheInfo.getClockSetDatas();
        if (list == null)
            list = new ArrayList<>();

        adapter = new ClockSetAdapter(getActivity(), list, alarmManager);
        adapter.setEdit(isEdit);
        listView.setAdapter(adapter);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backView) {
                ((HomeFragmentActivity) getActivity())
                        .removeNormalListFragmentFromStack();
            }
        }
    };
}

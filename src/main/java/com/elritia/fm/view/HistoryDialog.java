/*
 * Dialog that lists the names from BaseData.cacheInfo's history through an ArrayAdapter and, on a
 * tap, builds a LoadProgramInfo for the chosen entry before closing.
 */
package com.elritia.fm.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elritia.danke.R;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.entity.RadioInfo;
import com.elritia.fm.util.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * The mini player's history: the recent stations, newest first. A tap plays the station with the
 * URLs saved for it and closes the dialog.
 */
public class HistoryDialog extends Dialog {

	static final String TAG = "HistoryDialog";

	private Activity activity;
	private List<RadioInfo> list;

	public HistoryDialog(Activity activity) {
		// Uses the app's R.style.dialog theme; the activity is kept for the adapter and for
		// LoadProgramInfo.
		super(activity, R.style.dialog);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.da_popup);
		((TextView) findViewById(R.id.title_name)).setText(R.string.listen_histroy);
		// The history is read once, when the dialog is created, so changes made while it is open
		// do not show; it is kept in a field so that click positions index the same entries as the
		// names.
		list = BaseData.cacheInfo.getHistoryData();
		List<String> names = new ArrayList<String>();
		for (RadioInfo info : list) {
			names.add(info.getRadioData().getN());
		}
		ListView listView = (ListView) findViewById(R.id.da_listview);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RadioInfo info = list.get(position);
				// The station id is passed as text through getI() + "", together with the station
				// data and its saved URL list; the LoadProgramInfo object itself is not kept.
				new LoadProgramInfo(activity, info.getRadioData().getI() + "", info.getRadioData(), info.getList());
				dismiss();
			}
		});
		findViewById(R.id.da_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}

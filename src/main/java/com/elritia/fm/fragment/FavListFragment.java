/*
 * Shows the favourite stations held by BaseData.cacheInfo as a list, with an edit mode for
 * removing them. initView wires up the title bar and the list, then starts a LoadAsyn task. That
 * task reads cacheInfo.FavList() into infos on a background thread, then copies each entry's
 * RadioData into a CategoryData row in the shared list that FavAdapter displays. A
 * "com.elritia.fm.fav" broadcast reruns the same load. The edit button sends that broadcast after
 * cancelling favourites, so the list refreshes through the receiver. Tapping a row either starts
 * program loading or toggles the row's selection, depending on isEdit.
 */
package com.elritia.fm.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elritia.br.data.CategoryData;
import com.elritia.br.data.RadioData;
import com.elritia.danke.R;
import com.elritia.fm.FmApp;
import com.elritia.fm.HomeFragmentActivity;
import com.elritia.fm.adapter.FavAdapter;
import com.elritia.fm.entity.RadioInfo;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.util.BaseData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FavListFragment extends Fragment {
	static final String TAG = "NormalListFragment";
	/**
	 * Rows are rebuilt from infos in the same order on each load, so list.get(i) and infos.get(i)
	 * describe the same entry when a row is clicked.
	 */
	private List<CategoryData> list;
	private ListView listView;
	private View backView;
	private TextView titleNameTextView;
	private FavAdapter adapter;
	private View view;
	/**
	 * Written by doInBackground, then read on the main thread by onPostExecute and by row clicks.
	 */
	private List<RadioInfo> infos;
	private Button edBtn;
	private boolean isEdit = false;
	ProgressDialog dialog;
	private View blankView;
	/**
	 * Static, so the listener set through setPlayerListener is shared by every instance of this
	 * fragment.
	 */
	public static PlayerListener playerListener;

	public FavListFragment() {
		super();
	}

	public static FavListFragment newInstance() {
		return new FavListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elritia.fm.fav");
		// The receiver is a field initialised when the fragment is constructed, so it already
		// exists when onCreate registers it; onDestroy unregisters it.
		getActivity().registerReceiver(broadcastReceiver, filter);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onDestroy() {
		if (broadcastReceiver != null) {
			getActivity().unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}

	// Reloads the favourites list whenever they change elsewhere
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elritia.fm.fav".equals(action)) {
				new LoadAsyn().execute();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls. A View can have only one parent, so
		// it is detached from its old parent before being returned again.
		if (null == view) {
			view = inflater.inflate(R.layout.fr_favlist, container, false);
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		blankView = inflater.inflate(R.layout.blank_view, null);
		initView();
		// Returning true consumes touches on empty areas, so they do not reach views lying behind
		// this fragment.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return view;
	}

	private void initView() {
		// When cacheInfo is null, nothing is wired up, and listView, adapter and list stay null.
		if (BaseData.cacheInfo != null) {
			edBtn = (Button) view.findViewById(R.id.title_menu);
			edBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The first tap enters edit mode. The second tap cancels every selected row
					// and leaves edit mode.
					if (isEdit) {

						edBtn.setText(getActivity().getResources().getString(
								R.string.edit));
						isEdit = false;
						// Remove every selected entry from the favourites
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).isSelected()) {
								BaseData.cacheInfo.cancelFav(list.get(i).getI()
										+ "");
								if (FmApp.jmTable != null) {
									// Compares string forms. If a removed entry matches
									// FmApp.jmTable's id, a "com.elritia.fm.unfav" broadcast is
									// sent as well.
									if ((list.get(i).getI() + "")
											.equals(FmApp.jmTable.getId())) {
										Intent intent = new Intent(
												"com.elritia.fm.unfav");
										getActivity().sendBroadcast(intent);
									}
								}
							}
						}
						// This is sent even when nothing was selected. The fragment's own receiver
						// catches it and reloads from cacheInfo, which drops the cancelled rows.
						Intent intent = new Intent("com.elritia.fm.fav");
						getActivity().sendBroadcast(intent);
						if (adapter != null) {
							adapter.setEdit(isEdit);
							adapter.setList(list);
							// Setting the adapter again makes the ListView redraw every row with
							// the new edit flag.
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					} else {
						isEdit = true;
						edBtn.setText(getActivity().getResources().getString(
								R.string.delete));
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
			ImageView logo = (ImageView) view.findViewById(R.id.title_icon);
			logo.setImageResource(R.drawable.s_fm_default_img);
			backView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Acts only on ACTION_UP, so one tap pops the fragment once. Returning false
					// lets the event continue to other handlers.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						((HomeFragmentActivity) getActivity())
								.removeNormalListFragmentFromStack();
					}
					return false;
				}
			});
			titleNameTextView = (TextView) view.findViewById(R.id.title_name);
			titleNameTextView.setText(getResources().getString(
					R.string.collect_list));
			listView = (ListView) view.findViewById(R.id.normal_listview);
			// The kept view's list keeps its footer when the view is made again.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(blankView);
			}
			list = new ArrayList<CategoryData>();
			adapter = new FavAdapter(getActivity(), list);
			listView.setAdapter(adapter);
			listView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Records the raw Y of each touch in FmApp.startY. Returning false keeps
					// scrolling and item clicks working.
					FmApp.startY = (int) event.getRawY();
					return false;
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The blank footer occupies position list.size(). For example, with 3 rows,
					// tapping the footer gives position 3, which returns here.
					if (list == null || list.size() <= position) {
						return;
					}
					if (!isEdit) {
						// isHistory is true by the time LoadProgramInfo is constructed with this
						// row's values.
						LoadProgramInfo.isHistory = false;
						FmApp.radioData = new RadioData();
						// An exception from setI is swallowed, and loading continues without it.
						try {
							FmApp.radioData.setI(list.get(position).getI());
						} catch (Exception e) {
						}
						FmApp.radioData.setN(list.get(position).getN());
						FmApp.urlData = infos.get(position).getList();
						LoadProgramInfo.isHistory = true;
						new LoadProgramInfo(getActivity(), list.get(position)
								.getI()
								+ "", FmApp.radioData, FmApp.urlData, list
								.get(position).getN());
					} else {
						// Selection is stored on the CategoryData itself. The edit button's delete
						// loop reads it from there.
						if (list.get(position).isSelected()) {
							list.get(position).setSelected(false);
						} else {
							list.get(position).setSelected(true);
						}
						adapter.setList(list);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}
			});
			new LoadAsyn().execute();
		}
	}

	public interface PlayerListener {
		public void updataPlayerData(String data);
	}

	public static void setPlayerListener(PlayerListener pl) {
		FavListFragment.playerListener = pl;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		super.onViewCreated(view, savedInstanceState);
	}

	class LoadAsyn extends AsyncTask<Integer, Void, Integer> {
		HttpCon con;

		@Override
		protected void onPreExecute() {
			// When detached, this skips the clearing and the dialog, but doInBackground still
			// runs.
			if (null == getActivity()) {
				return;
			}
			list.clear();
			dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getActivity().getResources().getString(
					R.string.data_loading));
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Runs off the main thread. The result is only read once onPostExecute runs on the
			// main thread.
			infos = BaseData.cacheInfo.FavList();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// The dialog is dismissed only while its activity is alive and not finishing.
				if (null != getActivity() && !getActivity().isFinishing()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				// Cleared again so that entries added between onPreExecute and now are not
				// duplicated.
				list.clear();
				// With no favourites, a toast is shown and the adapter receives the empty list, so
				// old rows disappear.
				if (infos == null || infos.size() == 0) {
					Toast.makeText(
							getActivity(),
							getActivity().getResources().getString(
									R.string.no_collect_fm), Toast.LENGTH_SHORT)
							.show();
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					return;
				}
				// Each favourite becomes one row. For example, three cached favourites yield rows
				// 0 to 2 in FavList order.
				for (int i = 0; i < infos.size(); i++) {
					RadioData radio = infos.get(i).getRadioData();
					CategoryData data = new CategoryData();
					data.setI(radio.getI());
					data.setN(radio.getN());
					list.add(data);
				}
				adapter.setList(list);
				adapter.notifyDataSetChanged();
				super.onPostExecute(result);
			} catch (NullPointerException e) {
			}
		}

	}

}

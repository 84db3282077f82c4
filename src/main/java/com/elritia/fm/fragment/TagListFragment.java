/*
 * Shows the list of radio entries for one category, which arrives as a serialized argument.
 * onCreateView keeps a single root view across calls, and initView wires the header, footer,
 * adapter and click handlers, then starts LoadAsyn. LoadAsyn fills the shared `list` field on a
 * background thread from FmApp.tag_radio_list and passes it to the adapter on the UI thread.
 * Tapping a row either loads program info for that entry or, for the added entry with id -1, opens
 * the video live screen.
 */
package com.elritia.fm.fragment;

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

import com.elritia.br.data.CategoryData;
import com.elritia.br.data.ListViewItemData;
import com.elritia.br.data.RadioData;
import com.elritia.danke.R;
import com.elritia.fm.FmApp;
import com.elritia.fm.HomeFragmentActivity;
import com.elritia.fm.VideoLiveActivity;
import com.elritia.fm.adapter.ListViewAdapter;
import com.elritia.fm.item.ListViewItem;
import com.elritia.fm.item.RadioItem;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TagListFragment extends Fragment{
	
	static final String TAG = "NormalListFragment";
	
	private TextView titleNameTextView;
	
	/**
	 * 返回键的按钮
	 */
	private View backView;
	/**
	 * Root view, inflated on the first onCreateView only and reused on every later call.
	 */
	private View view;
	
	private ListView listView;
	private List<ListViewItemData> list;
	private ListViewItem item;
	private ListViewAdapter adapter;
	private CategoryData data;
	/**
	 * Created by showDialog on first use, then reused; LoadAsyn dismisses it.
	 */
	ProgressDialog dialog;
	
	/**
	 * The category goes into the arguments bundle under "data" so it survives recreation; onCreate
	 * reads it back.
	 */
	public static TagListFragment newInstance(CategoryData data) {
		TagListFragment f = new TagListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", data);
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Null when no arguments were set; initView then titles the screen with the collect_list
		// string.
		data = (CategoryData) (getArguments() != null ? getArguments()
				.getSerializable("data") : null);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(view == null){
			view = inflater.inflate(R.layout.fr_normal_list, container, false);
		}
		// A view can have only one parent, and adding the kept view to a new container while it
		// still has one throws IllegalStateException, so it is detached first.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		
		/*
		 * 列表滚动到底部留出的空白view
		 */
		blankView = inflater.inflate(R.layout.blank_view, null);

		initView();
		return view;
	}

	String name;
	
	/**
	 * 列表滚动到底部留出的空白view
	 */
	private View blankView;
	private void initView() {
		// Returns before any wiring when the cache is not loaded, so no load starts and the list
		// stays empty.
		if(BaseData.cacheInfo == null){
			return;
		}
		backView = view.findViewById(R.id.ac_back_view);
		ImageView icon=(ImageView) view.findViewById(R.id.title_icon);
		icon.setImageResource(R.drawable.s_fm_default_img);
		backView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only on ACTION_UP; returning false leaves the touch unconsumed.
				if(event.getAction() == MotionEvent.ACTION_UP){
					((HomeFragmentActivity)getActivity()).removeNormalListFragmentFromStack();
				}
				return false;
			}
		});
		titleNameTextView = (TextView) view.findViewById(R.id.title_name);
		titleNameTextView.setText(data != null ? data.getName() : getActivity().getResources().getString(R.string.collect_list));
		listView = (ListView) view.findViewById(R.id.normal_listview);
		// Added before setAdapter, which older ListView versions require for footers, and once:
		// the kept view's list keeps it when the view is made again.
		if(listView.getFooterViewsCount() == 0){
			listView.addFooterView(blankView);
		}
		// A fresh list and adapter on every initView; LoadAsyn fills this new list.
		list = new ArrayList<ListViewItemData>();
		item = new RadioItem(getActivity(), "2");
		adapter = new ListViewAdapter(getActivity(), item);
		listView.setAdapter(adapter);
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Records the raw Y of every touch in FmApp.startY; returning false keeps normal
				// scrolling and clicks.
				FmApp.startY = (int) event.getRawY();
				return false;
			}
		});
		/**
		 * 点击item
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer sits at position list.size(), so this check skips it: with 3 entries
				// the footer is position 3, and 3 > 3 is false.
				if(list != null && list.size() > position){
					RadioData data = (RadioData) list.get(position);
					// -1 marks the entry that setListViewData adds itself; every other entry loads
					// program info.
					if(data.getI() != -1){
						LoadProgramInfo.isHistory = false;
						new LoadProgramInfo(getActivity(), data.getI()+"", data.getN(), false, true);
					}else {
						MobclickAgent.onEvent(getActivity(), "live_56");
						getActivity().startActivity(new Intent(getActivity(),VideoLiveActivity.class));
						getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
					}
				}
			}
		});
		new LoadAsyn().execute();
	}
	
	
	/**
	 * Builds the data off the UI thread and gives the adapter the finished list only in
	 * onPostExecute.
	 */
	class LoadAsyn extends AsyncTask<Void , Void, String>{

		@Override
		protected void onPreExecute() {
			if(getActivity() != null){
				// The dialog shows only while the adapter has nothing to display.
				if(adapter == null || adapter.getCount() <= 0)showDialog();
				super.onPreExecute();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			
			// Appends to the shared list off the UI thread; the adapter does not get the list
			// until onPostExecute.
			setListViewData();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
			// Skipped when the fragment is no longer attached, so a late result does not touch the
			// views.
			if(getActivity() != null){
				adapter.setDatas(list);
				if(dialog!= null && dialog.isShowing())dialog.dismiss();
				adapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * Builds the dialog on the first call; later calls only show it again if it is hidden.
	 */
	public void showDialog(){
		
		if(dialog == null){
			dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getActivity().getResources().getString(R.string.data_loading));
			dialog.show();
		}else if(!dialog.isShowing()){
			dialog.show();
		}
	}

	/**
	 * Matches the category name against English keywords in a fixed order, and the first match
	 * picks the tag; a name containing both "News" and "Music" takes the Music tag. A name with no
	 * keyword is used as it stands.
	 */
	private void setListViewData() {
		name = data.getName();
		if(name.contains("Music")){
			name="音乐";
		}else if(name.contains("Arts")){
			name = "娱乐";
		}else if(name.contains("Economy")){
		
			name="经济";
		}else if(name.contains("News")){
			name="新闻";
		}else if(name.contains("Internet")){
			name="网络台";
		}else if(name.contains("Script")){
			name="文学";
		}
		// When BaseData.loadWoXiu is set and the tag matches either of these two, an entry with id
		// -1 goes first in the list.
		if(BaseData.loadWoXiu && (name.contains("网络台") || name.contains("娱乐"))){
			RadioData data = new RadioData();
			data.setN("美女直播(视频)");
			data.setI(-1);
			list.add(data);
		}
		if(FmApp.tag_radio_list != null){
			// Scans for a key equal to the tag and stops at the first match.
			for(String tag : FmApp.tag_radio_list.keySet()){
				if(tag.equals(name)){
					// This local list hides the field, so this.list is needed to reach the target.
					List<RadioData> list = FmApp.tag_radio_list.get(tag);
					if(list != null && list.size() > 0){
						for(RadioData t : list){
							this.list.add(t);
						}
					}
					break;
				}
			}
		}
		// Reached when nothing at all was added, not even the id -1 entry.
		if(list == null || list.size() == 0 ){
			NetUtil.setLocalDataState("1", data.getId(), data.getName());
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Paired with onPageEnd in onPause under the same TAG.
		MobclickAgent.onPageStart(TAG);	
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);		
	}
	
	/**
	 * 空实现onTouchListener，使fragment不可点击
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Consumes every touch on the root so touches do not pass through to views underneath the
		// fragment.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				return true;
			}
		});
		super.onViewCreated(view, savedInstanceState);
	}

}

/*
 * Lets the user pick a radio station for an alarm and returns it to the caller as the "radio"
 * extra with result code RESULT. Three lists are kept: list holds every station from
 * FmApp.radio_list and is the source for searches, mylist holds favourites then history and is
 * shown when the search box is empty, and searchList holds the current matches. Typing filters
 * list on each keystroke through findRelate, while a background LoadAsyn task fills mylist after
 * start-up. Tapping a row marks it selected and finishes at once; back and the back view return
 * the last chosen station, which stays null if none was tapped.
 */
package com.elritia.fm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.elritia.br.data.RadioData;
import com.elritia.br.data.SearchRadioData;
import com.elritia.danke.R;
import com.elritia.fm.adapter.ClockRadioAdapter;
import com.elritia.fm.entity.RadioInfo;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.util.BaseData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 闹钟添加电台列表
 */
@NBSInstrumented
public class ClockRadioListActivity extends FragmentActivity {
	/**
	 * Result code set on every exit, whether a station was tapped or the user went back.
	 */
	public static final int RESULT = 0x000b;
	private ListView listView;
	private View backView;
	private EditText keyText;
	private ImageButton title_search;
	private List<SearchRadioData> list;
	private List<SearchRadioData> mylist;
	private List<SearchRadioData> searchList;

	private ClockRadioAdapter adapter;
	private String keyWord;
	private View con;
	ProgressDialog dialog;
	String radioName;
	private SearchRadioData radioData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FmApp.activities.push(this);
		setContentView(R.layout.ac_search_clock_radio_list);
		initView();
	}

	@Override
	protected void onDestroy() {
		if (!FmApp.activities.isEmpty()) {
			FmApp.activities.pop();
		}
		super.onDestroy();
	}
	
	private void initView() {
	
		con = findViewById(R.id.con);
		// Name of the station chosen before, used to pre-mark the matching entry in list.
		radioName = getIntent().getStringExtra("radio");
		// Setting a listener makes the view clickable, so taps on it are consumed and do nothing.
		con.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		title_search = (ImageButton)findViewById(R.id.title_search);
		title_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String key = keyText.getText().toString();
				if(key ==null || key.length()==0){
					Toast.makeText(ClockRadioListActivity.this, getResources().getString(R.string.please_input_key), Toast.LENGTH_SHORT).show();
					return;
				}
				findRelate(key);
				
			}
		});
		keyText = (EditText)findViewById(R.id.search_key);
		keyText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty box clears the matches and swaps back to mylist; any other text
				// refilters on every change.
				if(s.toString().length() ==0){
					searchList.clear();
					adapter = new ClockRadioAdapter(ClockRadioListActivity.this, mylist);
					listView.setAdapter(adapter);
				}else{
					findRelate(s.toString());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		keyText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only warns on an empty key; returning true in every case consumes the editor
				// action.
				if(actionId==EditorInfo.IME_ACTION_SEARCH || actionId==EditorInfo.IME_ACTION_DONE){
					keyWord = keyText.getText().toString();
					if(keyWord.length() == 0){
						Toast.makeText(ClockRadioListActivity.this, getResources().getString(R.string.please_input_key), Toast.LENGTH_SHORT).show();
						return true;
					}
				}
				return true;
			}
			
		});
		
		mylist = new ArrayList<SearchRadioData>();
		list = new ArrayList<SearchRadioData>();
		searchList = new ArrayList<SearchRadioData>();
		if (FmApp.radio_list != null) {
			Iterator<Long> iter = FmApp.radio_list.keySet().iterator();
			while (iter.hasNext()) {
				long key = iter.next();
				RadioData data = FmApp.radio_list
						.get(key);
				if(data == null)
					continue;
				
				SearchRadioData searchData = new SearchRadioData();
				searchData.setI(data.getI());
				searchData.setN(data.getN());
				System.out.println("======"+(radioName==null)+"  "+(data==null)+"  "+(data.getN()==null));
				if(radioName !=null && data.getN() !=null && data.getN().equals(radioName))
					searchData.setSelect(true);
				else
					searchData.setSelect(false);
				
				list.add(searchData);
				
			}
		}
		((ImageView)findViewById(R.id.title_icon)).setImageResource(R.drawable.s_fm_default_img);
		
		backView = findViewById(R.id.ac_back_view);
		backView.setOnClickListener(clickListener);
		listView = (ListView)findViewById(R.id.normal_listview); 
		// Hides the keyboard on touch-down and returns false so scrolling and item clicks still
		// happen.
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {  
		
		            //用InputMethodManager类的hideSoftInputFromWindow方法隐藏虚拟键盘  
		  
		            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		  
		            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
		        } 
				
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// searchList is tried first, and positions index the lists directly since there is
				// no header: with five matches shown, tapping position 2 selects searchList[2] and
				// clears the flag on the other four.
				if(searchList != null && searchList.size() >position){
					for(int i=0;i<searchList.size();i++){
						if(i == position){
							searchList.get(i).setSelect(true);
							radioData = searchList.get(position);
						}
						else
							searchList.get(i).setSelect(false);
					}
					adapter.setList(searchList);
					adapter.notifyDataSetChanged();
				}else if(mylist != null && mylist.size() > position){
					for(int i=0;i<mylist.size();i++){
						if(i == position){
							mylist.get(i).setSelect(true);
							radioData = mylist.get(position);
						}
						else
							mylist.get(i).setSelect(false);
					}
					adapter.setList(mylist);
					adapter.notifyDataSetChanged();
				}
				// radioData keeps its earlier value, null at first, when neither list covers the
				// tapped position.
				Intent i = new Intent();
				i.putExtra("radio",radioData);
				setResult(RESULT, i);
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				
			}
			
		});
		adapter = new ClockRadioAdapter(ClockRadioListActivity.this, mylist); 
		listView.setAdapter(adapter);
		
		// The stations are read in the background; onPostExecute puts them in mylist and shows it.
		new LoadAsyn().execute();
	}
	
    /**
     * Shows a progress dialog, builds the favourites-and-history list on a worker thread, then
     * publishes it on the UI thread.
     */
    class LoadAsyn  extends AsyncTask<Integer, Void, Integer> {
		
		HttpCon con;
		// Filled on the worker and handed to mylist, which the list shows, on the UI thread.
		List<SearchRadioData> loaded = new ArrayList<SearchRadioData>();
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ClockRadioListActivity.this);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getResources().getString(R.string.data_loading));
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// 收藏电台在前，历史电台去重后追加
			List<RadioInfo> favList = BaseData.cacheInfo.FavList();
			if (favList != null && favList.size() > 0) {


				for (int i = 0; i < favList.size(); i++) {
					SearchRadioData data = new SearchRadioData();
					data.setN(favList.get(i).getRadioData().getN());
					try {
						data.setI(favList.get(i).getRadioData().getI());
					} catch (Exception e) { 
					}
					loaded.add(data);
				}	
			}
			List<RadioInfo> historyList = BaseData.cacheInfo.getHistoryData();
			if (historyList != null && historyList.size() > 0) {

				for (int i = 0; i < historyList.size(); i++) {
					SearchRadioData data = new SearchRadioData();
					data.setI(historyList.get(i).getRadioData().getI());
					data.setN(historyList.get(i).getRadioData().getN());
					if(!hasExist(loaded, data)){
						loaded.add(data);
					}
					
				}	
			}
			// The result is not used; onPostExecute only reads loaded.
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			
			// The dialog is dismissed only while the activity is not finishing and the dialog is
			// still showing.
			if (ClockRadioListActivity.this != null && !ClockRadioListActivity.this.isFinishing()
					&& dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			mylist.addAll(loaded);
			// A search typed meanwhile stays shown; clearing its text shows mylist.
			if (keyText.getText().length() == 0) {
				adapter.setList(mylist);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

	}
    
    /**
     * Case-sensitive substring match on N over all stations: "FM" matches "Music FM" but not
     * "music fm". Each call builds a new adapter on searchList, so adapter then points at the
     * matches.
     */
    private void findRelate(String query){
    	searchList.clear();
    	for(int i=0;i<list.size();i++){
    		if(list.get(i).getN() !=null && list.get(i).getN().contains(query)){
    			searchList.add(list.get(i));
    		}
    	}
    	
    	adapter = new ClockRadioAdapter(ClockRadioListActivity.this, searchList);
		listView.setAdapter(adapter);
    }
    
	/**
	 * Returns the current choice exactly as onBackPressed does.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v == backView){
				Intent i = new Intent();
				i.putExtra("radio",radioData);
				setResult(RESULT, i);
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		}
	};
	

	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		i.putExtra("radio",radioData);
		setResult(RESULT, i);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		super.onBackPressed();
	}
	
	/**
	 * Touches not consumed by a child view hide the keyboard; the return value is whatever
	 * hideSoftInputFromWindow reports.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {  
		  
        //获取InputMethodManager，隐藏软键盘  
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
        return imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
    } 
	
	 private boolean hasExist(List<SearchRadioData> in, SearchRadioData data){
		 for(int j =0 ; j < in.size();j++){
	    		if(in.get(j).getI() == data.getI()){
	    			return true; 
	    		}
	    	}
		return false;
	 }

	@Override
	protected void onStart() {
		super.onStart();
		NBSApplicationStateMonitor.getInstance().activityStarted();
	}
	@Override
	protected void onStop() {
		super.onStop();
		NBSApplicationStateMonitor.getInstance().activityStopped();
	}
}

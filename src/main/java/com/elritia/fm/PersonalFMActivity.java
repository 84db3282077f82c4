/*
 * Shows the user's custom radio stations from BaseData.cacheInfo in a ListView and starts playback
 * of a tapped station through LoadProgramInfo. It also has an edit mode in which taps toggle
 * selection and a bottom fragment offers delete and select-all. Two receivers tie it to the rest
 * of the app: one drives FMPlayer and the static miniPlayer on start, stop, unfav and
 * program-update actions. The other, fired by "com.elritia.fm.personalfm" (which delFM itself
 * sends), pops the top overlay fragment and reloads the list with LoadAsyn. Overlay fragments are
 * pushed onto flist so that each removal takes the most recent one. isEdit must be copied into the
 * adapter with setEdit whenever it changes.
 */
package com.elritia.fm;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.elritia.br.data.PersonalFMData;
import com.elritia.danke.R;
import com.elritia.fm.adapter.PersonalFMAdapter;
import com.elritia.fm.fragment.AddPersonalFMFragment;
import com.elritia.fm.fragment.PersonalBottomFragment;
import com.elritia.fm.media.FMPlayer;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.MiniPlayer;
import com.elritia.fm.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义电台
 */
public class PersonalFMActivity extends BaseFragmentActivity implements View.OnClickListener,
		PersonalBottomFragment.BottomClick {
	static final String TAG = PersonalFMActivity.class.getSimpleName();
	private View ac_icon, ac_name;
	private ImageButton addBtn, editBtn;
	ProgressDialog dialog;
	private ListView listView;
	private PersonalFMAdapter adapter;
	private List<PersonalFMData> list;
	public static MiniPlayer miniPlayer;
	
	int lastVolume = 0;
	
	/**
	 * Player-action receiver. A start intent without an "id" extra resumes FmApp.currentUrl, or
	 * only shows a toast when there is no network. With an id it loads that program, and the
	 * "bigplayer" extra is honoured only while playAnim is true; otherwise false is passed.
	 */
	private BroadcastReceiver fmLoadBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if("com.elritia.fm.start".equals(action)){
					if(intent.getStringExtra("id") == null){
						if(!Tools.isNetworkAvailable(context)) {
							Toast.makeText(context, context.getResources().getString(R.string.no_available_network), 
									Toast.LENGTH_SHORT).show();
						} else {
							FMPlayer.startPlay(FmApp.currentUrl);
							miniPlayer.setStartPlayerUI();
						}
					}else {	
						miniPlayer.loadFmInfo(intent.getStringExtra("id"), playAnim, playAnim?intent.getBooleanExtra("bigplayer", false):false);
					}
						
				}else if("com.elritia.fm.stop".equals(action)){
					FMPlayer.stopPlay();
					miniPlayer.setStopPlayerUI();
				}else if("com.elritia.fm.unfav".equals(action)){
					miniPlayer.unFav();
				}else if("com.elritia.fm.update.jm".equals(action)){
					miniPlayer.updateCurrentProgram();
				}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Drops the support library's saved fragment state so that a restored instance does not
		// recreate overlay fragments, which the fresh, empty flist would not track.
		if(savedInstanceState != null){
			String FRAGMENTS_TAG = "android:support:fragments"; 
			savedInstanceState.remove(FRAGMENTS_TAG); 
		}
		IntentFilter personalFilter = new IntentFilter();
		personalFilter.addAction("com.elritia.fm.personalfm");
		// Registered before super.onCreate. A "com.elritia.fm.personalfm" broadcast closes the top
		// tracked fragment and reloads the list.
		registerReceiver(broadcastReceiver, personalFilter);
		super.onCreate(savedInstanceState);
		FmApp.activities.push(this);
		setContentView(R.layout.personal_fm_list);
		initViews();
		IntentFilter playerFilter = new IntentFilter();
		playerFilter.addAction("com.elritia.fm.start");
		playerFilter.addAction("com.elritia.fm.stop");
		playerFilter.addAction("com.elritia.fm.unfav");
		playerFilter.addAction("com.elritia.fm.update.jm");
		registerReceiver(fmLoadBroadcastReceiver, playerFilter);
		
		// miniPlayer is static, so each new instance replaces the one that both receivers and
		// onResume use.
		miniPlayer = new MiniPlayer(this, false);
	}
	
	/**
	 * Reset to true in every onResume and passed into loadFmInfo by the player receiver.
	 */
	public boolean playAnim = true;

	public void initViews(){
		// Without cached info it returns before any view is looked up, leaving the buttons,
		// listView and adapter null.
		if( BaseData.cacheInfo == null)
			return;
		addBtn = (ImageButton) this.findViewById(R.id.title_add);
		addBtn.setOnClickListener(this);
		editBtn = (ImageButton) this.findViewById(R.id.title_edit);
		editBtn.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.personal_fm_list);
		// The same list object is handed to the adapter. LoadAsyn and delFM later replace the
		// field and re-push it with setList.
		list = BaseData.cacheInfo.getPersonalFM();
		if(list == null)
			list = new ArrayList<PersonalFMData>();
		
		if(adapter == null)
			adapter = new PersonalFMAdapter(this, list);
		listView.setAdapter(adapter);
		// Records the raw Y of every touch in FmApp.startY. Returning false keeps scrolling and
		// item clicks working.
		listView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				FmApp.startY = (int) event.getRawY();
				return false;
			}
			
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(list!= null && list.size() > position){
					if(!isEdit ){
						// Passes false when the tapped station's urllist already equals
						// FmApp.currentUrl and true otherwise. A null currentUrl always passes
						// true.
						if(FmApp.currentUrl != null &&  FmApp.currentUrl.equals(list.get(
								position).getUrllist()))
							new LoadProgramInfo(PersonalFMActivity.this, list.get(position).getName(), 
									list.get(position).getUrllist(),false);
						else
							new LoadProgramInfo(PersonalFMActivity.this, list.get(position).getName(), 
									list.get(position).getUrllist(),true);
					}
					else{
						// In edit mode a tap only flips the row's selected flag, then rebinds the
						// adapter so the row redraws.
						if(list.get(position).isSelected())
							list.get(position).setSelected(false);
						else
							list.get(position).setSelected(true);
						adapter.setList(list);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}
				
			}
			
		});
		ac_icon = this.findViewById(R.id.back_icon);
		ac_name = this.findViewById(R.id.title_name);
		ac_icon.setOnClickListener(this);
		ac_name.setOnClickListener(this);
		
	}
	
	/**
	 * Adds the bottom bar into R.id.personal_bottom and records it in flist.
	 * executePendingTransactions applies the add at once, and commitAllowingStateLoss lets it run
	 * even after state has been saved.
	 */
	public void addBottomFragmentToStack(){
		PersonalBottomFragment fr = PersonalBottomFragment.newInstance();
		flist.add(fr);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.personal_bottom, fr);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}
	
	/**
	 * Removes only the last fragment in flist, with a slide-right exit, and drops it from flist.
	 * An empty flist makes this a no-op.
	 */
	public void removePersonalFMFragmentFromStack(){
		if(flist.size() > 0){
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(0, R.anim.fragment_slide_right_exit);
			ft.remove(flist.get(flist.size()-1));
			flist.remove(flist.size() - 1);
			ft.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Same as addBottomFragmentToStack, but places the add-station fragment into R.id.person_rl.
	 */
	public void addPersonalFMFragmentToStack(){
		AddPersonalFMFragment fr  = AddPersonalFMFragment.newInstance();
		flist.add(fr);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.person_rl, fr);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}
	/**
	 * Overlay fragments in the order they were added; the last entry is the next one removed.
	 */
	List<Fragment> flist = new ArrayList<Fragment>();

	
	/**
	 * 加载个人电台列表
	 */
	class LoadAsyn extends AsyncTask<Integer, Void, Integer> {
		HttpCon con;

		@Override
		protected void onPreExecute() {
			list.clear();
			adapter.notifyDataSetChanged();
			dialog = new ProgressDialog(PersonalFMActivity.this);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getResources().getString(R.string.data_loading));
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			list = BaseData.cacheInfo.getPersonalFM();
			if(list == null)
				list = new ArrayList<PersonalFMData>();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (isFinishing() == false) {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
			// On an empty result only a toast is shown and the adapter is left untouched.
			if (list == null || list.size() == 0){
				Toast.makeText(PersonalFMActivity.this,getResources().getString(R.string.no_custom_fm) ,
						Toast.LENGTH_SHORT).show();
			}
			else {
				if(adapter == null)
					 adapter = new PersonalFMAdapter(PersonalFMActivity.this,
							 list);
				adapter.setList(list);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}
	
	private boolean isEdit = false;
	
	/**
	 * Also triggered by this activity's own delFM, so a deletion pops the bottom bar a second way
	 * and reloads the list.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.elritia.fm.personalfm".equals(action)){
				if(flist.size() > 0)
					removePersonalFMFragmentFromStack();
				new LoadAsyn().execute();
			}
		}
		
	};

	@Override
	protected void onDestroy() {
			// Balances the push in onCreate.
			if( !FmApp.activities.isEmpty() )
				FmApp.activities.pop();
			if(broadcastReceiver != null)
				unregisterReceiver(broadcastReceiver);
			// The player receiver is unregistered only while miniPlayer is non-null.
			if( fmLoadBroadcastReceiver != null && miniPlayer != null)
				unregisterReceiver(fmLoadBroadcastReceiver);
			super.onDestroy();
			MobclickAgent.onPageEnd("PersonalFMActivity");
	}

	
	/**
	 * Marks every station selected for a following delete; does nothing on an empty or null list.
	 */
	public void checkAll(){
		if(list != null && list.size() > 0){
			int size = list.size();
			for(int i = 0 ; i< size ; i++){
				list.get(i).setSelected(true);
			}
			adapter.setList(list);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		playAnim = true;
		MobclickAgent.onResume(this);
		if(miniPlayer != null){
			if(MiniPlayer.playState == 2)
				miniPlayer.waveStart();
			// refreshUi runs on every resume while miniPlayer exists, whatever playState is.
			miniPlayer.refreshUi();
		}
		super.onResume();
	}

	/**
	 * Each selected station is deleted from the cache by name, and the unselected ones are kept in
	 * temp. For example, [A selected, B, C selected] removes A and C, and list becomes [B]. If a
	 * deleted station's urllist is the one playing, playback stops, FmApp.currentUrl becomes null
	 * and a stop broadcast resets the mini player's UI.
	 */
	public void delFM(){
		if(list != null && list.size() > 0){
			int count = list.size();
			List<PersonalFMData> temp = new ArrayList<PersonalFMData>();
			for(int i = 0 ;i <count ; i++){
				if(list.get(i).isSelected()){
					BaseData.cacheInfo.delPersonalFM(list.get(i).getName());
					if(list.get(i).getUrllist().equals(FmApp.currentUrl)){
						FMPlayer.stopPlay();
						FMPlayer.startPlay(null);
						FmApp.currentUrl = null;
						sendBroadcast(new Intent("com.elritia.fm.stop"));
					}
				}else{
					temp.add(list.get(i));
				}
			}
			// Clears the old object, which the adapter still holds, before the field is pointed at
			// temp.
			list.clear();
			list = temp;		
			sendBroadcast(new Intent("com.elritia.fm.personalfm"));
			if(adapter != null){
				adapter.setList(list);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		System.out.println(flist.size());
		// While an overlay is open, back leaves edit mode and pops the top fragment; otherwise the
		// activity finishes.
		if(flist.size() > 0){
			if(isEdit){
				isEdit = false;
				if(adapter != null){
					adapter.setEdit(isEdit);
					adapter.setList(list);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
			removePersonalFMFragmentFromStack();
		}else
			finish();
		super.onBackPressed();
	}
	
	/**
	 * The first press opens the bottom bar and puts the adapter into edit mode. The second press
	 * deletes the selected stations, leaves edit mode and pops the bar.
	 */
	public void editBtnClick(){
		if(isEdit){
			isEdit = false;
			delFM();
			removePersonalFMFragmentFromStack();
		}else{
			addBottomFragmentToStack();
			isEdit = true;
			if(adapter == null)
				 adapter = new PersonalFMAdapter(PersonalFMActivity.this,
						 list);
			adapter.setEdit(isEdit);
			adapter.setList(list);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_icon:
		case R.id.title_name:
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		case R.id.title_edit:
			editBtnClick();
			break;
		case R.id.title_add:
			// From edit mode the bottom bar is popped first, so the add fragment ends up as the
			// only entry in flist.
			if(isEdit){
				removePersonalFMFragmentFromStack();
				isEdit = false;
				adapter.setEdit(isEdit);
				adapter.setList(list);
				listView.setAdapter(adapter);
			}
			addPersonalFMFragmentToStack();
			break;
		}
	}

	/**
	 * Callbacks from PersonalBottomFragment's delete and select-all buttons.
	 */
	@Override
	public void delClick() {
		delFM();
	}

	@Override
	public void checkAllClick() {
		checkAll();
	}
	
}

/*
 * Shows the home screen: a rotating circle menu, a strip that flips through hot program names, and
 * title-bar buttons that open other screens through HomeFragmentActivity. The index list travels
 * from newInstance through the arguments to onCreate. The CircleView is built only after the first
 * layout gives the center container a size, and that also starts the local-region request that
 * rewrites two circle entries. Each onResume restarts the circle and the strip and fetches the hot
 * list again, and onPause stops both. Touches on the circle come back through onPointTouch and
 * onCenterTouch, which push list fragments or show a "still loading" dialog.
 */
package com.elritia.fm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elritia.danke.R;
import com.elritia.fm.FmApp;
import com.elritia.fm.HomeFragmentActivity;
import com.elritia.fm.entity.HotProgram;
import com.elritia.fm.entity.IndexData;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.net.Parser;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.Tools;
import com.elritia.fm.view.CircleView;
import com.elritia.fm.view.Point;
import com.elritia.fm.view.SleepDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 * 
 */
@SuppressLint("HandlerLeak")
public class HomeFragment extends Fragment implements CircleView.OnTurnplateListener{
	/**
	 * Tag for the log warning written when the local-region reply fails to parse.
	 */
	static final String TAG = "HomeFragment";
	private ViewFlipper vf;

	/** 父view **/
	private View view;
	/** turns点对点数据集合 **/
	private List<IndexData> listData;
	// 菜单按钮
	private ImageButton menuButton;
	private ImageButton searchButton;
	// 睡眠按钮
	private ImageButton sleepButton;
	// 鸟叫按钮(闹钟)
	private ImageButton clockButton;
	// 中心容器view
	private RelativeLayout centerView;
	/**
	 * Set by the global layout listener from the center container's visible rect, and read by
	 * initCanvas to size the circle.
	 */
	int height = 0;
	


	int width = 0;
	// 鸟的位置
	int birdX = 0;
	int birdY = 0;
	// 一张鸟飞的图片的宽度
	int birdW = 100;
	private ImageView circleDot;
	/** 循环组件 */
	CircleView circleView;

	/**
	 * Overwritten for each row setVf builds, so after a fill these point at the last row.
	 */
	RelativeLayout rl;
	TextView tv;

	SleepDialog sleepDialog;
	/**
	 * @param listData
	 *            传递过来的数据，turnsData
	 * @return Fragment
	 */
	public static HomeFragment newInstance(List<IndexData> listData) {
		HomeFragment f = new HomeFragment();
		Bundle args = new Bundle();
		// The cast needs a Serializable runtime list such as ArrayList, otherwise it throws
		// ClassCastException here.
		args.putSerializable("list", (Serializable) listData);
		f.setArguments(args);
		return f;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stays null without arguments, so onPointTouch checks it before indexing.
		listData = (List<IndexData>) (getArguments() != null ? getArguments().getSerializable("list") : null);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept across calls, so inflation, listeners and the dialog are set up once
		// per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.fr_home, container, false);
			initViews();
			if (sleepDialog == null) {
				sleepDialog = new SleepDialog(getActivity());
			}
		}
		// A kept view may still belong to the previous container, and adding a view that has a
		// parent throws IllegalStateException, so it is detached first.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	public void onDetach() {
		super.onDetach();

	}

	// 填充热门节目滚动条

	private void setVf(final List<HotProgram> list) {
		// Does nothing without a flipper or a list. Each call replaces the flipper's rows with one
		// row per program.
		if (vf == null || list == null) {
			return;
		}
		try {
			vf.removeAllViews();
			for (int i = 0; i < list.size(); i++) {
				// Each program gets its own horizontally centered row holding one text view.
				rl = new RelativeLayout(getActivity());
				rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				rl.setGravity(Gravity.CENTER_HORIZONTAL);
				tv = new TextView(getActivity());
				tv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				tv.setTextColor(Color.WHITE);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(18);

				String name = list.get(i).getName();
				// A program with a null name shows as an empty row instead of failing setText.
				tv.setText(name == null ? "" : list.get(i).getName());

				// The shared click handler reads this index back to find its program in the
				// captured list.
				tv.setTag(i);
				tv.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						try {
							
							int index = Integer.parseInt(v.getTag().toString());
							// Hands the program's id and name to LoadProgramInfo. Any failure in
							// the lookup or the call is swallowed so a tap cannot crash the
							// screen.
							new LoadProgramInfo(getActivity(), list.get(index).getId(), list.get(index).getName(), false,false);

						} catch (Exception e) {
						}
					}
				});

				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_launcher_music, 0, 0, 0);

				rl.addView(tv);
				vf.addView(rl);
			}
			// Flipping starts only when at least one row exists.
			if (vf != null && vf.getChildCount() > 0) {
				vf.startFlipping();
			}
		} catch (NullPointerException e) {
		}

	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		centerView = (RelativeLayout) view.findViewById(R.id.ac_home_center);
		((ImageView)view.findViewById(R.id.title_icon)).setImageResource(R.drawable.s_fm_default_img);

		ViewTreeObserver vto = centerView.getViewTreeObserver();
		// This runs on every layout pass and recomputes the size each time, but initCanvas builds
		// the circle only on the first pass with a positive size.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				Rect rect = new Rect();
				centerView.getGlobalVisibleRect(rect);

				width = rect.right - rect.left;
				height = rect.bottom - rect.top;
				// A zero width or height means the container is not laid out or not visible yet.
				if (width > 0 && height > 0) {
					initCanvas();
				}
			}
		});

		menuButton = (ImageButton) view.findViewById(R.id.title_menu);
		searchButton = (ImageButton) view.findViewById(R.id.title_search);
		sleepButton = (ImageButton) view.findViewById(R.id.title_sleep);
		clockButton = (ImageButton) view.findViewById(R.id.title_clock);
		circleDot = (ImageView) view.findViewById(R.id.h_circle_flag);
		// 点击事件监听
		menuButton.setOnTouchListener(menuTouchListener);
		searchButton.setOnTouchListener(menuTouchListener);
		vf = (ViewFlipper) view.findViewById(R.id.ac_home_tip);
		 // Hides the hot-program strip when BaseData.isShowHot is "2".
		 if("2".endsWith(BaseData.isShowHot)){
			 vf.setVisibility(View.GONE);
		 }
		sleepButton.setOnTouchListener(menuTouchListener);
		clockButton.setOnTouchListener(menuTouchListener);

		vf.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in));
		vf.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out));

	}

	/**
	 * 初始化创建面板
	 */
	private void initCanvas() {
		if (circleView == null) {
			// The circle is centered in the container, and its radius is a third of the width
			// minus 30. Example: a 720×800 rect gives center (360, 400) and radius 720/3 − 30 =
			// 210.
			circleView = new CircleView(getActivity(), width / 2, height / 2, width / 3 - 30, listData);
			circleView.setOnTurnplateListener(this);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			centerView.addView(circleView, p);
			circleView.startRun();

			// Because it sits inside the null check, the local-region request runs once per
			// CircleView.
			new LoadAsyn().execute();
		}

	}

	/** 标题栏按钮的触摸监听 */
	View.OnTouchListener menuTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// The buttons act only on ACTION_UP. Returning false leaves the event unconsumed, so
			// the button's own pressed-state handling still runs.
			if (event.getAction() == MotionEvent.ACTION_UP) {

				if (v == menuButton) {
					((HomeFragmentActivity) getActivity()).addFragmentToStack(SettingFragment.newInstance());
				} else if (v == searchButton) {
					// Clears the current category before the search screen opens.
					BaseData.cType=null;
					((HomeFragmentActivity) getActivity()).addSearchFragmentToStack();
				} else if (v == sleepButton) {
					MobclickAgent.onEvent(getActivity(), "sleep");
					new SleepDialog(getActivity()).show();
				} else if (v == clockButton) {
					((HomeFragmentActivity) getActivity()).addFragmentToStack(ClockListFragment.newInstance());
				}
			}
			return false;
		}
	};

	/**
	 * 
	 * 切换页面
	 */

	public void onPointTouch(Point point) {

		// A null radio_url_list counts as data not loaded yet, and the user only gets a notice.
		if (FmApp.radio_url_list == null) {
			loadingData();
		} else {
			// The touched point's flag indexes listData. A null list or an out-of-range flag does
			// nothing.
			int flag = point.flag;
			IndexData data = null;
			if (listData != null) {
				if (listData.size() > flag) {
					data = listData.get(flag);
				}
			}

			if (data != null) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("name", data.getName());// 类别
				MobclickAgent.onEvent(this.getActivity(), "browse", map_value);

				String type = data.getType();
				
				BaseData.cType=data.getName();

				// Type "1" opens a tag list with the whole entry, and type "2" opens a normal list
				// by name and id. Any other type opens nothing.
				if (type.equals("1")) {
					((HomeFragmentActivity) getActivity()).addTagListFragmentToStack(data);
				} else if (type.equals("2")) {
					((HomeFragmentActivity) getActivity()).addNormalListFragmentToStack(data.getName(), data.getId());
				}
			}
		}
	}

	public void outCircle() {

	}

	@Override
	public void onResume() {
		// 处理循环组件
		if (circleView != null) {
			circleView.startRun();
		}
		if (vf != null && vf.getChildCount() > 0) {
			vf.startFlipping();
		}

		// The dot shows when either the share state or the personal state is set.
		boolean isShare = Tools.getShareState(getActivity()) || Tools.getPersonalState(getActivity());

		if (isShare) {
			circleDot.setVisibility(View.VISIBLE);
		} else {
			circleDot.setVisibility(View.GONE);
		}
		// 加载滚动数据
		new LoadHotAsyn().execute();
		MobclickAgent.onPageStart("HomeFragment");
		super.onResume();
	}

	public void onPause() {

		// Paired with onResume, which restarts both.
		if (circleView != null) {
			circleView.stopRun();
		}
		if (vf != null) {
			vf.stopFlipping();
		}
		MobclickAgent.onPageEnd("HomeFragment");
		super.onPause();
	}

	/** 跳转到收藏列表界面 **/
	public void onCenterTouch() {
	
		if (FmApp.radio_url_list == null) {
			loadingData();
		} else {
			Map<String, String> map_value = new HashMap<String, String>();
			
			map_value.put("name", getActivity().getResources().getString(R.string.collect));// 类别
			
			MobclickAgent.onEvent(getActivity(), "browse", map_value);
			
			BaseData.cType=getActivity().getResources().getString(R.string.collect);

			((HomeFragmentActivity) getActivity()).addFavListFragmentToStack();
			
		}

	}

	private void loadingData() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(getResources().getString(R.string.dialog_tip_title));
		// Only the confirm button closes the dialog, and its handler does nothing else.
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.local_data_loading));
		dialog.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.create().show();
	}

	  @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	        // 防止穿透
	        view.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	                return true;
	            }
	        });

	        super.onViewCreated(view, savedInstanceState);
	    }

	// 请求本地数据
	class LoadAsyn extends AsyncTask<Void, Void, String> {

		protected String doInBackground(Void... params) {
			// Posts one "v" parameter built with Tools.MD5 and returns the raw reply text.
			return new HttpCon().getHttpPostReponse("http://bagradio.example/br.do?m=getLocal", new Parmas("v", Tools.MD5("API_SECRET_PLACEHOLDER")));
		}

		@Override
		protected void onPostExecute(String result) {

			// The reply must be JSON whose "data" string is itself JSON with "id" and "name".
			if (Tools.isValidateJson(result)) {

				try {

					JSONObject obj = new JSONObject(result);
					String re = obj.getString("data");
					if (Tools.isValidateJson(re)) {

						obj = new JSONObject(re);
						// Stored in BaseData even when the circle does not exist yet.
						BaseData.localId = obj.getString("id");
						BaseData.localName = obj.getString("name");

						if (circleView != null) {
							IndexData localIndexData = null;
							// Both choices use id "14". When isShowGJ is "1" the entry opens a
							// normal list (type "2"), otherwise a tag list (type "1").
							if("1".equals(BaseData.isShowGJ)){
								localIndexData = new IndexData("14", getActivity().getResources().getString(R.string.guoji), "2", R.drawable.m_ico_guoji_01);
							}else {
								localIndexData = new IndexData("14", getActivity().getResources().getString(R.string.weixue), "1", R.drawable.m_ico_guoji_01);
							}
							
							// The second entry is the local region, and it falls back to id "2"
							// and the default region name when a stored field is null.
							circleView.updateListData(localIndexData,
									new IndexData(BaseData.localId != null ? BaseData.localId : "2", BaseData.localName != null ? BaseData.localName
											: getActivity().getResources().getString(R.string.zhongguo), "2", R.drawable.m_ico_bendi_01));
						}
					}

				} catch (JSONException e) {
					Log.w(TAG, e.toString());
				} catch (NullPointerException e) {
					// Once the fragment is detached, getActivity() returns null. The resulting
					// exception is caught here and the method ends.
					return;
				}

			}

			super.onPostExecute(result);
		}

	}

	/**
	 * 首页加载滚动数据
	 */
	class LoadHotAsyn extends AsyncTask<Void, Void, Integer> {

		protected Integer doInBackground(Void... params) {

			try {
				// Waits 1.5 s before requesting, off the UI thread.
				Thread.sleep(1500);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			String result = new HttpCon().getHttpPostReponse("http://bagradio.example/br.do?m=getHotRadios", new Parmas("v", Tools.MD5("API_SECRET_PLACEHOLDER")));
			// The state comes from Parser.getResultNoTip, and the payload is then taken from
			// Parser.getRe.
			int state = Parser.getResultNoTip(getActivity(), result);
			// Read here: by onPostExecute another thread's reply may have replaced it.
			jsonStr = Parser.getRe();

			return state;
		}

		String jsonStr;

		@Override
		protected void onPostExecute(Integer result) {

			// 0 is the success state from Parser.getResultNoTip, and the payload was then read from
			// Parser.getRe.
			if (result == 0) {
				if (Tools.isValidateJson(jsonStr)) {
					try {
						List<HotProgram> list = new ArrayList<HotProgram>();

						if (Tools.isValidateJson(jsonStr)) {
							// Expects an array of objects with "id", "name" and "jm_name". A
							// missing key throws JSONException and leaves the strip as it was.
							JSONArray arr = new JSONArray(jsonStr);
							for (int i = 0; i < arr.length(); i++) {
								JSONObject obj = arr.getJSONObject(i);
								HotProgram program = new HotProgram();
								program.setId(obj.getString("id"));
								program.setName(obj.getString("name"));
								program.setJm_name(obj.getString("jm_name"));
								list.add(program);

							}
							// An empty array keeps the rows already shown.
							if (list != null && list.size() > 0) {
								setVf(list);
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
						return;
					}

				}
			}

			super.onPostExecute(result);
		}

	}

}

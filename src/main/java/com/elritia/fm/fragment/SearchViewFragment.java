/*
 * Runs a station search: search() trims the key and hides the keyboard, then SearchAsyn posts it
 * with an MD5 signature and, when nothing is found, asks for hot stations capped at RECOMMEND_NUM.
 * On the main thread onPostExecute either fills the shared list through showResult or hides the
 * list and puts a NoResultFragment in its place, and each search can swap between the two. The
 * inflated view is cached in a field, so the screen keeps its key and results when it is shown
 * again.
 */
package com.elritia.fm.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elritia.br.data.ListViewItemData;
import com.elritia.br.data.RadioData;
import com.elritia.danke.R;
import com.elritia.fm.FmApp;
import com.elritia.fm.HomeFragmentActivity;
import com.elritia.fm.adapter.ListViewAdapter;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.item.ListViewItem;
import com.elritia.fm.item.RadioItem;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.net.Parser;
import com.elritia.fm.util.Constant;
import com.elritia.fm.util.LocalUtil;
import com.elritia.fm.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索电台：结果列表点击播放，无结果时显示推荐电台（NoResultFragment）
 */
public class SearchViewFragment extends Fragment {

	static final String TAG = "SearchViewFragment";

	/** 无结果时推荐的电台数，NoResultFragment 最多显示四个 */
	static final int RECOMMEND_NUM = 4;

	private View view;
	private View backView;
	private EditText keyText;
	private View searchButton;
	private View tagView;
	private ListView listView;
	private ListViewItem item;
	private ListViewAdapter adapter;
	private List<ListViewItemData> list;
	private NoResultFragment noResultFragment;
	ProgressDialog dialog;

	public static SearchViewFragment newInstance() {
		return new SearchViewFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once per fragment instance; later calls reuse it with the last key and
		// results.
		if (view == null) {
			view = inflater.inflate(R.layout.fr_search, container, false);
			initView();
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		// A reused view may still sit in its previous container, and adding a view that already
		// has a parent throws, so it is detached first.
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	private void initView() {
		((ImageView) view.findViewById(R.id.title_icon)).setImageResource(R.drawable.s_fm_default_img);
		backView = view.findViewById(R.id.ac_back_view);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideInput();
				((HomeFragmentActivity) getActivity()).removeNormalListFragmentFromStack();
			}
		});
		keyText = (EditText) view.findViewById(R.id.search_key);
		keyText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the search and done keys search; returning true consumes every editor
				// action, including ones that do nothing.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					search();
				}
				return true;
			}
		});
		searchButton = view.findViewById(R.id.title_search);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});
		// 全部标签
		tagView = view.findViewById(R.id.tip_view);
		tagView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideInput();
				((HomeFragmentActivity) getActivity()).addAllTagListFragmentToStack();
			}
		});

		listView = (ListView) view.findViewById(R.id.fr_search_listview);
		list = new ArrayList<ListViewItemData>();
		item = new RadioItem(getActivity(), "2");
		adapter = new ListViewAdapter(getActivity(), item);
		listView.setAdapter(adapter);
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stores the raw screen Y of each touch in FmApp.startY; returning false leaves
				// scrolling and item clicks to the list.
				FmApp.startY = (int) event.getRawY();
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				// The bound check drops a click whose position is past the current list, which
				// showNoResult empties.
				if (list != null && list.size() > position) {
					RadioData data = (RadioData) list.get(position);
					LoadProgramInfo.isHistory = false;
					new LoadProgramInfo(getActivity(), data.getI() + "", data.getN(), false, true);
				}
			}
		});
	}

	private void search() {
		String key = keyText.getText().toString().trim();
		if (key.length() == 0) {
			Toast.makeText(getActivity(), getResources().getString(R.string.please_input_key), Toast.LENGTH_SHORT).show();
			return;
		}
		hideInput();
		// Each call starts a new task and an earlier one still running is not cancelled, so
		// whichever finishes last sets the screen.
		new SearchAsyn().execute(key);
	}

	private void hideInput() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keyText.getWindowToken(), 0);
	}

	/**
	 * [{"id","name","img"}] 转为电台列表，最多 max 个（max 小于 0 不限）
	 */
	private static List<RadioData> getRadios(String re, int max) throws JSONException {
		List<RadioData> radios = new ArrayList<RadioData>();
		// Text that Tools.isValidateJson rejects yields an empty list, which the caller treats as
		// no results.
		if (!Tools.isValidateJson(re)) {
			return radios;
		}
		JSONArray arr = new JSONArray(re);
		// The loop stops at max entries, or runs over the whole array when max is negative: with
		// ten entries, max 4 keeps the first four and max -1 keeps all ten.
		for (int i = 0; i < arr.length() && (max < 0 || radios.size() < max); i++) {
			JSONObject obj = arr.getJSONObject(i);
			// A missing id throws JSONException and a non-numeric one NumberFormatException from
			// parseLong; SearchAsyn turns either into NO_RESULT for the whole search.
			String id = obj.getString("id");
			RadioData data = new RadioData();
			data.setI(Long.parseLong(id));
			data.setN(obj.optString("name"));
			// The null fallback marks a missing image, which is then taken from the locally stored
			// copy of the same station when there is one.
			data.setM(obj.optString("img", null));
			if (data.getM() == null) {
				RadioData local = LocalUtil.getRadio(id);
				if (local != null) {
					data.setM(local.getM());
				}
			}
			radios.add(data);
		}
		return radios;
	}

	private void showResult(List<RadioData> radios) {
		list.clear();
		list.addAll(radios);
		adapter.setDatas(list);
		adapter.notifyDataSetChanged();
		// A recommendation screen left by an earlier empty search is removed, and the list that
		// showNoResult hid is shown again.
		if (noResultFragment != null) {
			getChildFragmentManager().beginTransaction().remove(noResultFragment).commitAllowingStateLoss();
			noResultFragment = null;
		}
		listView.setVisibility(View.VISIBLE);
	}

	private void showNoResult(List<RadioData> recommends) {
		list.clear();
		adapter.setDatas(list);
		adapter.notifyDataSetChanged();
		listView.setVisibility(View.GONE);
		// recommends is null when the hot-station request failed, and is passed on as it is.
		noResultFragment = NoResultFragment.newInstance(recommends);
		getChildFragmentManager().beginTransaction().replace(R.id.ac_search_con, noResultFragment)
				.commitAllowingStateLoss();
	}

	/**
	 * 搜索；无结果时再取热门电台作推荐
	 */
	class SearchAsyn extends AsyncTask<String, Void, Integer> {

		/**
		 * Written on the worker thread and read in onPostExecute; recommends is only filled when
		 * the search found nothing.
		 */
		List<RadioData> radios;
		List<RadioData> recommends;

		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				dialog = new ProgressDialog(getActivity());
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setMessage(getActivity().getResources().getString(R.string.data_loading));
				dialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			String key = params[0];
			// The signature v is the MD5 of the key joined with Constant.KEY.
			String result = new HttpCon().getHttpPostReponse(Constant.SEARCH, new Parmas("key", key),
					new Parmas("v", Tools.MD5(key + Constant.KEY)));
			// The no-toast variant is needed because this runs off the main thread; a failed or
			// non-zero reply goes straight to onPostExecute.
			int state = Parser.getResultNoTip(getActivity(), result);
			if (state != 0) {
				return state;
			}
			try {
				// getRe returns the payload kept by the getResultNoTip call just before, so it
				// must be read before the second request's parse replaces it.
				radios = getRadios(Parser.getRe(), -1);
				if (radios.size() == 0) {
					result = new HttpCon().getHttpPostReponse(Constant.GETHOTRADIOS,
							new Parmas("v", Tools.MD5(Constant.KEY)));
					// If this request fails, recommends stays null.
					if (Parser.getResultNoTip(getActivity(), result) == 0) {
						recommends = getRadios(Parser.getRe(), RECOMMEND_NUM);
					}
				}
			} catch (JSONException e) {
				// A malformed result is reported like a failed request, with the no-data toast and
				// no change to the list.
				return Parser.NO_RESULT;
			} catch (NumberFormatException e) {
				return Parser.NO_RESULT;
			}
			return state;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (getActivity() == null) {
				return;
			}
			if (!getActivity().isFinishing() && dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != 0) {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_get_data), Toast.LENGTH_SHORT).show();
			} else if (radios != null && radios.size() > 0) {
				showResult(radios);
			} else {
				showNoResult(recommends);
			}
			super.onPostExecute(result);
		}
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

	/**
	 * 防止点击穿透到下层 fragment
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

/*
 * Shows up to four recommended stations, each with a name and a rounded image, under a spider
 * animation. The list arrives through the arguments and is bound to fixed text and image slots.
 * Tapping an image loads that station through LoadProgramInfo in history mode. The fragment also
 * reports page start and end to analytics.
 */
package com.elritia.fm.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elritia.br.data.RadioData;
import com.elritia.danke.R;
import com.elritia.fm.FmApp;
import com.elritia.fm.anim.ZhiZhuAnim;
import com.elritia.fm.cache.ImageLoader;
import com.elritia.fm.net.LoadProgramInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.List;

/**
 * 推荐时播放的界面
 * 
 *
 */

public class NoResultFragment extends Fragment{
	static final String TAG = "NoResultFragment";
	private View view;
	private List<RadioData> list;
	private ImageView zzImageView;// 蜘蛛
	/**
	 * The two id arrays pair by index: slot i uses tvsId[i] and ivsId[i], and the view arrays have
	 * one entry per slot.
	 */
	private int[] tvsId = { R.id.no_tv_1, R.id.no_tv_2, R.id.no_tv_3, R.id.no_tv_4 };
	private int[] ivsId = { R.id.no_iv_1, R.id.no_iv_2, R.id.no_iv_3, R.id.no_iv_4 };
	private ImageView ivs[] = new ImageView[tvsId.length];
	private TextView tvs[] = new TextView[tvsId.length];
	private ImageLoader imageLoader;
	/**
	 * 
	 * @param list
	 *            推荐的电台列表
	 * @return
	 */
	public static NoResultFragment newInstance(List<RadioData> list) {
		NoResultFragment f = new NoResultFragment();
		Bundle args = new Bundle();
		args.putSerializable("list", (Serializable) list);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Null when there are no arguments, and then initView shows only the animation.
		list = (List<RadioData>) (getArguments() != null ? getArguments().getSerializable("list") : null);
		imageLoader = new ImageLoader();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept and detached from any old parent. initView still runs on every
		// call, so the slots are rebound each time.
		if (view == null) {
			view = inflater.inflate(R.layout.fr_noresult, container, false);
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		initView();
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				return true;
			}
		});
		return view;
	}

	private void initView() {
		zzImageView = (ImageView) view.findViewById(R.id.zhizhu);

		zzImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		Bitmap defaultBm = BitmapFactory.decodeResource(getResources(), R.drawable.nosearch_ico);
		// The spider animation runs only on API level 11 (Honeycomb) and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ZhiZhuAnim().setZhiZhuAnim(zzImageView);
		}
		if (list == null) {
			return;
		}

		// More than four entries would overrun the four-slot arrays, so the first four are shown.
		if (list.size() > 4) {
			// subList returns a view of the first four elements, and that view replaces the field.
			list = list.subList(0, 4);
		}

		for (int i = 0; i < list.size(); i++) {
			tvs[i] = (TextView) view.findViewById(tvsId[i]);
			ivs[i] = (ImageView) view.findViewById(ivsId[i]);
			ivs[i].setScaleType(ImageView.ScaleType.FIT_XY);
			ivs[i].setTag(i);
			tvs[i].setText(list.get(i).getN());
			
			
			
			// Loads the station image from getM() with a corner radius from dimen_10, passing the
			// decoded default icon along.
			imageLoader.loadRoundBitmap(ivs[i], list.get(i).getM(), getResources().getDimension(R.dimen.dimen_10), defaultBm);
			ivs[i].setClickable(true);
			ivs[i].setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Records the raw Y of the lift point before the station loads.
						FmApp.startY = (int) event.getRawY();
						try {
							int index = Integer.parseInt(v.getTag().toString());
							// Sets the static history flag before the constructor runs.
							LoadProgramInfo.isHistory = true;
							// The numeric id is turned into a string by concatenation. Returning
							// false leaves the touch unconsumed.
							new LoadProgramInfo(getActivity(), list.get(index).getI()+"", list.get(index).getN(), false,false);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return false;
				}
			});

		}

	}

	@Override
	public void onResume() {

		super.onResume();
		MobclickAgent.onPageStart("NoResultFragment"); // 统计页面
	}

	@Override
	public void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd("NoResultFragment");
	}

	  @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	        // 防止穿透
	        view.setOnTouchListener(new View.OnTouchListener() {
	            // Consuming every touch keeps it from passing through to fragments underneath.
	            public boolean onTouch(View v, MotionEvent event) {
	                return true;
	            }
	        });

	        super.onViewCreated(view, savedInstanceState);
	    }
}

/*
 * Binds CategoryData rows using the usual recycled-view pattern and resets every per-row setting
 * on each bind. The button is shown only when type is "2". Its touch listener reads the position
 * from the button's tag on ACTION_UP, then either cancels a favourite or, for type "2", opens the
 * player or loads program info. The label uses getFn for English locales, falling back to getN.
 */
package com.elritia.fm.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elritia.br.data.CategoryData;
import com.elritia.br.data.ListViewItemData;
import com.elritia.danke.R;
import com.elritia.fm.FMPlayerActivity;
import com.elritia.fm.FmApp;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.util.BaseData;

import java.util.List;
import java.util.Locale;

public class FavListViewItem extends ListViewItem {
	static final String TAG = "NormalListViewItem";
	
	private LayoutInflater inflater;
	private Context context = null;
	private String type = "";
	/**
	 * Read once in the constructor; a later locale change is not seen by this instance.
	 */
	Locale locale ;
	String language;
	private boolean isFav = false;

	public FavListViewItem(Context context,String type) {
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context  = context;
		locale = Locale.getDefault();
		language = locale.getLanguage();
		this.type = type;
	}
	/**
	 * This constructor leaves type as "", so the button is gone and the non-favourite branch never
	 * opens anything.
	 */
	public FavListViewItem(Context context,boolean isFav) {
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context  = context;
		locale = Locale.getDefault();
		language = locale.getLanguage();
		this.isFav = isFav;
	}

	@Override
	public View getListViewItem(final List<ListViewItemData> list, View contentView, int position) {
		
		final CategoryData data = (CategoryData) list.get(position);
		View view;
		// Reuses the recycled view when there is one, so every setting below must be applied again
		// for each bind.
		if(contentView == null){
			view = inflater.inflate(R.layout.normal_list_item, null);
		}else {
			view = contentView;
		}
		ImageButton button = (ImageButton) view.findViewById(R.id.no_flag);
		// Set on each bind because a recycled view keeps the previous row's visibility.
		if(type.equals("2")){
			button.setVisibility(View.VISIBLE);
			button.setClickable(true);
		}else {
			button.setVisibility(View.GONE);
			button.setClickable(false);
		}
		// Updated on each bind so a recycled button points at its new position.
		button.setTag(position);
		// A new listener on each bind replaces the one left by the previous row.
		button.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				try {
					// Only ACTION_UP acts; returning true consumes every event, so the button's
					// own click handling never runs.
					if(action == MotionEvent.ACTION_UP){
						int position = Integer.parseInt(v.getTag().toString());
						if(isFav){
							// The favourite branch runs whenever isFav is set, whatever the type.
							BaseData.cacheInfo.cancelFav(((CategoryData)list.get(position)).getId());
							Toast.makeText(context, context.getResources().getString(R.string.cancel_collect), Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("com.elritia.fm.fav");
							context.sendBroadcast(intent);
							Intent intent2 = new Intent("com.elritia.fm.unfav");
							context.sendBroadcast(intent2);
						}else {
							if(type.equals("2")){
								// The current station (matching id in FmApp.jmTable) reopens the
								// player instead of loading again.
								if(FmApp.jmTable != null && FmApp.jmTable.getId().equals(((CategoryData)list.get(position)).getId())){
									Intent intent = new Intent();
									intent.putExtra("fminfo", FmApp.jmTable);
									intent.setClass(context,FMPlayerActivity.class);
									context.startActivity(intent);
									((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
								}else {
									LoadProgramInfo.isHistory = false;
									new LoadProgramInfo((Activity)context, 
											((CategoryData)list.get(position)).getId(), ((CategoryData)list.get(position)).getName(),true , true);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		TextView textView = (TextView) view.findViewById(R.id.nl_name);
		// Matches any language code containing "en" after lowercasing; for "en", an entry with
		// getFn "A" and getN "B" shows "A".
		if(language.toLowerCase().contains("en")){
			// An empty or null getFn falls back to getN.
			textView.setText(data.getFn() != null && data.getFn().length() > 0 ? data.getFn(): data.getN());
		}else {
			textView.setText(data.getN());
		}
		return view;
	}
}

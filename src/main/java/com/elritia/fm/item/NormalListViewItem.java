/*
 * Binds list rows using the usual recycled-view pattern and resets each setting on every bind. The
 * label reads each entry as CatData, while the button's touch handler reads the same entry as
 * CategoryData. The button is visible only when type is "2". On ACTION_UP it either cancels a
 * favourite or, for type "2", opens the player or starts a program load. English locales see getFn
 * when it is non-empty, other locales see getN.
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

import com.elritia.br.data.CatData;
import com.elritia.br.data.CategoryData;
import com.elritia.br.data.ListViewItemData;
import com.elritia.danke.R;
import com.elritia.fm.FMPlayerActivity;
import com.elritia.fm.FmApp;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.util.BaseData;

import java.util.List;
import java.util.Locale;

public class NormalListViewItem extends ListViewItem {
	static final String TAG = "NormalListViewItem";
	
	private LayoutInflater inflater;
	private Context context = null;
	private String type = "";
	/**
	 * Fixed at construction from Locale.getDefault().
	 */
	Locale locale ;
	String language;
	private boolean isFav = false;

	public NormalListViewItem(Context context,String type) {
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context  = context;
		locale = Locale.getDefault();
		language = locale.getLanguage();
		this.type = type;
	}
	/**
	 * With this constructor type stays "", so the button is hidden on every row.
	 */
	public NormalListViewItem(Context context,boolean isFav) {
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context  = context;
		locale = Locale.getDefault();
		language = locale.getLanguage();
		this.isFav = isFav;
	}

	@Override
	public View getListViewItem(final List<ListViewItemData> list, View contentView, int position) {
		
		// Each entry must pass this CatData cast, and the touch handler also casts it to
		// CategoryData; a failed cast in the handler is caught and printed.
		final CatData data = (CatData) list.get(position);
		View view;
		// A recycled view is reused, so visibility, tag and listener are all set again below.
		if(contentView == null){
			view = inflater.inflate(R.layout.normal_list_item, null);
		}else {
			view = contentView;
		}
		ImageButton button = (ImageButton) view.findViewById(R.id.no_flag);
		// Reapplied on each bind, since a recycled row keeps its old visibility.
		if(type.equals("2")){
			button.setVisibility(View.VISIBLE);
			button.setClickable(true);
		}else {
			button.setVisibility(View.GONE);
			button.setClickable(false);
		}
		// Refreshed so a recycled button carries its current position to the handler.
		button.setTag(position);
		// Replaces any listener left from the row this view showed before.
		button.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				try {
					// Acts only on ACTION_UP; returning true consumes all events, so no click is
					// ever dispatched to the button.
					if(action == MotionEvent.ACTION_UP){
						int position = Integer.parseInt(v.getTag().toString());
						// When isFav is set, the favourite is cancelled no matter what the type
						// is.
						if(isFav){
							BaseData.cacheInfo.cancelFav(((CategoryData)list.get(position)).getId());
							Toast.makeText(context, context.getResources().getString(R.string.cancel_collect), Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("com.elritia.fm.fav");
							context.sendBroadcast(intent);
							Intent intent2 = new Intent("com.elritia.fm.unfav");
							context.sendBroadcast(intent2);
						}else {
							if(type.equals("2")){
								// A matching id in FmApp.jmTable opens the player directly with
								// jmTable as the "fminfo" extra.
								if(FmApp.jmTable != null && FmApp.jmTable.getId().equals(((CategoryData)list.get(position)).getId())){
									Intent intent = new Intent();
									intent.putExtra("fminfo", FmApp.jmTable);
									intent.setClass(context,FMPlayerActivity.class);
									context.startActivity(intent);
									((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
								}else {
									// Reset before each load started from this button.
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
		// Any language code containing "en" takes the getFn path, falling back to getN when getFn
		// is null or empty.
		if(language.toLowerCase().contains("en")){
			textView.setText(data.getFn() != null && data.getFn().length() > 0 ? data.getFn(): data.getN());
		}else {
			textView.setText(data.getN());
		}
		return view;
	}
}

/*
 * Builds station rows and reuses the recycled contentView when the list supplies one. Only when
 * type is "2" is the row's flag button shown and clickable; other types hide it. Releasing a touch
 * on the button either opens FMPlayerActivity for the station already held in FmApp.jmTable, when
 * its id matches the tapped station, or starts loading the tapped station through LoadProgramInfo.
 * The context must be an Activity for the casts used on that path.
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

import com.elritia.br.data.CatData;
import com.elritia.br.data.ListViewItemData;
import com.elritia.br.data.RadioData;
import com.elritia.danke.R;
import com.elritia.fm.FMPlayerActivity;
import com.elritia.fm.FmApp;
import com.elritia.fm.net.LoadProgramInfo;

import java.util.List;

public class RadioItem extends ListViewItem{

	static final String TAG ="NormalListViewItem";
	CatData data;
	private Context context = null;
	private String type = "";
	private LayoutInflater inflater;

	public RadioItem(Context context, String type) {
		// The inflater is fetched once here, and the constructor fails at once if the service is
		// missing rather than failing later while a row is built.
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater == null){
			throw new AssertionError("LayoutInflater not found.");
		}
		this.context = context;
		this.type = type;
	}

	@Override
	public View getListViewItem(final List<ListViewItemData> list, View contentView, int position) {

		final RadioData data = (RadioData)list.get(position);
		View view = null;
		if(contentView == null){
			view = inflater.inflate(R.layout.normal_list_item, null);
		}else{
			view = contentView;
		}
		final ImageButton button = (ImageButton) view.findViewById(R.id.no_flag);
		if(type.equals("2")){
			button.setVisibility(View.VISIBLE);
			button.setClickable(true);
		}else {
			button.setVisibility(View.GONE);
			button.setClickable(false);
		}
		// The position is stored on the button on every bind, so a recycled row reports the
		// position it currently shows when the listener reads the tag back.
		button.setTag(position);
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP acts; returning true for every event consumes the whole touch
				// sequence on the button.
				if(event.getAction() == MotionEvent.ACTION_UP){
					try{
						int index = Integer.parseInt(v.getTag().toString());
						if (type.equals("2")) {
							// 个人电台播放时节目表的id为空
							if (FmApp.jmTable != null && (((RadioData)list.get(index)).getI()+"").equals(FmApp.jmTable.getId())) {
								Intent intent = new Intent();
								intent.putExtra("fminfo", FmApp.jmTable);
								intent.setClass(context, FMPlayerActivity.class);
								context.startActivity(intent);
								((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
							}else {
								// The static history flag is cleared before loading; this
								// constructor, with isBigplayer true and isAnim false, waits 500
								// ms and then reads the station from local data by id.
								LoadProgramInfo.isHistory = false;
								new LoadProgramInfo((Activity)context, ((RadioData)list.get(index)).getI()+"", ((RadioData)list.get(index)).getN(), true, false);
							}
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		TextView name = (TextView) view.findViewById(R.id.nl_name);
		name.setText(data.getN());
		return view;
	}
}

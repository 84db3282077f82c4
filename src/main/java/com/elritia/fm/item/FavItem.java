/*
 * Builds one row per position for a list of CategoryData and keeps each built row in a
 * SparseArray, so a given position always returns the same View. The row's button reads isEdit
 * when clicked. In edit mode it cancels the favourite, shows a toast and sends two broadcasts.
 * Otherwise it reopens the player for the station already held in FmApp.jmTable or starts a
 * LoadProgramInfo for the selected one.
 */
package com.elritia.fm.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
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

public class FavItem extends ListViewItem {
	static final String TAG = "FavItem";
	
	/**
	 * Position-keyed row cache; nothing here removes entries, and a cached row keeps the name set
	 * when it was built.
	 */
	public SparseArray<View> myViewMap = new SparseArray<View>();
	
	private Context context = null;
	
	/**
	 * Checked on every click, so toggling edit mode changes what existing rows do.
	 */
	private boolean isEdit = false;

	public FavItem(Context context) {
		this.context = context;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	@Override
	public View getListViewItem(final List<ListViewItemData> list, View contentView, int position) {
		
		// contentView is not used; the cache decides whether to inflate.
		View convertView = myViewMap.get(position);
		final CategoryData data = (CategoryData) list.get(position);
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.normal_list_item, null);
			ImageButton button = (ImageButton) convertView.findViewById(R.id.no_flag);
			// The tag carries the position into the click handler, which parses it with
			// Integer.parseInt.
			button.setTag(position);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					try {
						// Refers to the list passed when the row was first built, which the
						// handler captured.
						int position = Integer.parseInt(v.getTag().toString());
						if(isEdit){
							BaseData.cacheInfo.cancelFav(((CategoryData)list.get(position)).getId());
							Toast.makeText(context, context.getResources().getString(R.string.cancel_collect), Toast.LENGTH_SHORT).show();
							// "fav" is sent first, then "unfav".
							Intent intent = new Intent("com.elritia.fm.fav");
							context.sendBroadcast(intent);
							Intent intent2 = new Intent("com.elritia.fm.unfav");
							context.sendBroadcast(intent2);
						}else {
							// Same id as FmApp.jmTable means the player opens directly with it as
							// the "fminfo" extra.
							if(FmApp.jmTable != null && FmApp.jmTable.getId().equals(((CategoryData)list.get(position)).getId())){
								Intent intent = new Intent();
								intent.putExtra("fminfo", FmApp.jmTable);
								intent.setClass(context,FMPlayerActivity.class);
								context.startActivity(intent);
								((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
							}else {
								LoadProgramInfo.isHistory = false;
								// Any other entry starts a load with its id and name; the context
								// must be an Activity for this cast.
								new LoadProgramInfo((Activity)context, 
										((CategoryData)list.get(position)).getId(), ((CategoryData)list.get(position)).getName(),true , true);
							}
						}
					} catch (Exception e) {
						// Failures are printed and the click does nothing more.
						e.printStackTrace();
					}
				
				}
			});
			
			TextView textView = (TextView) convertView.findViewById(R.id.nl_name);
			textView.setText(data.getName());
			myViewMap.put(position, convertView);
		} 
		return convertView;
	}
	
	static class ViewHolder{
		public TextView mTitle;
		public ImageButton mCheck;
		public ImageButton flag;
	}
	
}

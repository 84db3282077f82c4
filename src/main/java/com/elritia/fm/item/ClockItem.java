/*
 * Builds one row per position for a list of CategoryData and caches each row by position, so a
 * position always gets back the same View and the passed-in view is never used. The row's button
 * acts on the entry when clicked: in edit mode it cancels the favourite and sends two broadcasts.
 * Otherwise it opens the player for the current station or loads program info for another one.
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

public class ClockItem extends ListViewItem {
	static final String TAG = "ClockItem";
	
	/**
	 * Rows keyed by position; entries are never removed here, and a row's name text is set only
	 * when the row is built.
	 */
	public SparseArray<View> myViewMap = new SparseArray<View>();
	
	private Context context = null;
	
	/**
	 * Read when the button is clicked, not when the row is built, so switching it affects rows
	 * already cached.
	 */
	private boolean isEdit = false;

	public ClockItem(Context context) {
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
		
		// The cache replaces the usual recycling; contentView is ignored.
		View convertView = myViewMap.get(position);
		final CategoryData data = (CategoryData) list.get(position);
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.normal_list_item, null);
			ImageButton button = (ImageButton) convertView.findViewById(R.id.no_flag);
			// The position is kept as a tag, and onClick parses it back to find the entry.
			button.setTag(position);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Any exception in the handler is caught and ignored, so a failed click has no
					// visible effect.
					try {
						// Indexes the list captured when the row was built, not any list passed
						// later.
						int position = Integer.parseInt(v.getTag().toString());
						if(isEdit){
							BaseData.cacheInfo.cancelFav(((CategoryData)list.get(position)).getId());
							Toast.makeText(context, context.getResources().getString(R.string.cancel_collect), Toast.LENGTH_SHORT).show();
							// Two broadcasts, sent in this order: "fav", then "unfav".
							Intent intent = new Intent("com.elritia.fm.fav");
							context.sendBroadcast(intent);
							Intent intent2 = new Intent("com.elritia.fm.unfav");
							context.sendBroadcast(intent2);
						}else {
							// When the entry's id equals FmApp.jmTable's, the player opens with
							// jmTable as the "fminfo" extra and nothing is reloaded.
							if(FmApp.jmTable != null && FmApp.jmTable.getId().equals(((CategoryData)list.get(position)).getId())){
								Intent intent = new Intent();
								intent.putExtra("fminfo", FmApp.jmTable);
								intent.setClass(context,FMPlayerActivity.class);
								context.startActivity(intent);
								((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
							}else {
								// Reset before each load started from this row.
								LoadProgramInfo.isHistory = false;
								new LoadProgramInfo((Activity)context, 
										((CategoryData)list.get(position)).getId(), ((CategoryData)list.get(position)).getName(),true , true);
							}
						}
					} catch (Exception e) {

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

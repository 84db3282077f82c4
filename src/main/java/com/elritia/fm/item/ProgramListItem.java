/*
 * Builds one row of a program schedule list for each position and keeps it in myViewMap, so a row
 * is inflated and filled only once and returned from the map after that. Each row shows the
 * program name and a "start - end" line, with the end time worked out by DateUtil.formatEndTime
 * from the start time and duration. Only the row at position 2 also gets a frame animation on its
 * bird image, and that image is published in FmApp.programBird. The context must be an Activity,
 * because the animation is posted through runOnUiThread.
 */
package com.elritia.fm.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elritia.br.data.ListViewItemData;
import com.elritia.danke.R;
import com.elritia.fm.FmApp;
import com.elritia.fm.entity.JMTable;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.DateUtil;

import java.util.List;

public class ProgramListItem extends ListViewItem{

	static final String TAG ="PorgramListItem";

	public SparseArray<View> myViewMap = new SparseArray<View>(); //用于保存列表项视图的数组。
	private Context context = null;

	public ProgramListItem(Context context) {
		this.context = context;
	}

	@Override
	public View getListViewItem(final List<ListViewItemData> list, View contentView, int position) {
		// Rows are looked up by position and the recycled contentView is ignored, so a cached row
		// keeps the text it was first given even if the list data at that position changes.
		View view = myViewMap.get(position);
		final JMTable.JMInfo data = (JMTable.JMInfo)list.get(position);
		if (view == null) {
			// 装在各列表项的个体界面的布局。
			LayoutInflater inflater = null;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.program_item,null);
			TextView name = (TextView) view.findViewById(R.id.pi_name);
			TextView time = (TextView) view.findViewById(R.id.pi_time);
			final ImageView bird = (ImageView) view.findViewById(R.id.bird_image);
			// Only the third row, index 2, carries the animated bird; the start is handed to
			// executorService_2 and then back to the UI thread, so it runs after this view has
			// been returned.
			if(position == 2){
				FmApp.programBird = bird;

				BaseData.executorService_2.submit(new Runnable() {//显示动画

					@Override
					public void run() {
						((Activity)context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								FmApp.programBird.setBackgroundResource(R.anim.jm_bird);
								AnimationDrawable anim =(AnimationDrawable) bird.getBackground();
								anim.start();
							}
						});
					}
				});
			}
			// With no start time the end time stays empty and formatEndTime is not called.
			String endTime = "";
			String startTime = data.getStartTime();
			if (startTime != null) {
				endTime = DateUtil.formatEndTime(startTime,data.getDuration());
			}

			name.setText(data.getName());
			time.setText(data.getStartTime() + " - " + endTime);
			myViewMap.put(position, view);
		}
		return view;
	}
}

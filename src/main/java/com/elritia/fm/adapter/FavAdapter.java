/*
 * Binds favourite stations to rows with a title, a selection mark shown only in edit mode, and one
 * action button. In edit mode the button removes the favourite through BaseData.cacheInfo and
 * announces it by toast and two broadcasts. Otherwise it opens the player when the tapped station
 * is the one held in FmApp.jmTable, or starts loading the station's program info. The adapter's
 * own list is not changed on removal; the row stays until setList supplies a new list and the list
 * is rebound.
 */
package com.elritia.fm.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elritia.br.data.CategoryData;
import com.elritia.danke.R;
import com.elritia.fm.FMPlayerActivity;
import com.elritia.fm.FmApp;
import com.elritia.fm.net.LoadProgramInfo;
import com.elritia.fm.util.BaseData;

import java.util.List;

public class FavAdapter extends BaseAdapter
{

	final static String TAG = "FavAdapter";

	private LayoutInflater mInflater = null;
	/**
	 * 上下文
	 */
	private Context context ;
	/**
	 * 数据源
	 */
	public List<CategoryData>	list;
	/**
	 * Switches the action button between remove and open, and shows or hides the selection mark.
	 * It takes effect on the next bind.
	 */
	private boolean							isEdit	= false;
	/**
	 * 界面
	 */
	ViewHolder									mHolder	= null;
	

	public FavAdapter(Context conx, List<CategoryData> dataList )
	{

		context = conx ;
		list = dataList;
		mInflater = LayoutInflater.from(conx);
	}

	public void setList(List<CategoryData> list)
	{
		this.list = list;
	}

	public boolean isEdit()
	{
		return isEdit;
	}

	public void setEdit(boolean isEdit)
	{
		this.isEdit = isEdit;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			mHolder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.fav_item, null);

			mHolder.mTitle = (TextView) convertView.findViewById(R.id.nl_name);
			mHolder.mCheck = (ImageButton) convertView.findViewById(R.id.fav_item_check);
			mHolder.mFlag = (ImageButton) convertView.findViewById(R.id.no_flag);
  
			mHolder.mFlag.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{ 
						// Position comes from the tag set on every bind, not from the
						// listener's creation.
						int pos = Integer.parseInt(v.getTag().toString());
					    // 取消收藏
						if(isEdit){
							// After removal, two broadcasts go out, "com.elritia.fm.fav" and
							// "com.elritia.fm.unfav", so listeners for either action can refresh.
							BaseData.cacheInfo.cancelFav(list.get(pos).getI()+"");
							Toast.makeText(context,    context.getResources().getString(R.string.cancel_collect), Toast.LENGTH_SHORT).show();
							// 发广播
							context.sendBroadcast(new Intent( "com.elritia.fm.fav" ));
							
							context.sendBroadcast(new Intent( "com.elritia.fm.unfav")); 
						}else{
							if(FmApp.jmTable != null && FmApp.jmTable.getId().equals( list.get(pos).getI() +"")) {
								Intent in = new Intent();
								in.putExtra("fminfo", FmApp.jmTable);
								in.setClass(context, FMPlayerActivity.class);
								context.startActivity(in);
								 ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
							}else{
								LoadProgramInfo.isHistory = false ;
								new LoadProgramInfo( (Activity)context, list.get(pos).getId(), list.get(pos).getName() , true , true );
							}
						}
						
					}
					catch (Exception e)
					{
					}

				}
			});
			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) convertView.getTag();
		}
		// Stores this row's position for the button listener, since recycled rows change position.
		mHolder.mFlag.setTag(position);
		// Edit-mode look is set on every bind, so a recycled row follows the mode.
		if (isEdit)
		{
			mHolder.mCheck.setVisibility(View.VISIBLE);
			mHolder.mFlag.setImageResource(R.drawable.ico_delete);
		}
		else
		{
			mHolder.mCheck.setVisibility(View.GONE);
			mHolder.mFlag.setImageResource(R.drawable.btn_line_arrow);
		}

		// Picks the mark image from the selected flag. The setSelected calls write back the value
		// just read.
		if (!list.get(position).isSelected())
		{
			mHolder.mCheck.setImageResource(R.drawable.select_1);
			list.get(position).setSelected(false);
		}
		else
		{
			mHolder.mCheck.setImageResource(R.drawable.select_2);
			list.get(position).setSelected(true);
		}

		mHolder.mTitle.setText(list.get(position).getN());
		return convertView;
	}
 

	/**
	 * Holds the views of one row. They are looked up once at inflate and kept as the row's tag.
	 */
	static class ViewHolder
	{
		public TextView		mTitle;
		public ImageButton	mCheck;
		public ImageButton mFlag ; 
	}

}

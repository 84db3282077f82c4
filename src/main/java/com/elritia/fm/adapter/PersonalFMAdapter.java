/*
 * Binds personal stations to rows of a title and one image button whose role depends on edit mode.
 * In edit mode a tap toggles the entry's selected flag and swaps the check icon at once. Otherwise
 * it asks LoadProgramInfo to play the station, passing true when the station's URL list differs
 * from FmApp.currentUrl and false when it is already current. Each bind redraws the icon from the
 * mode and the selected flag, so setEdit and setList show only after the list is rebound.
 */
package com.elritia.fm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elritia.br.data.PersonalFMData;
import com.elritia.danke.R;
import com.elritia.fm.FmApp;
import com.elritia.fm.net.LoadProgramInfo;

import java.util.List;

public class PersonalFMAdapter extends BaseAdapter
{

	final static String TAG = "PersonalFMAdapter";

	private LayoutInflater	mInflater	= null;
	/**
	 * 上下文
	 */
	private Context			context;
	/**
	 * 数据源
	 */
	public List<PersonalFMData>		list;
	/**
	 * Decides whether a tap toggles selection or plays the station, and which icon each bind
	 * shows.
	 */
	private boolean			isEdit	= false;
	/**
	 * 界面
	 */
	ViewHolder				mHolder	= null; 

	public PersonalFMAdapter(Context conx, List<PersonalFMData> dataList)
	{

		context = conx;
		list = dataList;
		mInflater = LayoutInflater.from(conx);
	}

	/**
	 * 设置数据源
	 * @param list
	 */
	public void setList(List<PersonalFMData> list)
	{
		// Replaces the backing list without a refresh. The caller must rebind.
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

			convertView = mInflater.inflate(R.layout.personal_fm_item, null);

			mHolder.mTitle = (TextView) convertView.findViewById(R.id.fm_name);
			mHolder.mCheck = (ImageButton) convertView.findViewById(R.id.check); 

			mHolder.mCheck.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					System.out.println("mCheck is clicked");
					// The listener uses the position of the row's last bind, kept in the button's
					// tag. The icon it changes is the tapped button's own.
					int position = Integer.parseInt(v.getTag().toString());
					// Selection changes only in edit mode. Outside it the flag is left as it is
					// and the tap plays the station instead.
					if(list.get(position).isSelected() && isEdit){
						((ImageButton) v).setImageResource(R.drawable.circle_no_check);
						list.get(position).setSelected(false);
					}else if(isEdit) {
						((ImageButton) v).setImageResource(R.drawable.circle_checked);
						list.get(position).setSelected(true);
					}else {
						// 执行的动作也是播放指定电台
						if(!list.get(position).getUrllist().equals( FmApp.currentUrl )){
							new LoadProgramInfo(context , list.get(position).getName() ,  list.get(position).getUrllist() , true );
						}else{
							new LoadProgramInfo(context , list.get(position).getName() ,  list.get(position).getUrllist() , false );
						}
						
					}
					
				}
				
			});

			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) convertView.getTag();
		} 
		// The position, the check image and the title are refreshed on each bind.
		mHolder.mCheck.setTag(position);
		// Outside edit mode the same button shows an arrow and ignores the selection state.
		if (isEdit)
		{
			if(list.get(position).isSelected() ){
				mHolder.mCheck.setImageResource(R.drawable.circle_checked);
			}else{
				mHolder.mCheck.setImageResource(R.drawable.circle_no_check);
			} 
		}
		else
		{ 
			mHolder.mCheck.setImageResource(R.drawable.btn_line_arrow);
		} 
		mHolder.mTitle.setText(list.get(position).getName());  
		return convertView;
	}

	static class ViewHolder
	{
		public TextView		mTitle;
		public ImageButton	mCheck; 
	}

}

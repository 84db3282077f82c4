/*
 * Backs the alarm's station list with a List<SearchRadioData>. getView reuses rows through a
 * ViewHolder kept in the view's tag. Each row shows the station name with a check mark that is
 * visible only for selected stations.
 */
package com.elritia.fm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elritia.br.data.SearchRadioData;
import com.elritia.danke.R;

import java.util.List;

/**
 * 闹钟电台列表：one row per station, its name and the mark of the selected one.
 */
public class ClockRadioAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private List<SearchRadioData> list;

	public ClockRadioAdapter(Context context, List<SearchRadioData> list)
	{
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Only swaps the reference; the rows change after the caller calls notifyDataSetChanged.
	 */
	public void setList(List<SearchRadioData> list)
	{
		this.list = list;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so getView is not asked for rows before a list is set.
		return list == null ? 0 : list.size();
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
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.repeat_item, null);
			holder = new ViewHolder();
			holder.mName = (TextView) convertView.findViewById(R.id.nl_name);
			holder.mCheck = (ImageView) convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		SearchRadioData data = list.get(position);
		holder.mName.setText(data.getN());
		// The mark image is the same for every row; INVISIBLE rather than GONE keeps its space, so
		// the names stay aligned.
		holder.mCheck.setImageResource(R.drawable.select_2);
		holder.mCheck.setVisibility(data.isSelect() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	static class ViewHolder
	{
		public TextView mName;
		public ImageView mCheck;
	}
}

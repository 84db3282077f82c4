/*
 * Holds only the data list. getView hands the whole list, the recycled view and the position to
 * the ListViewItem, which picks the entry, casts it and returns the row.
 */
package com.elritia.fm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elritia.br.data.ListViewItemData;
import com.elritia.fm.item.ListViewItem;

import java.util.List;

/**
 * One adapter for the station, category, tag and programme lists: the ListViewItem it is given
 * builds each row. Shows nothing until setDatas.
 */
public class ListViewAdapter extends BaseAdapter {

	static final String TAG = "ListViewAdapter";

	private ListViewItem item;
	private List<ListViewItemData> list;

	public ListViewAdapter(Context context, ListViewItem item) {
		this.item = item;
	}

	public void setDatas(List<ListViewItemData> list) {
		// Takes the list by reference without notifying; call notifyDataSetChanged afterwards to
		// redraw.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return item.getListViewItem(list, convertView, position);
	}
}

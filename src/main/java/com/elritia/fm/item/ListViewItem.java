package com.elritia.fm.item;

import android.view.View;

import com.elritia.br.data.ListViewItemData;

import java.util.List;

/**
 * Base for the row builders passed to ListViewAdapter; each subclass overrides getListViewItem.
 */
public class ListViewItem {
	
	/**
	 * 填充ListView的item
	 * @param list 列表数据
	 * @param contentView 可复用的view
	 * @param position 位置
	 * @return item的view，默认为null
	 */
	public View getListViewItem(List<ListViewItemData> list, View contentView, int position) {

		return null;
		
	}
}

/*
 * totalPage is kept as the text the server sent, so callers parse it before comparing page
 * numbers; list is null until set.
 */
package com.elritia.fm.entity;

import com.elritia.br.data.CategoryData;

import java.util.List;

/**
 * One page of tag.do?m=page: the tags of the page and the number of pages (as text).
 */
public class AllTag {

	private String totalPage;
	private List<CategoryData> list;

	public String getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(String totalPage) {
		this.totalPage = totalPage;
	}

	public List<CategoryData> getList() {
		return list;
	}

	public void setList(List<CategoryData> list) {
		this.list = list;
	}
}

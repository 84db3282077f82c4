/*
 * Plain holder for a category's numeric id (i), name (n) and English name (fn). The setters store
 * values without checks, so i is 0 and both strings are null until set.
 */
package com.elritia.br.data;

/**
 * A category of the station directory: id, name and English name. FmApp.cat_list holds them by
 * parent category id; NormalListViewItem shows getFn in English locales when it is not empty.
 */
public class CatData extends ListViewItemData {

	private static final long serialVersionUID = 1L;

	private long i;
	private String n;
	private String fn;

	public long getI() {
		return i;
	}

	public void setI(long i) {
		this.i = i;
	}

	public String getN() {
		return n;
	}

	public void setN(String n) {
		this.n = n;
	}

	public String getFn() {
		return fn;
	}

	public void setFn(String fn) {
		this.fn = fn;
	}
}

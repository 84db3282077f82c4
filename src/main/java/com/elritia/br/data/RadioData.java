/*
 * Plain holder whose fields use CatData's short names: i the id, n the name and m the image URL.
 * The setters store values unchecked.
 */
package com.elritia.br.data;

/**
 * A station: id, name and image URL. Its play URLs are kept apart, as UrlData lists.
 */
public class RadioData extends ListViewItemData {

	private static final long serialVersionUID = 1L;

	private long i;
	private String n;
	private String m;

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

	public String getM() {
		return m;
	}

	public void setM(String m) {
		this.m = m;
	}
}

/*
 * Plain serializable holder for a hand-added station; the setters store values unchecked, so name
 * and urllist stay null until set.
 */
package com.elritia.br.data;

import java.io.Serializable;

/**
 * A station the user added by hand: its name and its one stream URL. CacheInfo keys them by name.
 */
public class PersonalFMData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String urllist;
	/**
	 * Selection mark for list rows, starting false; it is not transient, so it is serialized along
	 * with the station.
	 */
	private boolean selected = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrllist() {
		return urllist;
	}

	public void setUrllist(String urllist) {
		this.urllist = urllist;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}

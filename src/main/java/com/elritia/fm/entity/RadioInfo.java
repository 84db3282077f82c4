/*
 * Pairs a RadioData with its UrlData list. Both are Serializable, so the pair serializes whole
 * when the list implementation does; both fields stay null until set.
 */
package com.elritia.fm.entity;

import com.elritia.br.data.RadioData;
import com.elritia.br.data.UrlData;

import java.io.Serializable;
import java.util.List;

/**
 * A station together with its play URLs, as favourites and history store it.
 */
public class RadioInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private RadioData radioData;
	private List<UrlData> list;

	public RadioData getRadioData() {
		return radioData;
	}

	public void setRadioData(RadioData radioData) {
		this.radioData = radioData;
	}

	public List<UrlData> getList() {
		return list;
	}

	public void setList(List<UrlData> list) {
		this.list = list;
	}
}

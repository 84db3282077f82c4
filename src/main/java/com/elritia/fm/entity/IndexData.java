/*
 * Passes id and name to CategoryData, so getI parses the text id and getN returns the name. type
 * and res are fixed at construction, while nameWidth is 0 until the turntable stores its
 * measurement.
 */
package com.elritia.fm.entity;

import com.elritia.br.data.CategoryData;

/**
 * An entry of a turntable (the home screen's categories, the player's recommended stations): id
 * and name, the type that says what opens it ("1" a tag list, "2" a category list), the icon
 * resource and the width of its drawn name, which the turntable measures and keeps here.
 */
public class IndexData extends CategoryData {

	private static final long serialVersionUID = 1L;

	private String type;
	private int res;
	private float nameWidth;

	public IndexData(String id, String name, String type, int res) {
		super(id, name);
		this.type = type;
		this.res = res;
	}

	public String getType() {
		return type;
	}

	public int getRes() {
		return res;
	}

	public float getNameWidth() {
		return nameWidth;
	}

	public void setNameWidth(float nameWidth) {
		this.nameWidth = nameWidth;
	}
}

/*
 * Keeps its own id and name fields and points CatData's i/n accessors at them, so CatData's i and
 * n are never written through this class. fn still lives in CatData.
 */
package com.elritia.br.data;

/**
 * A category or tag keyed by a text id. It is also a CatData, because NormalListViewItem reads the
 * same entries as both: getI/setI and getN/setN work on the same id and name that getId and
 * getName return, so a CategoryData built with setI/setN reads back through getId/getName.
 * getI parses the id and throws NumberFormatException when the id is not a number.
 */
public class CategoryData extends CatData {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private boolean selected = false;

	public CategoryData() {
	}

	public CategoryData(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public long getI() {
		// Example: id "12" gives 12. An object from the no-argument constructor has a null id, and
		// Long.parseLong(null) throws NumberFormatException.
		return Long.parseLong(id);
	}

	@Override
	public void setI(long i) {
		this.id = String.valueOf(i);
	}

	@Override
	public String getN() {
		return name;
	}

	@Override
	public void setN(String n) {
		this.name = n;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}

/*
 * Plain holder of three strings, all null until set; the setters store values unchecked.
 */
package com.elritia.fm.entity;

/**
 * A station of the home screen's "on air now" ticker (br.do?m=getHotRadios): station id and name
 * and the name of its programme on air.
 */
public class HotProgram {

	/**
	 * The station id here is text, unlike RadioData's numeric i.
	 */
	private String id;
	private String name;
	private String jm_name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setJm_name(String jm_name) {
		this.jm_name = jm_name;
	}
}

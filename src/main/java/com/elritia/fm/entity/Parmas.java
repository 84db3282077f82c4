/*
 * Immutable pair: key and value are fixed by the constructor and have no setters, and either may
 * be null.
 */
package com.elritia.fm.entity;

/**
 * One request parameter, a name and its value, for HttpCon.getHttpPostReponse.
 */
public class Parmas {

	private String key;
	private String value;

	public Parmas(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}

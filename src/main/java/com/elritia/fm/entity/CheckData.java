/*
 * Plain holder of two strings, both null until set. Nothing here parses the version or checks the
 * address.
 */
package com.elritia.fm.entity;

/**
 * The answer of data.do?m=check: the current version of the station directory file and the
 * address to fetch it from.
 */
public class CheckData {

	private String version;
	private String url;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

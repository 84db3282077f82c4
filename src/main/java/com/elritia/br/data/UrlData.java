/*
 * Plain holder: i is the URL's id, n the stream URL and r its success rate as a double. The
 * setters keep values unchecked, so r is 0.0 until set.
 */
package com.elritia.br.data;

import java.io.Serializable;

/**
 * One play URL of a station: its id, the stream URL and its success rate. Lists of them are
 * stored as BLOBs by CacheInfo and tried in Compare's order by MiniPlayer.
 */
public class UrlData implements Serializable {

	private static final long serialVersionUID = 1L;

	private long i;
	private String n;
	private double r;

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

	public double getR() {
		return r;
	}

	public void setR(double r) {
		this.r = r;
	}
}

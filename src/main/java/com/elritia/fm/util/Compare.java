/*
 * Comparator sorting UrlData by getR in descending order; the arguments are passed to
 * Double.compare swapped to reverse it.
 */
package com.elritia.fm.util;

import com.elritia.br.data.UrlData;

import java.util.Comparator;

/**
 * The order in which a station's URLs are tried: highest success rate (getR) first. The sort is
 * stable, so URLs of equal rate keep their listed order.
 */
public class Compare implements Comparator<UrlData> {

	@Override
	public int compare(UrlData lhs, UrlData rhs) {
		return Double.compare(rhs.getR(), lhs.getR());
	}
}

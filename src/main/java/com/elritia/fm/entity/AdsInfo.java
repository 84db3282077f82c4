/*
 * Plain holder filled either through the five-argument constructor or through the setters. Nothing
 * is checked, so any field may be null.
 */
package com.elritia.fm.entity;

import android.graphics.Bitmap;

/**
 * A recommended app shown in the settings pager: its download URL, channel name, the activity
 * and package that open it when installed, and its picture.
 */
public class AdsInfo {

	private String url;
	private String channel;
	private String activityName;
	private String packageName;
	/**
	 * The picture is kept as a decoded Bitmap, so each entry holds its image in memory for as long
	 * as the entry lives.
	 */
	private Bitmap bitmap;

	public AdsInfo() {
	}

	/**
	 * The argument order is url, channel, activityName, packageName, bitmap, matching the fields.
	 */
	public AdsInfo(String url, String channel, String activityName, String packageName, Bitmap bitmap) {
		this.url = url;
		this.channel = channel;
		this.activityName = activityName;
		this.packageName = packageName;
		this.bitmap = bitmap;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}

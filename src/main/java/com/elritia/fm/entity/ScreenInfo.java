/*
 * Immutable: width and height, in pixels, are fixed by the constructor, and there are no setters.
 */
package com.elritia.fm.entity;

/**
 * The display size in pixels, from Tools.getScreenInfo.
 */
public class ScreenInfo {

	private int width;
	private int height;

	public ScreenInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

/*
 * Holds a thumb's fixed x coordinate, set once and read through getX.
 */
package com.elritia.fm.view;

/**
 * A thumb on a Bar: Bar snaps it to the nearest tick by its x coordinate.
 */
class Thumb {

	private float mX;

	Thumb(float x) {
		mX = x;
	}

	float getX() {
		return mX;
	}
}

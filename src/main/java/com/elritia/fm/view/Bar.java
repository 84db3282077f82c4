/*
 * Draws a horizontal track with evenly spaced tick bitmaps and snaps a Thumb's x position to the
 * nearest tick. The geometry is fixed when the Bar is built, so a layout change needs a new Bar.
 */
package com.elritia.fm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

import com.elritia.danke.R;

class Bar {

	private final float mTickStartY, mTickEndY;
	private final float mLeftX;
	private final float mRightX;
	private final float mY;
	private final float mTickHeight;
	private final Paint mPaint;
	private float mTickDistance;
	private int mNumSegments;
	float mBarWeight;
	Bitmap detaultBitmap;

	Bar(Context ctx, float x, float y, float length, int tickCount,
			float tickHeightDP, float BarWeight, int BarColor) {
		detaultBitmap = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.seek_thumb_pressed);
		mLeftX = x;
		mRightX = x + length;
		mY = y;
		mBarWeight = BarWeight;
		mNumSegments = tickCount;
		// tickCount is the number of segments, so tickCount + 1 ticks are drawn from mLeftX to
		// mRightX; tickCount must be above zero for the spacing to be finite.
		mTickDistance = length / mNumSegments;
		// Converts the dp height to pixels using the display density.
		mTickHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				tickHeightDP, ctx.getResources().getDisplayMetrics());

		mTickStartY = mY - (mTickHeight / 2);
		mTickEndY = mY + (mTickHeight / 2);

		mPaint = new Paint();
		mPaint.setColor(BarColor);
		mPaint.setAntiAlias(true);
	}

	void draw(Canvas canvas) {
		canvas.drawLine(mLeftX, mY, mRightX, mY, mPaint);

		drawTicks(canvas);
	}

	float getLeftX() {
		return mLeftX;
	}

	float getRightX() {
		return mRightX;
	}

	float getNearestTickCoordinate(Thumb thumb) {

		final int nearestTickIndex = getNearestTickIndex(thumb);

		final float nearestTickCoordinate = mLeftX + (nearestTickIndex)
				* mTickDistance;

		return nearestTickCoordinate;
	}

	int getNearestTickIndex(Thumb thumb) {
		// Adding half a spacing before the int cast rounds to the nearest tick. Example: with left
		// 0 and spacing 100, x 149 gives (149+50)/100 = 1.99, so index 1, and x 150 gives index 2.
		// The result is not clamped, so a thumb past either end gives an index outside
		// 0..tickCount.
		final int nearestTickIndex = (int) ((thumb.getX() - mLeftX + (mTickDistance / 2)) / mTickDistance);

		return nearestTickIndex;
	}

	private void drawTicks(Canvas canvas) {
		for (int i = 0; i < mNumSegments + 1; i++) {
			float x = (i * mTickDistance) + mLeftX;

			// Centers each tick bitmap on its tick point.
			canvas.drawBitmap(detaultBitmap,
					x - (detaultBitmap.getWidth() / 2), (int) (mY - (detaultBitmap.getHeight() / 2.0f)), mPaint);
		}
	}

}

/*
 * Bitmap masking helpers: each draws an opaque shape on a fresh transparent ARGB_8888 canvas, then
 * draws the source through SRC_IN so that only the pixels inside the shape remain.
 */
package com.elritia.fm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtil {

	static final String TAG = "BitmapUtil";

	/**
	 * A copy of bitmap with its corners rounded by roundPx. Null stays null.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null) {
			return null;
		}
		// The output is the same size as the source; ARGB_8888 keeps an alpha channel so that the
		// cut corners can be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// Set only after the mask is drawn: with SRC_IN the bitmap shows only where the round rect
		// left alpha, so the corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The largest centred circle of bitmap, on a square as wide as its shorter side. Null stays
	 * null.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int diameter = Math.min(width, height);
		Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the crop: a 300×200 source gives diameter 200, left 50 and top 0, so columns 50
		// to 250 of the source are kept.
		int left = (width - diameter) / 2;
		int top = (height - diameter) / 2;
		Rect src = new Rect(left, top, left + diameter, top + diameter);
		Rect dst = new Rect(0, 0, diameter, diameter);
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}
}

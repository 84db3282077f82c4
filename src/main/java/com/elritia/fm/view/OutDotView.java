/*
 * Custom view that draws 48 dots evenly around (centerX, centerY) in one colour, alternating full
 * and half size.
 */
package com.elritia.fm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 大播放器唱片外的一圈小圆点，以(centerX, centerY)为圆心，贴着所在区域的边。
 */
@SuppressLint("ViewConstructor")
public class OutDotView extends View {
	private static final int DOT_NUM = 48;
	private int centerX;
	private int centerY;
	private float dotRadius;
	private Paint paint = new Paint();

	public OutDotView(Context context, int centerX, int centerY) {
		super(context);
		this.centerX = centerX;
		this.centerY = centerY;
		// 2 dp in pixels, for example 4 px at density 2.
		dotRadius = 2 * context.getResources().getDisplayMetrics().density;
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#f8d764"));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The ring sits one dot radius inside the nearer edge: with centerX 300, centerY 200 and
		// density 2, r = 200 − 8 = 192, and the dots are 7.5° apart.
		float r = Math.min(centerX, centerY) - dotRadius * 2;
		for (int i = 0; i < DOT_NUM; i++) {
			double angle = 2 * Math.PI * i / DOT_NUM;
			canvas.drawCircle(centerX + (float) (r * Math.cos(angle)), centerY + (float) (r * Math.sin(angle)),
					i % 2 == 0 ? dotRadius : dotRadius / 2, paint);
		}
	}
}

/*
 * Draws a circular progress indicator: a full ring in the base color, then an arc or pie wedge in
 * the progress color starting at 12 o'clock, then an optional centred percentage. The constructor
 * reads colors, sizes, max, style and the text flag once from XML attributes. setMax and
 * setProgress may be called from any thread and ask for a redraw, and onDraw derives all geometry
 * from the current view size.
 */
package com.elritia.fm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elritia.danke.R;

/**
 * 圆环进度条：底环用roundColor，进度弧用roundProgressColor，从正上方顺时针画。
 * style为STROKE时画弧线，FILL时画扇形；textIsDisplayable时在中心写百分比。
 */
public class RoundProgressBar extends View {
	/**
	 * Compared against the style attribute's integer value; any value other than FILL draws the
	 * outlined arc.
	 */
	private static final int STROKE = 0;
	private static final int FILL = 1;
	/**
	 * One Paint is reused by every draw step, so each step sets its own color, style and stroke
	 * width before it draws.
	 */
	private Paint paint = new Paint();
	private RectF oval = new RectF();
	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int textColor;
	private float textSize;
	private int max;
	private int progress;
	private boolean textIsDisplayable;
	private int style;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.parseColor("#dddddd"));
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.parseColor("#f47d67"));
		// getDimension returns the 5 and 15 defaults unchanged, so they are raw pixels, not dp.
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.parseColor("#f47d67"));
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, false);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// Half the stroke is subtracted so the ring's outer edge touches the shorter side: a 200
		// by 100 view with width 5 gives radius 50 - 2.5 = 47.5.
		float radius = Math.min(centerX, centerY) - roundWidth / 2;
		paint.setColor(roundColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		canvas.drawCircle(centerX, centerY, radius, paint);

		// A max of zero or less would divide by zero, so nothing sweeps; progress 25 of max 100
		// gives 90 degrees, ending at 3 o'clock from the -90 start.
		float sweep = max > 0 ? 360f * progress / max : 0;
		oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		paint.setColor(roundProgressColor);
		if (style == FILL) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (progress != 0) {
				canvas.drawArc(oval, -90, sweep, true, paint);
			}
		} else {
			canvas.drawArc(oval, -90, sweep, false, paint);
		}

		if (textIsDisplayable && max > 0) {
			// Truncated, not rounded: 33 of 200 is 16.5, shown as 16%.
			int percent = (int) (100f * progress / max);
			String text = percent + "%";
			// Width 0 and FILL keep the ring's stroke from thickening the glyphs; the ring step
			// sets the width again on the next draw.
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			// The x offset centres the text horizontally; the baseline sits half a text size below
			// the centre.
			canvas.drawText(text, centerX - paint.measureText(text) / 2, centerY + textSize / 2, paint);
		}
	}

	public synchronized void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	/**
	 * 超过max时按max画
	 */
	public synchronized void setProgress(int progress) {
		// Only the upper bound is clamped, and only against the max in place at this call.
		this.progress = progress > max ? max : progress;
		postInvalidate();
	}
}

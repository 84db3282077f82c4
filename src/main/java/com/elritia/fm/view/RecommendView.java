/*
 * Each Point holds an angle in degrees: turn shifts every angle, computeCoordinates turns the
 * angles into screen positions, and invalidate redraws. A background thread posts a message about
 * every 41 ms, and handleMessage turns the wheel 0.2° each time, while a drag turns it by the
 * angle swept around the centre. A release close to the press point is hit-tested against the
 * circles.
 */
package com.elritia.fm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elritia.danke.R;
import com.elritia.fm.entity.IndexData;

import java.util.List;

/**
 * 推荐电台转盘：中心圆外绕着最多 MAX_NUM 个电台圆，圆内写电台名。
 * 后台线程使其缓慢转动，按下时停止；拖动转动转盘，点击电台或中心交给 OnTurnplateListener。
 */
@SuppressLint("ViewConstructor")
public class RecommendView extends View implements Runnable, Handler.Callback {
	private static final int MAX_NUM = 8;
	private OnTurnplateListener onTurnplateListener;
	private Paint paint = new Paint();
	private Paint paintTV = new Paint();
	private int mPointX = 0;
	private int mPointY = 0;
	private Point[] points;
	private float tempDegree = 0f;// 上一次的角度
	private int bigCircleD = 0;
	private int smallCircleD = 0;
	private int dis = 0;
	private float smallTextSize = 16;
	private float bigTextSize = 20;
	private List<IndexData> list = null;
	private String[] names;
	private float[] nameWidths;
	private String centerName;
	private float centerNameWidth;
	/**
	 * volatile because the background loop reads running and thread while the UI thread changes
	 * them.
	 */
	private volatile boolean running = false;
	private float startX = 0;
	private float startY = 0;
	private volatile Thread thread;
	private Handler handler;

	public void setOnTurnplateListener(OnTurnplateListener onTurnplateListener) {
		this.onTurnplateListener = onTurnplateListener;
	}

	public RecommendView(Context context, int mCenterX, int mCenterY, int radius,
			List<IndexData> datas) {
		super(context);
		// The Handler binds to the looper of the thread that builds the view, so handleMessage
		// moves the points on that thread and not on the background thread.
		handler = new Handler(this);
		paint.setAntiAlias(true);
		paintTV.setAntiAlias(true);
		smallTextSize = context.getResources().getDimension(R.dimen.text_size_16);
		bigTextSize = context.getResources().getDimension(R.dimen.text_size_20);
		mPointX = mCenterX;
		mPointY = mCenterY;
		// 电台圆与中心圆的大小随半径缩放，比例同首页转盘
		dis = radius;
		// Integer scaling of radius: radius 232 gives station circles of 170 and a centre circle
		// of 250, and radius 116 gives 85 and 125.
		smallCircleD = radius * 170 / 232;
		bigCircleD = radius * 250 / 232;
		list = datas;
		// At most MAX_NUM entries are used; a null or empty list gives no station circles, and
		// only the centre is drawn.
		int num = list == null ? 0 : Math.min(list.size(), MAX_NUM);
		names = new String[num];
		nameWidths = new float[num];
		paintTV.setTextSize(smallTextSize);
		for (int i = 0; i < num; i++) {
			names[i] = list.get(i).getName() != null ? list.get(i).getName() : "";
			nameWidths[i] = paintTV.measureText(names[i]);
		}
		centerName = context.getResources().getString(R.string.guest_like);
		paintTV.setTextSize(bigTextSize);
		centerNameWidth = paintTV.measureText(centerName);
		initPoints(num);
		computeCoordinates();
	}

	public void startRun() {
		// Guarded by running, so a second call while the wheel is turning starts no extra thread.
		if (!running) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stopRun() {
		// Only clears the flag; the thread ends after its current sleep and may post one more step
		// first.
		running = false;
	}

	private void initPoints(int num) {
		points = new Point[num];
		for (int i = 0; i < num; i++) {
			Point point = new Point();
			// Even spacing from 0°: 8 stations get 0, 45, …, 315, and flag keeps each point's
			// index into names.
			point.angle = 360f / num * i;
			point.flag = i;
			points[i] = point;
		}
	}

	private void turn(float d) {
		for (int i = 0; i < points.length; i++) {
			points[i].angle += d;
			// A single wrap per step keeps angles in range for any change up to 360°: 350 + 359 =
			// 709 becomes 349, the same as turning back 1°, which absorbs the jump when a drag
			// crosses the left side of the centre.
			if (points[i].angle > 360) {
				points[i].angle = points[i].angle - 360;
			} else if (points[i].angle < 0) {
				points[i].angle = points[i].angle + 360;
			}
		}
	}

	/**
	 * 计算每个点的位置
	 */
	private void computeCoordinates() {
		for (int i = 0; i < points.length; i++) {
			Point point = points[i];
			// Degrees become radians; since screen y grows downward, rising angles move a point
			// clockwise.
			point.x = mPointX + (float) (dis * Math.cos(point.angle * Math.PI / 180));
			point.y = mPointY + (float) (dis * Math.sin(point.angle * Math.PI / 180));
			point.x_c = mPointX + (point.x - mPointX) / 2;
			point.y_c = mPointY + (point.y - mPointY) / 2;
		}
	}

	/**
	 * 计算拖动一次的偏转角，一次拖动的第一个点返回0
	 */
	private float computeMigrationAngle(float x, float y) {
		float radius = (float) Math.sqrt((x - mPointX) * (x - mPointX)
				+ (y - mPointY) * (y - mPointY));
		if (radius == 0) {
			return 0;
		}
		// acos gives 0 to 180°, negated above the centre, so a touch right of the centre reads 0,
		// below it 90, above it −90 and left of it ±180.
		float currentDegree = (float) (Math.acos((x - mPointX) / radius) * 180 / Math.PI);
		if (y < mPointY) {
			currentDegree = -currentDegree;
		}
		float delta = 0f;
		// A tempDegree of 0 marks the first move of a drag, which only records its angle;
		// ACTION_UP resets it.
		if (tempDegree != 0.0f) {
			delta = currentDegree - tempDegree;
		}
		tempDegree = currentDegree;
		return delta;
	}

	/**
	 * 点击落在电台圆上交给onPointTouch，落在中心圆上交给onCenterTouch
	 */
	private void switchScreen(float ex, float ey) {
		for (Point p : points) {
			// isCheck is reset on every point, and the first point whose circle, of radius
			// smallCircleD / 2 in integer division, holds the touch wins.
			p.isCheck = Math.sqrt((ex - p.x) * (ex - p.x) + (ey - p.y) * (ey - p.y)) < smallCircleD / 2;
		}
		for (Point p : points) {
			if (p.isCheck) {
				if (onTurnplateListener != null) {
					onTurnplateListener.onPointTouch(p, (int) ex, (int) ey);
				}
				return;
			}
		}
		double d = Math.sqrt((ex - mPointX) * (ex - mPointX) + (ey - mPointY) * (ey - mPointY));
		if (d < bigCircleD / 2) {
			if (onTurnplateListener != null) {
				onTurnplateListener.onCenterTouch();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		float ex = event.getX();
		float ey = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = ex;
			startY = ey;
			stopRun();
			break;
		case MotionEvent.ACTION_MOVE:
			turn(computeMigrationAngle(ex, ey));
			computeCoordinates();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			startRun();
			// Clearing tempDegree makes the next drag start from zero change instead of jumping
			// from this drag's last angle.
			tempDegree = 0.0f;
			// 按下与抬起相距不到50像素算点击
			float moveD = (float) Math.sqrt((ex - startX) * (ex - startX)
					+ (ey - startY) * (ey - startY));
			if (moveD < 50) {
				switchScreen(ex, ey);
			}
			invalidate();
			break;
		}
		// Returning true here handles every event in dispatch, bypassing onTouchEvent and any
		// touch listener.
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		paint.setColor(Color.parseColor("#f8d764"));
		canvas.drawCircle(mPointX, mPointY, bigCircleD / 2, paint);
		paintTV.setTextSize(bigTextSize);
		paintTV.setColor(Color.parseColor("#f47d67"));
		// The baseline is placed a third of the text size below the centre so that the letters
		// look vertically centred.
		canvas.drawText(centerName, mPointX - centerNameWidth / 2.0f, mPointY + bigTextSize / 3.0f, paintTV);
		paint.setColor(Color.parseColor("#dbf3f2"));
		paintTV.setTextSize(smallTextSize);
		paintTV.setColor(Color.parseColor("#666666"));
		for (int i = 0; i < points.length; i++) {
			canvas.drawCircle(points[i].x, points[i].y, smallCircleD / 2, paint);
			canvas.drawText(names[points[i].flag], points[i].x - nameWidths[points[i].flag] / 2.0f,
					points[i].y + smallTextSize / 3.0f, paintTV);
		}
	}

	@Override
	public void run() {
		// 约每41毫秒转一步，直到stopRun或另起新线程
		Thread self = Thread.currentThread();
		// Checking thread == self ends an old loop when stopRun and startRun come close enough to
		// start a second thread before the old one wakes.
		while (running && thread == self) {
			try {
				Thread.sleep(41);
				handler.sendEmptyMessage(0);
			} catch (InterruptedException e) {
				Log.e("RecommendView", e.toString());
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 0.2° every 41 ms or so is about 4.9° a second, a full turn in about 74 s.
		turn(0.2f);
		computeCoordinates();
		invalidate();
		return false;
	}

	public interface OnTurnplateListener {

		public void onPointTouch(Point point, int x, int y);

		public void onCenterTouch();
	}
}

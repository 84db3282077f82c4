/*
 * Draws a turntable of eight circles around a center circle. A worker thread ticks about 24 times
 * a second and posts to a Handler on the constructing thread, which turns every point 0.2 degrees,
 * recomputes positions and redraws. A press stops the ticks, dragging rotates the points by the
 * finger's change in angle, and release restarts the ticks. A release within 50 px of the press
 * counts as a tap and goes to OnTurnplateListener for the hit point and for the center. Angles
 * live in points, so computeCoordinates must run after any angle change and before drawing.
 */
package com.elritia.fm.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.elritia.fm.util.Tools;

import java.util.List;

@SuppressLint("ViewConstructor")
public class CircleView extends View implements View.OnTouchListener, Runnable,
		Handler.Callback {
	private OnTurnplateListener onTurnplateListener;
	private Paint mPaint = new Paint();
	private Paint paintCircle = new Paint();
	private static final int PONIT_NUM = 8;
	private int mPointX = 0;
	private int mPointY = 0;
	/**
	 * initPoints sets this to 45, the spacing in degrees between neighboring points.
	 */
	private int mDegreeDelta;
	private Point[] points;
	private float tempDegree = 0f;// 计算上一次角度，角度叠加
	/**
	 * bigCircleD, smallCircleD and dis are the center circle's diameter, an outer circle's
	 * diameter and the distance from the center to each outer circle, all scaled from screen width
	 * in the constructor.
	 */
	private int bigCircleD = 0;
	private int smallCircleD = 0;
	private int dis = 0;
	private int subX;
	private int subY;
	private float smallTextSize = 18;
	private float bigTextSize = 20;
	private List<IndexData> list = null;
	private Bitmap[] birds = new Bitmap[3];
	private Bitmap[] icons = new Bitmap[PONIT_NUM];
	private int[] birdRes = { R.drawable.xiaoniao1, R.drawable.xiaoniao2,
			R.drawable.xiaoniao3 };
	/**
	 * The worker thread reads this while the UI thread writes it, so volatile makes each change
	 * visible across threads.
	 */
	public volatile boolean startRun = false;
	private float startX = 0;
	private float startY = 0;
	private float endX = 0;
	private float endY = 0;
	private float moveD = 0;
	volatile Thread thread;
	int currentBirdFrameIndex = 0;
	private Handler handler;
	Paint paint = new Paint();
	Paint paintTV;
	int tickCount = 0;
	float text_width;
	private Paint chPaint = new Paint();
	private Bitmap favBitmap;

	public void setOnTurnplateListener(OnTurnplateListener onTurnplateListener) {
		this.onTurnplateListener = onTurnplateListener;
	}

	/**
	 * context must be an Activity, since the screen size is read through a cast; the ticking
	 * thread starts before the view is attached.
	 */
	public CircleView(Context context, int centerX, int centerY, int radius,
			List<IndexData> indexList) {
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);
		handler = new Handler(this);
		mPaint.setColor(0xffff0000);
		mPaint.setStrokeWidth(2);
		mPaint.setAntiAlias(true);

		paintCircle.setAntiAlias(true); // 设置抗锯齿
		paintTV = new Paint();
		paintTV.setAntiAlias(true);
		paintTV.setColor(Color.BLACK);
		smallTextSize = context.getResources().getDimension(R.dimen.text_size_16);
		// Names and icons are only set up when indexList has exactly PONIT_NUM entries; otherwise list
		// stays null.
		if (indexList != null && indexList.size() == PONIT_NUM) {
			list = indexList;
			for (int i = 0; i < list.size(); i++) {
				list.get(i).setNameWidth(
						getCharactersTotalLength(list.get(i).getName(),
								smallTextSize));
				icons[i] = BitmapFactory.decodeResource(context.getResources(),
						list.get(i).getRes());
			}
		}
		favBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.m_ico_aixin_01);
		bigTextSize = context.getResources().getDimension(R.dimen.text_size_20);
		paintTV.setTextSize(smallTextSize);
		paintTV.setColor(Color.parseColor("#a6a6a6"));
		paintCircle.setColor(Color.WHITE);
		mPointX = centerX;
		mPointY = centerY;
		// The sizes assume a 720 px wide design and scale linearly. Example: a 1080 px wide screen
		// gives 375, 255 and 348 px.
		bigCircleD = (int) (Tools.getScreenInfo((Activity) context).getWidth() / 720f * 250);
		smallCircleD = (int) (Tools.getScreenInfo((Activity) context).getWidth() / 720f * 170);
		dis = (int) (Tools.getScreenInfo((Activity) context).getWidth() / 720f * 232);
		// initPoints has to run before computeCoordinates and before startRun, because the first
		// tick's message reads points.
		loadBird();
		initPoints();
		computeCoordinates();
		startRun();
	}

	/**
	 * Replaces the sixth and eighth entries and remeasures their names; the list set by the
	 * constructor must exist, and the icons keep what the constructor decoded.
	 */
	public void updateListData(IndexData six, IndexData eight) {
		list.set(5, six);
		list.get(5).setNameWidth(
				getCharactersTotalLength(list.get(5).getName(), smallTextSize));
		list.set(7, eight);
		list.get(7).setNameWidth(
				getCharactersTotalLength(list.get(7).getName(), smallTextSize));
	}

	private void loadBird() {
		Resources r = this.getResources();
		for (int i = 0; i < birds.length; i++) {
			birds[i] = BitmapFactory.decodeResource(r, birdRes[i]);
		}
	}

	public void startRun() {
		if (!startRun) {
			startRun = true;
			thread = new Thread(this);
			thread.start();
		}

	}

	public void stopRun() {
		startRun = false;
	}

	private void initPoints() {
		points = new Point[PONIT_NUM];
		int mStartAngle = 0;
		// Eight points give 45 degrees each, so the angles are 0, 45, ..., 315, with flag equal to
		// the index.
		mDegreeDelta = 360 / PONIT_NUM;
		int flag = 0;
		for (int i = 0; i < PONIT_NUM; i++) {
			Point pointF = new Point();
			pointF.angle = mStartAngle;
			mStartAngle += mDegreeDelta;
			pointF.flag = flag++;
			points[i] = pointF;
		}
	}

	/**
	 * 重新设置point的偏转角
	 */
	private void resetPointAngle(float ex, float ey) {
		// Wrapping once by 360 keeps angles in range. A delta near ±360 from crossing the ±180
		// seam ends on the same position after the wrap: angle 10 with delta -358 becomes 12.
		float deltaDegree = computeMigrationAngle(ex, ey);
		for (int i = 0; i < PONIT_NUM; i++) {
			points[i].angle += deltaDegree;
			if (points[i].angle > 360) {
				points[i].angle = points[i].angle - 360;
			} else if (points[i].angle < 0) {
				points[i].angle = points[i].angle + 360;
			}
		}
	}

	/**
	 * Applies the same wrap as resetPointAngle, for a fixed step.
	 */
	private void autoAngle(float d) {
		for (int i = 0; i < PONIT_NUM; i++) {
			points[i].angle += d;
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
		for (int i = 0; i < PONIT_NUM; i++) {
			Point pointF = points[i];
			// Angles are in degrees and screen y grows downward, so 90 puts a point straight below
			// the center; x_c and y_c are the midpoints between the center and the point.
			pointF.x = mPointX + (float) (dis * Math.cos(pointF.angle * Math.PI / 180));
			pointF.y = mPointY + (float) (dis * Math.sin(pointF.angle * Math.PI / 180));
			pointF.x_c = mPointX + (pointF.x - mPointX) / 2;
			pointF.y_c = mPointY + (pointF.y - mPointY) / 2;
		}
	}

	/**
	 * 计算偏转角
	 * 
	 * @param x
	 *            移动点的x坐标
	 * @param y
	 *            移动点的y坐标
	 * @return float 返回当前移动一次的偏转角度
	 */
	private float computeMigrationAngle(float x, float y) {
		float radius = (float) Math.sqrt((x - mPointX) * (x - mPointX)
				+ (y - mPointY) * (y - mPointY));
		// acos gives 0..180 degrees, and negating it for touches above the center extends the
		// range to -180..180. Example: a touch straight above the center gives -90.
		float currentDegree = (float) (Math.acos((x - mPointX) / radius) * 180 / Math.PI);
		if (y < mPointY) {
			currentDegree = -currentDegree;
		}
		float delta = 0f;
		// A zero tempDegree means there is no earlier sample, so the first move of a drag rotates
		// nothing; ACTION_UP resets it to zero.
		if (tempDegree != 0.0f) {
			delta = currentDegree - tempDegree;
		}
		tempDegree = currentDegree;
		return delta;
	}

	/**
	 * 计算手指点击的距离圆心的距离
	 */
	private void computeCurrentDistance(float ex, float ey) {
		for (Point pointF : points) {
			float distance = (float) Math.sqrt((ex - pointF.x) * (ex - pointF.x)
					+ (ey - pointF.y) * (ey - pointF.y));
			// Marks the first point whose circle contains the touch and stops there.
			if (distance < smallCircleD / 2) {
				pointF.isCheck = true;
				break;
			} else {
				pointF.isCheck = false;
			}
		}
	}

	/**
	 * 将点击分发给选中的点或中心圆
	 */
	private void switchScreen(MotionEvent event) {
		for (Point p : points) {
			if (p.isCheck) {
				if (onTurnplateListener != null) {
					onTurnplateListener.onPointTouch(p);
				}
				break;
			}
		}

		// Each branch gives the same Euclidean distance, since the squares ignore sign; a tap on a
		// point and a tap in the center circle are checked separately.
		float dis = 0;
		subX = (int) (event.getX() - mPointX);
		subY = (int) (event.getY() - mPointY);
		if (subX >= 0 && subY >= 0) {
			dis = (float) Math.sqrt((event.getX() - mPointX)
					* (event.getX() - mPointX) + (event.getY() - mPointY)
					* (event.getY() - mPointY));
		} else if (subX >= 0 && subY < 0) {
			dis = (float) Math.sqrt((event.getX() - mPointX)
					* (event.getX() - mPointX) + (mPointY - event.getY())
					* (mPointY - event.getY()));
		} else if (subX < 0 && subY >= 0) {
			dis = (float) Math.sqrt((mPointX - event.getX())
					* (mPointX - event.getX()) + (event.getY() - mPointY)
					* (event.getY() - mPointY));
		} else if (subX < 0 && subY < 0) {
			dis = (float) Math.sqrt((mPointX - event.getX())
					* (mPointX - event.getX()) + (mPointY - event.getY())
					* (mPointY - event.getY()));
		}
		if (dis < bigCircleD / 2) {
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
			startX = event.getX();
			startY = event.getY();
			// Stopping the ticks keeps auto rotation from fighting the drag.
			this.stopRun();
			break;
		case MotionEvent.ACTION_MOVE:
			resetPointAngle(ex, ey);
			computeCoordinates();
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			this.startRun();
			break;
		case MotionEvent.ACTION_UP:
			endX = event.getX();
			endY = event.getY();
			this.startRun();
			// Distance from press to release; below 50 px the gesture counts as a tap.
			moveD = (float) Math.sqrt((endX - startX) * (endX - startX)
					+ (endY - startY) * (endY - startY));
			// Hit testing uses the positions after any drag, at the release point.
			computeCurrentDistance(event.getX(), event.getY());
			tempDegree = 0.0f;
			if (moveD < 50) {
				switchScreen(event);
			}
			invalidate();
			break;
		}
		return true;
	}

	@Override
	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas) {
		canvas.drawPoint(mPointX, mPointY, mPaint);
		paint.setColor(Color.parseColor("#f8d764"));
		// The center circle uses the same radius that switchScreen tests for a center tap.
		canvas.drawCircle(mPointX, mPointY, bigCircleD / 2, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(bigTextSize);
		canvas.drawBitmap(favBitmap, mPointX - favBitmap.getWidth()/2.0f, mPointY - favBitmap.getHeight()/2.0f - bigTextSize/2.0f, paint);
		paint.setColor(Color.parseColor("#f47d67"));
		// The collect label is centered horizontally on the center point, below the heart bitmap.
		canvas.drawText(getContext().getResources().getString(R.string.collect),mPointX - getCharactersTotalLength(getContext().getResources().getString(R.string.collect), bigTextSize)/2.0f
				,mPointY + favBitmap.getHeight() - bigTextSize/2.0f
				, paint);
		mPaint.setColor(Color.parseColor("#dbf3f2"));
		for (int i = 0; i < PONIT_NUM; i++) {
			canvas.drawPoint(points[i].x, points[i].y, mPaint);
			canvas.drawCircle(points[i].x, points[i].y, smallCircleD / 2, mPaint);
			// Without the eight categories there are no icons, and no names either.
			if (icons[i] == null) {
				continue;
			}
			canvas.drawBitmap(icons[i], points[i].x - icons[i].getWidth()/2.0f, points[i].y - icons[i].getHeight()/2.0f - smallTextSize/2.0f, paint);
			// Names are centered using widths measured in the constructor or in updateListData, so
			// a changed name needs remeasuring.
			drawInCenter(canvas, points[i].x, points[i].y, points[i].flag, list != null ? list.get(i).getName() : "", list != null ? list.get(i).getNameWidth(): 0,icons[i].getHeight());
		}
	}

	/**
	 * 在图标下方居中绘制文字描述
	 */
	void drawInCenter(Canvas canvas, float x, float y, int position,
			String name,float textWidth,float icoH) {
		canvas.drawText(name,x - textWidth/2.0f,y + icoH - smallTextSize/2.0f, paintTV);
	}

	/**
	 * Returns the text's width in pixels at textSize, or 0 for null or empty text, and also stores
	 * it in text_width.
	 */
	float getCharactersTotalLength(String name, float textSize) {
		if (name != null && !"".equals(name)) {
			this.chPaint.setTextSize(textSize);
			this.text_width = this.chPaint.measureText(name);
			return this.text_width;
		} else {
			return 0;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void run() {
		// Ticks about 24 times a second (one per 41 ms sleep) while startRun is true. stopRun ends
		// the loop after the current sleep, and so does a newer thread of startRun (a quick tap
		// starts one before this one wakes).
		if (startRun) {
			while (startRun && thread == Thread.currentThread()) {
				try {
					Thread.sleep(41);
					tickCount++;
					handler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					Log.e("MyTurnplateView", e.toString());
				}
			}
			return;
		}
		// Reached only when startRun was already false on entry; the reference is cleared only if
		// no newer thread has replaced it.
		if (thread == Thread.currentThread()) {
			thread = null;
		}
	}

	public interface OnTurnplateListener {

		public void onPointTouch(Point point);

		public void onCenterTouch();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// At 0.2 degrees per tick and about 24 ticks a second, a full turn takes roughly 74
		// seconds.
		autoAngle(0.2f);
		computeCoordinates();
		invalidate();
		return false;
	}
}

/*
 * Keeps the running animators and the bird loop so that repeated calls do not stack copies.
 * setLoadAnim and setRouteAnim start only what is not already running on the given views. setBird
 * restarts its loop only for a new view, and cancelTime stops everything. The Handler is bound to
 * the thread that builds this object, so the bird loop runs on that thread.
 */
package com.elritia.fm.anim;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.elritia.danke.R;

/**
 * 大播放器的动画：缓冲时转动的加载圈、转动的唱片和外圈圆点、扇动翅膀的小鸟。
 */
public class FmPlayerAnim {
	private ObjectAnimator loadAnim, cdAnim, dotAnim;
	private View cdView, dotView;
	private ImageView bird;
	private Handler handler = new Handler();
	private int[] birdRes = { R.drawable.xiaoniao1, R.drawable.xiaoniao2,
			R.drawable.xiaoniao3 };
	private int birdFrame = 0;

	private Runnable birdRunnable = new Runnable() {

		@Override
		public void run() {
			// Frames go 0, 1, 2, 0 and so on every 200 ms, one wing beat per 600 ms; the runnable
			// reposts itself until it is removed.
			birdFrame = (birdFrame + 1) % birdRes.length;
			bird.setImageResource(birdRes[birdFrame]);
			handler.postDelayed(this, 200);
		}
	};

	/**
	 * Linear and endless from 0 to the given angle, and started before it returns. A 360-degree
	 * turn over 1000 ms is one turn per second.
	 */
	private ObjectAnimator rotate(View view, float to, long duration) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, to);
		animator.setDuration(duration);
		animator.setInterpolator(new LinearInterpolator());
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.start();
		return animator;
	}

	/**
	 * 显示加载圈并转动
	 */
	public void setLoadAnim(Context context, ImageView loadingImage) {
		loadingImage.setVisibility(View.VISIBLE);
		if (loadAnim == null || !loadAnim.isRunning()) {
			loadAnim = rotate(loadingImage, 360f, 1000);
		}
	}

	/**
	 * 停止并隐藏加载圈
	 */
	public void stopLoadAnim(ImageView loadingImage) {
		if (loadAnim != null) {
			loadAnim.cancel();
			loadAnim = null;
		}
		// cancel leaves the view at its last angle, so the rotation is reset before hiding.
		loadingImage.setRotation(0);
		loadingImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * 唱片顺时针转，外圈圆点逆时针慢转；已在转的不重新开始
	 */
	public void setRouteAnim(Context context, View cdImageView, View dotView) {
		if (cdAnim == null || this.cdView != cdImageView) {
			if (cdAnim != null) {
				cdAnim.cancel();
			}
			this.cdView = cdImageView;
			cdAnim = rotate(cdImageView, 360f, 20000);
		}
		if (dotAnim == null || this.dotView != dotView) {
			if (dotAnim != null) {
				dotAnim.cancel();
			}
			this.dotView = dotView;
			// -360 over 40000 ms turns the dots the other way at half the record's speed, which is
			// one turn per 20 s.
			dotAnim = rotate(dotView, -360f, 40000);
		}
	}

	/**
	 * 让播放器上的小鸟(acf_bird)扇动翅膀
	 */
	public void setBird(Activity activity) {
		ImageView view = (ImageView) activity.findViewById(R.id.acf_bird);
		if (view == null || view == bird) {
			return;
		}
		handler.removeCallbacks(birdRunnable);
		bird = view;
		handler.postDelayed(birdRunnable, 200);
	}

	/**
	 * 停止全部动画
	 */
	public void cancelTime() {
		handler.removeCallbacks(birdRunnable);
		if (loadAnim != null) {
			loadAnim.cancel();
		}
		if (cdAnim != null) {
			cdAnim.cancel();
		}
		if (dotAnim != null) {
			dotAnim.cancel();
		}
	}
}

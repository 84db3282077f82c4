/*
 * Moves the view down 20 dp (40 px at density 2) over 1500 ms and back, forever. Only the drawing
 * moves, not the view's layout or touch area.
 */
package com.elritia.fm.anim;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * 无搜索结果页的蜘蛛：挂在丝上上下晃动。
 */
public class ZhiZhuAnim {

	public void setZhiZhuAnim(ImageView zhizhu) {
		float distance = 20 * zhizhu.getResources().getDisplayMetrics().density;
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, distance);
		animation.setDuration(1500);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		zhizhu.startAnimation(animation);
	}
}

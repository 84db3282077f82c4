/*
 * Mutable record that RecommendView creates once per station and updates in place while the wheel
 * turns.
 */
package com.elritia.fm.view;

/**
 * 转盘上的一个点：角度、原始序号、坐标以及是否被点中。
 */
public class Point {
	/** 当前角度（度），随转盘转动而变 */
	public float angle;
	/** 点的原始序号，转动不改变 */
	public int flag;
	/** 点的圆心坐标 */
	public float x;
	public float y;
	/** 圆心与点之间的中点坐标 */
	public float x_c;
	public float y_c;
	/** 最近一次点击是否落在此点上 */
	public boolean isCheck = false;
}

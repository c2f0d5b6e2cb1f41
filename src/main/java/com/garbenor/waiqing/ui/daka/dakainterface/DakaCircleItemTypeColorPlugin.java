package com.garbenor.waiqing.ui.daka.dakainterface;

/**
 * The colour of a function's type in the attendance statistic circles.
 */
public interface DakaCircleItemTypeColorPlugin {
	public int getType();

	public int getCircleItemTypeColor();
}

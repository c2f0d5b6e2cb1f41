package com.garbenor.waiqing.ui.a.statistic;

import java.util.List;

/**
 * A statistic answer that carries the figures of its header.
 */
public interface CircleItemProvider {
	public List<CircleItem> getCircleItems();
}

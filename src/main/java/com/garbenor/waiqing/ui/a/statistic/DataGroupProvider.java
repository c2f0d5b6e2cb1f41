package com.garbenor.waiqing.ui.a.statistic;

import java.util.List;

/**
 * A statistic answer that carries the groups shown under its header.
 */
public interface DataGroupProvider<Group> {
	public List<Group> getDataGroups();
}

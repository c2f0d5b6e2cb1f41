package com.garbenor.waiqing.ui.daka.dakainterface;

/**
 * A function that adds a status to the attendance status filter: its value (type) and name.
 */
public interface DakaStatusFilterItemPlugin {
	public String getFilterName();

	public int getType();
}

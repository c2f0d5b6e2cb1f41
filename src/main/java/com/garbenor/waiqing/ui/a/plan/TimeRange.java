package com.garbenor.waiqing.ui.a.plan;

import java.io.Serializable;

/**
 * A span of plan days, both ends in seconds and inclusive.
 */
public class TimeRange implements Serializable {

	private static final long serialVersionUID = 1L;

	public long start_time;
	public long end_time;
}

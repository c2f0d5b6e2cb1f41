package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.utils.JsonAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * The days of a month that have a plan: single days (their start in seconds, as text) and spans.
 */
public class HasPlan {

	@JsonAnnotation(listItem = String.class)
	public List<String> day_list = Collections.emptyList();

	@JsonAnnotation(listItem = TimeRange.class)
	public List<TimeRange> time_range = Collections.emptyList();
}

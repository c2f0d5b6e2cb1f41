package com.garbenor.waiqing.ui.task;

import com.garbenor.waiqing.activity.fun.BaseItem;

/**
 * A task (/hold/task/det): its values (title, content, end time...) as the record's properties,
 * how many people it is for (person_num) and how many of them finished it (finish_num).
 */
public class Task extends BaseItem {

	private static final long serialVersionUID = 1L;

	public String person_num;
	public String finish_num;

	public Task(String id) {
		super(id);
	}
}

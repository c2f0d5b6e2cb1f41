package com.garbenor.waiqing.ui.task;

import android.os.Bundle;

/**
 * The summary page of a task's tabs (TaskDetailTabActivity) for a task of several people or one
 * not yet summarised: the task's summaries (/task/finishlist) as the leader sees them, for the
 * task of the hosting screen ("id").
 */
public class TaskSummaryListActivity extends TaskSummaryLeaderActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getParent() != null && !getIntent().hasExtra("id")) {
			getIntent().putExtra("id", getParent().getIntent().getStringExtra("id"));
		}
		super.onCreate(savedInstanceState);
	}
}

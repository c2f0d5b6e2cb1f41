package com.garbenor.waiqing.ui.task;

import android.os.Bundle;

import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleMultiLineEditFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;

import java.util.HashMap;

/**
 * The summary page of a task's tabs (TaskDetailTabActivity) for an assignee who has not summed up
 * the task ("taskid") yet: the summary's text and pictures, posted with the task id to
 * /task/finish, which finishes the task for the user (the task's "finish" list, /task/finishlist).
 */
public class TaskSummaryFillActivity extends FillActivity {

	private String mTaskId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mReadDraft = false;
		mTaskId = getIntent().getStringExtra("taskid");
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner("/task/finish", new SimpleRunner("/task/finish"));
	}

	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		new SimpleMultiLineEditFieldsItem("summarize", R.string.task_summary).addToBuild(this);
		new PhotoFieldsItem("pics").setSimplePhotoValuesDataContextCreator().setCanEmpty(true).addToBuild(this);
	}

	@Override
	protected void pushAddEvent() {
		HashMap<String, String> values = buildHttpValuesByFillProvider();
		values.put("task_id", mTaskId);
		pushEventSuccessFinish("/task/finish", R.string.sumbit_success, values);
	}
}

package com.garbenor.waiqing.ui.task;

/**
 * The summary page of a task's tabs (TaskDetailTabActivity) once the task is summarised: the
 * summary ("summaid" of task "taskid", /task/finishdet) with its comments, without a title of its
 * own.
 */
public class TaskSummaryDetailActivity extends TaskSummaryLeaderSingleActivity {
}

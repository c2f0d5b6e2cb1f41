package com.garbenor.waiqing.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Submitting a task summary (jobs.md 10.2): 王五, an assignee of the store-check task without a
 * summary, sums it up; the leader then finds it among the task's summaries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class TaskSummaryFillTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	static TaskSummaryLeaderActivity.TaskSummary summaryOf(TaskSummaryLeaderActivity a, String uname) {
		ListAdapter la = a.getListView().getAdapter();
		for (int i = 0; la != null && i < la.getCount(); i++) {
			if (la.getItem(i) instanceof TaskSummaryLeaderActivity.TaskSummary
					&& uname.equals(((TaskSummaryLeaderActivity.TaskSummary) la.getItem(i)).uname)) {
				return (TaskSummaryLeaderActivity.TaskSummary) la.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void anAssigneesSummaryReachesTheLeader() throws Exception {
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		TaskSummaryFillActivity fill = Robolectric.buildActivity(TaskSummaryFillActivity.class,
				new Intent().putExtra("taskid", "8001")).setup().get();
		fill.setDataContext("summarize", new DataContext("两家门店端架已整改", "两家门店端架已整改"));
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());

		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		TaskSummaryLeaderActivity list = Robolectric.buildActivity(TaskSummaryLeaderActivity.class,
				new Intent().putExtra("id", "8001")).setup().get();
		StartTestSupport.waitFor(() -> summaryOf(list, "王五") != null);
		assertEquals("两家门店端架已整改", summaryOf(list, "王五").summarize);
	}
}

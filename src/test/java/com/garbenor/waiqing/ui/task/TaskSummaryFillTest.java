package com.garbenor.waiqing.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.locus.TeamLocationTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * Submitting a task summary: 王五, an assignee of the store-check task without a
 * summary, finds the summary form on the task's summary page and sums it up; the page then shows
 * the summary, and the leader finds it among the task's summaries.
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

	/** The task's tabs as the user sees them: the summary page's intent. */
	static Intent summaryPage() throws Exception {
		ActivityController<TaskDetailTabActivity> c = Robolectric.buildActivity(TaskDetailTabActivity.class,
				new Intent().putExtra("id", "8001")).setup();
		StartTestSupport.waitFor(() -> c.get().getPageCount() == 2);
		Intent page = ReflectionHelpers.callInstanceMethod(c.get(), "getIntent", ReflectionHelpers.ClassParameter.from(int.class, 1));
		c.pause().stop().destroy();
		return page;
	}

	@Test
	public void anAssigneesSummaryReachesTheLeader() throws Exception {
		TeamLocationTest.hostChildScreens();
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		// the task's summary page of an assignee without a summary is the summary form
		Intent page = summaryPage();
		assertEquals(TaskSummaryFillActivity.class.getName(), page.getComponent().getClassName());
		TaskSummaryFillActivity fill = Robolectric.buildActivity(TaskSummaryFillActivity.class, page).setup().get();
		fill.setDataContext("summarize", new DataContext("两家门店端架已整改", "两家门店端架已整改"));
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());

		// then the summary given
		page = summaryPage();
		assertEquals(TaskSummaryDetailActivity.class.getName(), page.getComponent().getClassName());

		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		TaskSummaryLeaderActivity list = Robolectric.buildActivity(TaskSummaryLeaderActivity.class,
				new Intent().putExtra("id", "8001")).setup().get();
		StartTestSupport.waitFor(() -> summaryOf(list, "王五") != null);
		assertEquals("两家门店端架已整改", summaryOf(list, "王五").summarize);
	}
}

package com.garbenor.waiqing.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.locus.TeamLocationTest;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/**
 * Tasks: 张经理 gives 李四 and 王五 a task; its detail shows them still to do,
 * reminds 王五 and deletes the task; he changes the store-check task from its detail's modify button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class TaskTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	static DataContext people(String... idAndNames) {
		List<BaseUser> users = new ArrayList<BaseUser>();
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < idAndNames.length; i += 2) {
			BaseUser u = new BaseUser(idAndNames[i]);
			u.setName(idAndNames[i + 1]);
			users.add(u);
			ids.append(ids.length() > 0 ? "," : "").append(idAndNames[i]);
		}
		DataContext dc = new DataContext(ids.toString());
		dc.setItem(users);
		return dc;
	}

	static JsonObject task(String content) {
		for (JsonObject t : StubServer.get().store().collection("tasks")) {
			if (content.equals(t.get("content").getAsString())) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void aTaskIsGivenShownRemindedAndDeleted() throws Exception {
		TaskFillActivity fill = Robolectric.buildActivity(TaskFillActivity.class, new Intent()).setup().get();
		fill.setDataContext("content", new DataContext("盘点两家门店库存", "盘点两家门店库存"));
		fill.setDataContext("end_time", new DataContext("1767110400", "2026-12-31"));
		fill.setDataContext("lead_uid", people("10001", "张经理"));
		fill.setDataContext("uid", people("10002", "李四", "10003", "王五"));
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());
		String id = task("盘点两家门店库存").get("id").getAsString();

		AndroidEventManager.getInstance().registerEventRunner("/hold/task/det", new TaskDetailActivity.GetRunner());
		Event e = AndroidEventManager.getInstance().runEvent("/hold/task/det", id);
		TaskDetailActivity.TaskDetail detail = e.findReturnParam(TaskDetailActivity.TaskDetail.class);
		assertEquals(2, detail.willUsers.size());
		TaskDetailActivity a = Robolectric.buildActivity(TaskDetailActivity.class,
				new Intent().putExtra("detail", detail)).setup().get();

		a.onChildViewClicked(null, detail.willUsers.get(1), R.id.tvRemind, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTestSupport.waitFor(() -> StubServer.get().store().collection("task_notices").size() == 1);
		assertEquals("10003", StubServer.get().store().collection("task_notices").get(0).get("to_uid").getAsString());

		TabButtonAdapter tabs = a.getTabButtonAdapter();
		tabs.performTabButtonClick(tabs.findTabButtonInfo(a.getString(R.string.delete)), 0, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTestSupport.waitFor(() -> a.isFinishing());
		assertNull(task("盘点两家门店库存"));
	}

	@Test
	public void aLeadModifiesTheTaskFromItsDetail() throws Exception {
		TeamLocationTest.hostChildScreens();
		TaskDetailTabActivity tabs = StartTestSupport.open(Robolectric.buildActivity(TaskDetailTabActivity.class,
				new Intent().putExtra("id", "8001")));
		StartTestSupport.waitFor(() -> tabs.getActivity(0) instanceof TaskDetailActivity);
		TaskDetailActivity a = (TaskDetailActivity) tabs.getActivity(0);
		TabButtonAdapter buttons = a.getTabButtonAdapter();
		buttons.performTabButtonClick(buttons.findTabButtonInfo(a.getString(R.string.modify)), 0, null);
		Intent modify = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(modify, TaskFillActivity.class));

		TaskFillActivity fill = Robolectric.buildActivity(TaskFillActivity.class, modify).setup().get();
		// the task goes into the fields once they are built
		StartTestSupport.waitFor(() -> fill.getDataContext("uid") != null);
		assertEquals("10002,10003", fill.getDataContext("uid").getId());
		fill.setDataContext("content", new DataContext("检查端架陈列并补货", "检查端架陈列并补货"));
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());
		assertEquals("8001", task("检查端架陈列并补货").get("id").getAsString());
		StartTestSupport.waitFor(() -> tabs.getActivity(0) instanceof TaskDetailActivity && tabs.getActivity(0) != a);
		assertEquals("检查端架陈列并补货", ((TaskDetailActivity) tabs.getActivity(0)).getItem().mPropertys.getStringValue("content"));
	}

	// a refresh of the task's detail keeps its two pages
	@Test
	public void aRefreshedDetailKeepsItsTwoPages() throws Exception {
		TeamLocationTest.hostChildScreens();
		TaskDetailTabActivity tabs = StartTestSupport.open(Robolectric.buildActivity(TaskDetailTabActivity.class,
				new Intent().putExtra("id", "8001")));
		StartTestSupport.waitFor(() -> tabs.getActivity(0) instanceof TaskDetailActivity);
		ViewPager vp = (ViewPager) tabs.findViewById(R.id.vp);
		Object first = vp.getAdapter();
		tabs.onRefresh(null);
		StartTestSupport.waitFor(() -> vp.getAdapter() != first);
		assertEquals(2, vp.getAdapter().getCount());
	}
}

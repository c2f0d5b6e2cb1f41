package com.garbenor.waiqing.ui.daka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.ActivityFindReceiver;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.table.TableAdapter;
import com.garbenor.waiqing.ui.a.table.TableSetAdapter;
import com.garbenor.waiqing.ui.workreport.WorkReportStatisticTest;
import com.garbenor.waiqing.utils.WUtils;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * The team's attendance of a day: a row per active user, and a user's row opens the
 * user's day detail; the status filter's "not punched" (3 in the filter) asks the server for its
 * own number of it (5).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class CheckInRecordTodayDetailTest {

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

	static TableSetAdapter<?> table(ListView lv) {
		SectionAdapter sa = (SectionAdapter) WorkReportStatisticTest.unwrap(lv.getAdapter());
		for (Object a : sa.getAllSectionAdapter()) {
			if (a instanceof TableAdapter) {
				return ((TableAdapter) a).getTableSetAdapter();
			}
			if (a instanceof SectionAdapter) {
				for (Object b : ((SectionAdapter) a).getAllSectionAdapter()) {
					if (b instanceof TableAdapter) {
						return ((TableAdapter) b).getTableSetAdapter();
					}
				}
			}
		}
		return null;
	}

	@Test
	public void theRecordTabsMonthIsTheUsers() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		CheckInRecordTabActivity tab = StartTestSupport.open(Robolectric.buildActivity(CheckInRecordTabActivity.class));
		StartTestSupport.waitFor(() -> tab.getActivity(2) != null);
		android.widget.TextView title = (android.widget.TextView) tab.getActivity(2).findViewById(R.id.core_title_text);
		assertEquals("10001", tab.getActivity(2).getIntent().getStringExtra("id"));
		assertTrue(title.getText().toString(), title.getText().toString().startsWith("张经理 "));
	}

	@Test
	public void theTeamsDayListsEachUserAndOpensTheirDay() throws Exception {
		CheckInRecordTodayDetailActivity a = Robolectric.buildActivity(CheckInRecordTodayDetailActivity.class,
				new Intent().putExtra("fun_id", "1")).setup().get();
		ListView lv = a.getListView();
		StartTestSupport.waitFor(() -> table(lv) != null && table(lv).getRowCount() == 3);
		TableSetAdapter<?> t = table(lv);
		List<String> names = new ArrayList<String>();
		View lisi = null;
		for (int r = 0; r < t.getRowCount(); r++) {
			View v = t.getView(r, -1, null, lv);
			String name = WorkReportStatisticTest.texts(v).replace("|", "");
			names.add(name);
			if ("李四".equals(name)) {
				lisi = v;
			}
		}
		assertTrue(names.toString(), names.contains("张经理") && names.contains("王五"));
		lisi.performClick();
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, CheckInRecordDetailActivity.class));
		assertEquals("10002", next.getStringExtra("uid"));
	}

	static List<String> names(ListView lv) {
		TableSetAdapter<?> t = table(lv);
		List<String> names = new ArrayList<String>();
		for (int r = 0; t != null && r < t.getRowCount(); r++) {
			names.add(WorkReportStatisticTest.texts(t.getView(r, -1, null, lv)).replace("|", ""));
		}
		return names;
	}

	static void punch(String day, int type, String hm) throws Exception {
		JsonObject p = new JsonObject();
		p.addProperty("uid", "10002");
		p.addProperty("day", day);
		p.addProperty("click_data_id", "1_1_" + day);
		p.addProperty("type", type);
		p.addProperty("click_time", new SimpleDateFormat("yyyyMMddHH:mm").parse(day + hm).getTime() / 1000);
		p.addProperty("lat", 39.9087);
		p.addProperty("lng", 116.4605);
		p.addProperty("location", "北京市朝阳区建国路88号");
		p.addProperty("is_rang_normal", 1);
		p.addProperty("explain", "");
		StubServer.get().store().add("attendance_punches", p);
	}

	@Test
	public void theNotPunchedFilterLeavesOutWhoPunchedBoth() throws Exception {
		// 李四 punched in and out on time today
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		punch(day, 1, "09:00");
		punch(day, 2, "18:00");
		ActivityController<CheckInRecordTodayDetailActivity> c = Robolectric.buildActivity(CheckInRecordTodayDetailActivity.class,
				new Intent().putExtra("fun_id", "1")).setup();
		CheckInRecordTodayDetailActivity a = c.get();
		ListView lv = a.getListView();
		StartTestSupport.waitFor(() -> names(lv).size() == 3);
		for (FilterItem fi : WUtils.getSinglePlugin(a, ActivityFindReceiver.class).getAllFilterItems()) {
			if ("status".equals(fi.getId())) {
				fi.setCurrentFilterData(new DataContext("3"));
			}
		}
		a.onPullDownToRefresh();
		StartTestSupport.waitFor(() -> names(lv).size() == 2);
		assertTrue(names(lv).toString(), names(lv).contains("张经理") && names(lv).contains("王五"));
		c.pause().stop().destroy();
	}
}

package com.garbenor.waiqing.ui.workreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.choose.TimeMenuActivityPlugin;
import com.garbenor.waiqing.ui.a.table.TableAdapter;
import com.garbenor.waiqing.ui.a.table.TableSetAdapter;
import com.garbenor.waiqing.ui.locus.TeamLocationTest;
import com.garbenor.waiqing.utils.WUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import stubs.server.Crud;
import stubs.server.StubServer;

/**
 * Work reports: the daily reports' submission table for a chosen period shows a
 * user's report, whose cell opens the report with its values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class WorkReportStatisticTest {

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

	public static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void aSubmittedDailyReportOpensFromTheTable() throws Exception {
		WorkReportStatisticActivity2 a = Robolectric.buildActivity(WorkReportStatisticActivity2.class,
				new Intent().putExtra("fun_id", "35").putExtra("templateId", "6")).setup().get();
		ListView lv = a.getListView();
		StartTestSupport.waitFor(() -> table(lv).getRowCount() > 1);
		// the custom period: the day of the seeded report of 李四
		long day = 1765728000L;
		WUtils.getSinglePlugin(a, TimeMenuActivityPlugin.class).setTime(day, day + 3600);
		StartTestSupport.waitFor(() -> table(lv).getColumnCount() == 2);
		TableSetAdapter<?> t = table(lv);
		int row = -1;
		for (int r = 0; r < t.getRowCount() - 1; r++) {
			if ("李四".equals(texts(t.getView(r, -1, null, lv)).replace("|", ""))) {
				row = r;
			}
		}
		assertTrue(row >= 0);
		// the one period of the range: its cell holds the report and opens it
		View cell = t.getView(row, t.getColumnCount() - 1, null, lv);
		cell.performClick();
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, WorkReportDetailActivity.class));
		assertEquals("8001", next.getStringExtra("id"));

		WorkReportDetailActivity d = Robolectric.buildActivity(WorkReportDetailActivity.class, next).setup().get();
		StartTestSupport.waitFor(() -> shown(d.getListView()).contains("拜访三家客户，签下一单"));
	}

	@Test
	public void theStatisticsHaveATabATemplateAndOpenOnTheOneAsked() throws Exception {
		TeamLocationTest.hostChildScreens();
		ActivityController<WorkReportStatisticTabActivity2> c = Robolectric.buildActivity(WorkReportStatisticTabActivity2.class,
				new Intent().putExtra("fun_id", "35").putExtra("templateId", "7")).setup();
		WorkReportStatisticTabActivity2 a = c.get();
		StartTestSupport.waitFor(() -> a.getPageCount() >= 2 && a.getCurrentActivity() != null);
		// the function's templates alone (of the work reports' type)
		assertEquals(2, a.getPageCount());
		assertEquals(1, a.getCurrentPos());
		assertEquals("7", WUtils.getTemplateId(a.getCurrentActivity()));
		c.pause().stop().destroy();
	}

	// a user's row with fewer periods than the head shows the missing ones empty
	@Test
	public void aRowWithFewerPeriodsShowsTheMissingOnesEmpty() throws Exception {
		StubServer.get().route("/daily/statistic", r -> {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			rows.add(JsonParser.parseString("{\"user_info\": {\"name\": \"姓名\", \"num\": \"已交\"}, "
					+ "\"item\": [{\"date\": \"12-15\"}, {\"date\": \"12-16\"}]}").getAsJsonObject());
			rows.add(JsonParser.parseString("{\"user_info\": {\"name\": \"李四\", \"num\": \"1\"}, "
					+ "\"item\": [{\"date\": \"12-15\", \"status\": \"1\", \"report_id\": \"8001\"}]}").getAsJsonObject());
			return Crud.list(r, rows);
		});
		WorkReportStatisticActivity2 a = Robolectric.buildActivity(WorkReportStatisticActivity2.class,
				new Intent().putExtra("fun_id", "35").putExtra("templateId", "6")).setup().get();
		ListView lv = a.getListView();
		StartTestSupport.waitFor(() -> table(lv).getColumnCount() == 3);
		assertEquals("李四|", texts(table(lv).getView(0, -1, null, lv)));
		assertEquals("|", texts(table(lv).getView(0, 2, null, lv)));
	}

	static TableSetAdapter<?> table(ListView lv) {
		SectionAdapter sa = (SectionAdapter) unwrap(lv.getAdapter());
		return ((TableAdapter) sa.getAllSectionAdapter().get(0)).getTableSetAdapter();
	}

	public static ListAdapter unwrap(ListAdapter a) {
		while (!(a instanceof SectionAdapter)) {
			if (a instanceof android.widget.WrapperListAdapter) {
				a = ((android.widget.WrapperListAdapter) a).getWrappedAdapter();
			} else if (a instanceof com.garbenor.core.XEndlessAdapter) {
				a = ((com.garbenor.core.XEndlessAdapter) a).getWrappedAdapter();
			} else {
				a = ((com.garbenor.adapter.AdapterWrapper) a).getWrappedAdapter();
			}
		}
		return a;
	}

	static String shown(ListView lv) {
		StringBuilder sb = new StringBuilder();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			sb.append(texts(a.getView(i, null, lv)));
		}
		return sb.toString();
	}
}

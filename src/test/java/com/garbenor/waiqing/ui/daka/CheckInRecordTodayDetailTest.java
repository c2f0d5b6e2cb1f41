package com.garbenor.waiqing.ui.daka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.table.TableAdapter;
import com.garbenor.waiqing.ui.a.table.TableSetAdapter;
import com.garbenor.waiqing.ui.workreport.WorkReportStatisticTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * The team's attendance of a day (jobs.md 3.7): a row per active user, and a user's row opens the
 * user's day detail.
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

	// 3.7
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
}

package com.garbenor.waiqing.ui.workreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;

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
 * Who has not submitted a daily report: the users without a report of a working day
 * are listed, and reminding one turns the button into "reminded".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class WorkReportUnSubmitListTest {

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

	@Test
	public void theUsersWithoutAReportAreListedAndReminded() throws Exception {
		// a Monday (2025-12-15) that no one reported on
		long day = 1765792800L;
		WorkReportUnSubmitListActivity a = Robolectric.buildActivity(WorkReportUnSubmitListActivity.class,
				new Intent().putExtra("fun_id", "35").putExtra("templateId", "6")
						.putExtra("time_start", String.valueOf(day)).putExtra("time_end", String.valueOf(day + 3600)))
				.setup().get();
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() > 0);
		List<?> rows = a.getSetAdapter().getAllItem();
		// the active users; the disabled one is not asked for a report
		assertEquals(3, rows.size());
		int lisi = -1;
		for (int i = 0; i < rows.size(); i++) {
			if ("李四".equals(((WorkReportUnSubmitListActivity.UnSubmit) rows.get(i)).uname)) {
				lisi = i;
			}
		}
		View row = a.getSetAdapter().getView(lisi, null, a.getListView());
		TextView remind = (TextView) row.findViewById(R.id.tvRemind);
		assertEquals(a.getString(R.string.workreport_remind), remind.getText().toString());
		remind.performClick();
		final int at = lisi;
		StartTestSupport.waitFor(() -> !((TextView) a.getSetAdapter().getView(at, null, a.getListView())
				.findViewById(R.id.tvRemind)).isEnabled());
		TextView after = (TextView) a.getSetAdapter().getView(lisi, null, a.getListView()).findViewById(R.id.tvRemind);
		assertEquals(a.getString(R.string.workreport_reminded), after.getText().toString());
		assertFalse(after.isEnabled());
	}

	// a row view shown again for a user without a department shows none
	@Test
	public void aRowOfAUserWithoutADepartmentShowsNone() throws Exception {
		// 王五's department is none the company has
		StubServer.get().store().collection("users").get(2).addProperty("dept_id", "99");
		long day = 1765792800L;
		WorkReportUnSubmitListActivity a = Robolectric.buildActivity(WorkReportUnSubmitListActivity.class,
				new Intent().putExtra("fun_id", "35").putExtra("templateId", "6")
						.putExtra("time_start", String.valueOf(day)).putExtra("time_end", String.valueOf(day + 3600)))
				.setup().get();
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() > 0);
		View row = null;
		for (String name : new String[] {"李四", "王五"}) {
			for (int i = 0; i < a.getSetAdapter().getCount(); i++) {
				if (name.equals(((WorkReportUnSubmitListActivity.UnSubmit) a.getSetAdapter().getItem(i)).uname)) {
					row = a.getSetAdapter().getView(i, row, a.getListView());
				}
			}
		}
		assertEquals("", ((TextView) row.findViewById(R.id.tvDept)).getText().toString());
	}
}

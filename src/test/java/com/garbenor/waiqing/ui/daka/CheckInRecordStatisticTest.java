package com.garbenor.waiqing.ui.daka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.daka.DakaInfo;
import com.garbenor.daka.http.AutoDakaSummaryRunner;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.table.TableAdapter;
import com.garbenor.waiqing.ui.a.table.TableSetAdapter;
import com.garbenor.waiqing.ui.workreport.WorkReportStatisticTest;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * After a punch in Beijing: my month's record and per-city count (the record and city
 * statistic tabs), the team's abnormal day and a user's month (/attendance/exceptionday,
 * /attendance/monthuser).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class CheckInRecordStatisticTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner("summary", new AutoDakaSummaryRunner());
		em.registerEventRunner("punch", new SimpleGetDetailRunner("/attendance/classes/clockin", DakaClassPunch.class));
		DakaInfo info = em.runEvent("summary").findReturnParam(DakaInfo.class);
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("click_data_id", info.getPunchGroupList().get(0).getPunchGroupId());
		p.put("type", "1");
		p.put("lat", "39.9088");
		p.put("lng", "116.4606");
		p.put("location", "北京市朝阳区建国路88号");
		assertTrue(em.runEvent("punch", p).isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void myMonthCountsThePunchesByCity() throws Exception {
		CheckInRecordCityStatisticActivity a = Robolectric.buildActivity(CheckInRecordCityStatisticActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv);
		StartTestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		TableSetAdapter<?> t = ((TableAdapter) lv.getAdapter()).getTableSetAdapter();
		// city | total | on duty | off duty
		assertEquals("北京市|", WorkReportStatisticTest.texts(t.getView(0, -1, null, lv)));
		assertEquals("1|", WorkReportStatisticTest.texts(t.getView(0, 0, null, lv)));
		assertEquals("1|", WorkReportStatisticTest.texts(t.getView(0, 1, null, lv)));
		assertEquals("0|", WorkReportStatisticTest.texts(t.getView(0, 2, null, lv)));
	}

	@Test
	public void theTeamsAbnormalDayCountsWhoPunched() throws Exception {
		CheckInRecordTodayAbnormalSummaryActivity a = Robolectric.buildActivity(CheckInRecordTodayAbnormalSummaryActivity.class,
				new Intent().putExtra("fun_id", "1")).setup().get();
		StartTestSupport.waitFor(() -> a.findViewById(R.id.tvFinished) != null
				&& "1".equals(((TextView) a.findViewById(R.id.tvUnFinished)).getText().toString()));
		// the active users are due (zhaoliu is disabled), one of them punched
		assertEquals("3", ((TextView) a.findViewById(R.id.tvFinished)).getText().toString());
	}

	@Test
	public void myMonthRecordShowsTodaysPunch() throws Exception {
		long now = System.currentTimeMillis();
		CheckInRecordUserMonthRecordActivity a = Robolectric.buildActivity(CheckInRecordUserMonthRecordActivity.class,
				new Intent().putExtras(CheckInRecordUserMonthRecordActivity.buildLaunchBundle("10001", "张经理", now / 1000)))
				.setup().get();
		ListView lv = a.getListView();
		StartTestSupport.waitFor(() -> CheckInRecordTodayDetailTest.table(lv) != null
				&& CheckInRecordTodayDetailTest.table(lv).getRowCount() == 1);
		TableSetAdapter<?> t = CheckInRecordTodayDetailTest.table(lv);
		// today's row (the day of the month), its on-duty punch at its time
		assertEquals(new java.text.SimpleDateFormat("dd").format(new java.util.Date(now)) + "|",
				WorkReportStatisticTest.texts(t.getView(0, -1, null, lv)));
		assertTrue(WorkReportStatisticTest.texts(t.getView(0, 0, null, lv)).matches("(?s).*\\d\\d:\\d\\d.*"));
	}

	/** The texts of the list's rows. */
	private static String shown(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			sb.append(WorkReportStatisticTest.texts(lv.getAdapter().getView(i, null, lv)));
		}
		return sb.toString();
	}

	@Test
	public void aUsersMonthGroupsTheUnpunchedRecords() throws Exception {
		CheckInRecordUserMonthDetailActivity a = Robolectric.buildActivity(CheckInRecordUserMonthDetailActivity.class,
				new Intent().putExtra("fun_id", "1").putExtra("id", "10001").putExtra("time", System.currentTimeMillis() / 1000))
				.setup().get();
		ListView lv = a.getListView();
		// today's off-duty punch is still to be made
		StartTestSupport.waitFor(() -> shown(lv).contains("张经理,下班打卡"));
	}
}

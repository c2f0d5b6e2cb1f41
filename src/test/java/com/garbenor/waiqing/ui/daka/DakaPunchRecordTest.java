package com.garbenor.waiqing.ui.daka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.daka.DakaClass;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.daka.DakaClassPunchGroup;
import com.garbenor.daka.DakaInfo;
import com.garbenor.daka.http.AutoDakaSummaryRunner;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.view.XCalendarMonthWeekView;
import com.garbenor.jsbridge.BridgePage;
import com.garbenor.jsbridge.BridgeWebView;
import com.garbenor.web.XWebViewActivity;

import java.util.HashMap;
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
 * Punch in through the app's runners against the stub server, then the day's record
 * and its explanation through CheckInRecordExplainActivity; a page opens a user's day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class DakaPunchRecordTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner("summary", new AutoDakaSummaryRunner());
		em.registerEventRunner("punch", new SimpleGetDetailRunner("/attendance/classes/clockin", DakaClassPunch.class));
		em.registerEventRunner("/attendance/daydet", new SimpleGetListRunner("/attendance/daydet", CheckInRecord.class));
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		// a fresh store for the next test
		StubServer.stop();
	}

	private DakaInfo summary() {
		Event e = AndroidEventManager.getInstance().runEvent("summary");
		assertTrue(e.isSuccess());
		return e.findReturnParam(DakaInfo.class);
	}

	@SuppressWarnings("unchecked")
	private List<CheckInRecord> dayRecords() {
		Event e = AndroidEventManager.getInstance().runEvent("/attendance/daydet", new HashMap<String, String>());
		assertTrue(e.isSuccess());
		return e.findReturnParam(List.class);
	}

	private Event punch(String groupId, double lat, double lng) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("click_data_id", groupId);
		p.put("type", "1");
		p.put("lat", String.valueOf(lat));
		p.put("lng", String.valueOf(lng));
		p.put("location", "北京市朝阳区建国路88号");
		return AndroidEventManager.getInstance().runEvent("punch", p);
	}

	@Test
	public void punchInIsRecordedAndExplained() throws Exception {
		DakaInfo info = summary();
		DakaClassPunchGroup group = info.getPunchGroupList().get(0);
		assertFalse(group.getOnDutyPunch().hasPunched());
		assertEquals(0, info.getDakaSummary().getClickNum());

		Event e = punch(group.getPunchGroupId(), 39.9088, 116.4606);
		assertTrue(e.isSuccess());
		DakaClassPunch punched = e.findReturnParam(DakaClassPunch.class);
		assertTrue(punched.hasPunched());
		assertEquals(0, punched.getLocationError());
		assertEquals(1, summary().getDakaSummary().getClickNum());

		CheckInRecord record = dayRecords().get(0);
		assertTrue(record.checkin > 0);
		assertTrue(record.getCanonicalName().startsWith("上班打卡 "));

		Intent intent = new Intent();
		intent.putExtra("id", record.getId());
		CheckInRecordExplainActivity a = Robolectric.buildActivity(CheckInRecordExplainActivity.class, intent).setup().get();
		((EditText) a.findViewById(R.id.et)).setText("拜访客户后到岗");
		a.onTitleRightButtonClicked(null);
		StartTestSupport.waitFor(() -> a.isFinishing());
		assertEquals("拜访客户后到岗", dayRecords().get(0).explain);
	}

	@Test
	public void theMonthCalendarMarksTheDaysWithRecords() throws Exception {
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner("/presence/calendar/getInfo", new SimpleGetListRunner("/presence/calendar/getInfo",
				XCalendarMonthWeekView.CalendarRecordData.class).jsonListKey("data"));
		String month = new java.text.SimpleDateFormat("yyyyMM").format(new java.util.Date());
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("month", month);
		@SuppressWarnings("unchecked")
		List<XCalendarMonthWeekView.CalendarRecordData> days = em.runEvent("/presence/calendar/getInfo", p).findReturnParam(List.class);
		XCalendarMonthWeekView.CalendarRecordData today = days.get(days.size() - 1);
		assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()), today.day);
		// nothing punched yet today: an abnormal day
		assertTrue(today.is_abnormal);
		assertEquals("异常", today.getSchema());
	}

	@Test
	public void punchOutsideThePlacesIsALocationError() throws Exception {
		// a shift starting at the day's end: the punch in is on time
		StubServer.get().store().collection("attendance_classes").get(0).add("times", com.google.gson.JsonParser.parseString("[[\"23:59\", \"23:59\"]]"));
		DakaClassPunchGroup group = summary().getPunchGroupList().get(0);
		DakaClassPunch punched = punch(group.getPunchGroupId(), 31.23, 121.47).findReturnParam(DakaClassPunch.class);
		assertEquals(1, punched.getLocationError());
		assertEquals(1, summary().getDakaSummary().getLocationErrorNum());
		// on time but out of place: the day offers its abnormal request
		assertEquals("1", dayRecords().get(0).abnormal_type);
	}

	@Test
	public void aChosenShiftGivesItsPunchGroups() {
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner("/attendance/classes/list", new SimpleGetListRunner("/attendance/classes/list", DakaClass.class));
		em.registerEventRunner("/attendance/classes/choose", new SimpleGetDetailRunner("/attendance/classes/choose", DakaInfo.class));
		@SuppressWarnings("unchecked")
		List<DakaClass> classes = em.runEvent("/attendance/classes/list", new HashMap<String, String>()).findReturnParam(List.class);
		assertEquals("两段班", classes.get(1).getName());

		HashMap<String, String> p = new HashMap<String, String>();
		p.put("presence_classes_id", classes.get(1).getId());
		Event e = em.runEvent("/attendance/classes/choose", p);
		assertTrue(e.isSuccess());
		assertEquals(classes.get(1).getId(), e.findReturnParam(DakaInfo.class).getClassId());
		DakaInfo info = summary();
		assertEquals(2, info.getPunchGroupList().size());
		assertEquals(3, info.getAutoClockType());
		assertTrue(info.isAutoDakaEnabled(2));
	}

	@Test
	public void punchOfAnUnknownGroupFails() {
		assertFalse(punch("9_9_19700101", 39.9088, 116.4606).isSuccess());
	}

	public static BridgeWebView webView(android.view.View v) {
		if (v instanceof BridgeWebView) {
			return (BridgeWebView) v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			BridgeWebView w = webView(((android.view.ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	@Test
	public void aPageOpensAUsersDay() throws Exception {
		Intent page = new Intent().putExtra(XWebViewActivity.Extra_Url, StubServer.get().baseUrl() + "/files/bridge.html");
		ActivityController<XWebViewActivity> c = Robolectric.buildActivity(XWebViewActivity.class, page).setup();
		try {
			new BridgePage(StubServer.get().baseUrl(), webView(c.get().getWindow().getDecorView()), "xb_wq_activity_checkrecord",
					"{\"time\":" + System.currentTimeMillis() / 1000 + ",\"uid\":\"10002\"}");
			Intent day = StartTestSupport.nextStarted();
			assertEquals(CheckInRecordDetailActivity.class.getName(), day.getComponent().getClassName());
			assertEquals("10002", day.getStringExtra("uid"));
		} finally {
			c.pause().stop().destroy();
		}
	}
}

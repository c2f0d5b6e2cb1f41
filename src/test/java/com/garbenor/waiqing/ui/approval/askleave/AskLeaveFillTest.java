package com.garbenor.waiqing.ui.approval.askleave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.daka.Daka2Activity;
import com.garbenor.waiqing.ui.approval.rest.RestActivity;
import com.garbenor.waiqing.ui.approval.rest.RestFillActivity;

import com.garbenor.common.menu.Menu;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing_core.R;

import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * Asking for leave: 李四, under the annual-leave rules (a balance of 5 days of 8
 * hours), asks for annual leave from a morning to the next day's afternoon: two days, sent as
 * 57600 seconds with the half days' times and types, to 张经理. The punch screen's floating button
 * opens the list of leave requests, whose add button opens the form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class AskLeaveFillTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	static ActivityController<AskLeaveFillActivity> open() {
		return Robolectric.buildActivity(AskLeaveFillActivity.class, new Intent().putExtra("fun_id", "2")).setup();
	}

	/** The form opened a second time, under the leave balance and rules kept from the first one's answer, 年假 chosen. */
	static AskLeaveFillActivity annualLeaveForm() throws Exception {
		// the leave balance and rules are kept from the server's answer for the next form
		ActivityController<AskLeaveFillActivity> first = open();
		StartTestSupport.waitFor(() -> SharedPreferenceDefine.getIntValue("annualHour", 0) == 8);
		first.pause().stop().destroy();

		AskLeaveFillActivity a = open().get();
		// the form's fields come from the server; built, they show the form without a type
		StartTestSupport.waitFor(() -> a.findInfoItem("temp_leave_time-start") != null);
		a.setDataContext("type_id", new DataContext("3", "年假"));
		return a;
	}

	static DataContext halfDay(long sec, boolean morning) {
		DataContext dc = new DataContext(String.valueOf(sec), String.valueOf(sec));
		dc.setValue("time_type", morning);
		return dc;
	}

	@Test
	public void annualLeaveOfTwoDaysGoesInSecondsOfTheCompanysWorkingDay() throws Exception {
		AskLeaveFillActivity a = annualLeaveForm();
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2027, Calendar.JANUARY, 4);
		long day1 = c.getTimeInMillis() / 1000;
		a.setDataContext("temp_leave_time-start", halfDay(day1, true));
		a.setDataContext("temp_leave_time-end", halfDay(day1 + 2 * 86400 - 1, false));
		StartTestSupport.waitFor(() -> "2.0".equals(a.getDataContextId("hours")));
		a.setDataContext("approval_id", new DataContext("10001", "张经理"));

		assertTrue(a.requestSubmit());
		ShadowDialog.getLatestDialog().findViewById(com.garbenor.waiqing_core.R.id.btnSubmit).performClick();
		StartTestSupport.waitFor(() -> a.isFinishing());

		JsonObject leave = null;
		for (JsonObject o : StubServer.get().store().collection("approvals")) {
			if ("leave".equals(o.get("kind").getAsString())) {
				leave = o;
			}
		}
		assertEquals("3", leave.get("type_id").getAsString());
		assertEquals("57600", leave.get("hours").getAsString());
		assertEquals(String.valueOf(day1), leave.get("start_time").getAsString());
		assertEquals(String.valueOf(day1 + 2 * 86400 - 1), leave.get("end_time").getAsString());
		assertEquals("1", leave.get("start_time_type").getAsString());
		assertEquals("2", leave.get("end_time_type").getAsString());
		assertEquals("10001", leave.getAsJsonArray("approvers").get(0).getAsString());
	}

	/** Types each value into its wheel of the picker shown last, as a user does, and confirms the picker. */
	public static void pick(int[] wheels, String... values) {
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < wheels.length; i++) {
			android.widget.EditText in = d.findViewById(wheels[i]).findViewById(net.simonvt.numberpicker.R.id.np__numberpicker_input);
			in.requestFocus();
			in.setText(values[i]);
			in.clearFocus();
		}
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The leave's half-day row (start or end) picked: its day on the date picker, then the item offered at that place (上午 or 下午). */
	static void halfDay(AskLeaveFillActivity a, String row, int item, String... day) {
		a.requestLaunchInfoItem(row, null);
		pick(DAY, day);
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	public static final int[] DAY = {net.simonvt.numberpicker.R.id.year, net.simonvt.numberpicker.R.id.month, net.simonvt.numberpicker.R.id.day};
	public static final int[] TIME = {net.simonvt.numberpicker.R.id.hour, net.simonvt.numberpicker.R.id.minute};

	// a leave over days, its end picked on a later day than its start
	@Test
	public void aLeaveEndsOnALaterDayPickedThroughTheEndPicker() throws Exception {
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		AskLeaveFillActivity a = open().get();
		StartTestSupport.waitFor(() -> a.findInfoItem("leave_time-start") != null);
		a.setDataContext("type_id", new DataContext("1", "事假"));
		a.requestLaunchInfoItem("leave_time-start", null);
		pick(DAY, "2027", "9月", "23");
		pick(TIME, "09", "00");
		a.requestLaunchInfoItem("leave_time-end", null);
		pick(DAY, "2027", "9月", "25");
		pick(TIME, "18", "00");
		StartTestSupport.waitFor(() -> !android.text.TextUtils.isEmpty(a.getDataContextId("hours")));
		a.setDataContext("approval_id", new DataContext("10001", "张经理"));
		assertTrue(a.requestSubmit());
		ShadowDialog.getLatestDialog().findViewById(com.garbenor.waiqing_core.R.id.btnSubmit).performClick();
		StartTestSupport.waitFor(() -> a.isFinishing());

		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2027, Calendar.SEPTEMBER, 23, 9, 0);
		long start = c.getTimeInMillis() / 1000;
		JsonObject leave = null;
		for (JsonObject o : StubServer.get().store().collection("approvals")) {
			if ("leave".equals(o.get("kind").getAsString())) {
				leave = o;
			}
		}
		assertEquals(String.valueOf(start), leave.get("start_time").getAsString());
		assertEquals(String.valueOf(start + 2 * 86400 + 9 * 3600), leave.get("end_time").getAsString());
		assertEquals(String.valueOf(57 * 3600), leave.get("hours").getAsString());
	}

	@Test
	public void thePunchScreenOpensTheLeaveListWhoseAddButtonOpensTheForm() throws Exception {
		// leave and travel bought: the punch screen's floating button offers both in its menu
		StubServer.get().store().bought.add("2");
		StubServer.get().store().bought.add("3");
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		View apply = StartTestSupport.open(Robolectric.buildActivity(Daka2Activity.class)).findViewById(R.id.daka_activity_bt_spec);
		StartTestSupport.waitFor(() -> apply.getVisibility() == View.VISIBLE);
		apply.performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("出差", ((Menu) menu.getItemAtPosition(1)).getText().toString());
		menu.performItemClick(null, 0, 0);
		Intent open = StartTestSupport.nextStarted();
		assertEquals(AskLeaveActivity.class.getName(), open.getComponent().getClassName());

		// 王五's leave waits for 李四, its second approver
		ActivityController<AskLeaveActivity> c = Robolectric.buildActivity(AskLeaveActivity.class, open).setup();
		AskLeaveActivity list = c.get();
		ListAdapter items = list.getListView().getAdapter();
		StartTestSupport.waitFor(() -> leave(items) != null);
		assertEquals("QJ0001", leave(items).code);
		TabButtonAdapter tabs = list.getTabButtonAdapter();
		tabs.performTabButtonClick(tabs.getVisibleItems().get(0), 0, null);
		assertEquals(AskLeaveFillActivity.class.getName(), StartTestSupport.nextStarted().getComponent().getClassName());
		c.pause().stop().destroy();
	}

	@Test
	public void thePunchScreenOpensTheRestListWhoseFormSendsARequest() throws Exception {
		StubServer.get().store().bought.add("104");
		StubServer.get().store().bought.add("107");
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		View apply = StartTestSupport.open(Robolectric.buildActivity(Daka2Activity.class)).findViewById(R.id.daka_activity_bt_spec);
		StartTestSupport.waitFor(() -> apply.getVisibility() == View.VISIBLE);
		apply.performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("加班", ((Menu) menu.getItemAtPosition(0)).getText().toString());
		menu.performItemClick(null, 1, 0);
		Intent open = StartTestSupport.nextStarted();
		assertEquals(RestActivity.class.getName(), open.getComponent().getClassName());
		RestActivity list = StartTestSupport.open(Robolectric.buildActivity(RestActivity.class, open));
		TabButtonAdapter tabs = list.getTabButtonAdapter();
		tabs.performTabButtonClick(tabs.getVisibleItems().get(0), 0, null);
		RestFillActivity fill = StartTestSupport.open(Robolectric.buildActivity(RestFillActivity.class, StartTestSupport.nextStarted()));
		StartTestSupport.waitFor(() -> fill.getFieldsItem("ext_1") != null);
		fill.setDataContext("ext_1", new DataContext("补休", "补休"));
		fill.setDataContext("approval_id", new DataContext("10001", "张经理"));
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());
		// the new request in the list
		ListAdapter items = list.getListView().getAdapter();
		StartTestSupport.waitFor(() -> leave(items) != null);
		assertEquals("TX", leave(items).code.substring(0, 2));
		assertEquals("调休", leave(items).getTypeContent());
		// by the day it was sent, as the list gives it when opened again
		assertEquals(new java.text.SimpleDateFormat("MM月dd日").format(new java.util.Date()), leave(items).getApplyInfo().replaceAll("[-~].*", ""));
	}

	@Test
	public void theApproverOpensALeaveFromHisListAndRejectsItThenItsSubmitterDeletesIt() throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		AskLeaveActivity list = StartTestSupport.open(Robolectric.buildActivity(AskLeaveActivity.class, new Intent().putExtra("fun_id", "2")));
		ListAdapter items = list.getListView().getAdapter();
		StartTestSupport.waitFor(() -> leave(items) != null);
		list.onItemClick(null, leave(items), null);
		Intent open = StartTestSupport.nextStarted();
		assertEquals(AskLeaveDetailActivity.class.getName(), open.getComponent().getClassName());
		AskLeaveDetailActivity d = StartTestSupport.open(Robolectric.buildActivity(AskLeaveDetailActivity.class, open));
		TabButtonAdapter tabs = d.getTabButtonAdapter();
		StartTestSupport.waitFor(() -> tabs.findTabButtonInfo("no_pass") != null && tabs.findTabButtonInfo("no_pass").isVisible());
		tabs.performTabButtonClick(tabs.findTabButtonInfo("no_pass"), 0, null);
		StartTestSupport.waitFor(() -> "3".equals(((AskLeave) d.getItem()).status));

		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		AskLeaveDetailActivity mine = StartTestSupport.open(Robolectric.buildActivity(AskLeaveDetailActivity.class, open));
		TabButtonAdapter mineTabs = mine.getTabButtonAdapter();
		StartTestSupport.waitFor(() -> mine.getItem() != null && mineTabs.findTabButtonInfo(R.string.delete).isVisible());
		mineTabs.performTabButtonClick(mineTabs.findTabButtonInfo(R.string.delete), 0, null);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		StartTestSupport.waitFor(() -> mine.isFinishing());
		assertTrue(StubServer.get().store().collection("approvals").stream().noneMatch(o -> "7002".equals(o.get("id").getAsString())));
	}

	/** The screen the intent opens. */
	@SuppressWarnings("unchecked")
	static <T extends com.garbenor.core.BaseActivity> T screen(Intent open) throws Exception {
		return (T) StartTestSupport.open(Robolectric.buildActivity((Class<T>) Class.forName(open.getComponent().getClassName()), open));
	}

	static String title(Intent open) throws Exception {
		return screen(open).getTextViewTitle().getText().toString();
	}

	// titled by their functions, as their details are
	@Test
	public void theApprovalListsOpenedFromTheHomeRowsAreTitled() throws Exception {
		StubServer.get().store().bought.addAll(java.util.Arrays.asList("2", "107", "108", "106"));
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		for (String[] f : new String[][] {{"2", "请假"}, {"107", "调休"}, {"108", "异常申报"}, {"106", "通用审批"}}) {
			MainActivity.launchFunction(StartTestSupport.open(Robolectric.buildActivity(MainActivity.class)), f[0], "");
			assertEquals(f[1], title(StartTestSupport.nextStarted()));
		}
	}

	// the forms as their lists and the punch screen open them; one titled by itself keeps its title
	@Test
	public void theApprovalFormsAreTitledByTheirFunctions() throws Exception {
		StubServer.get().store().bought.addAll(java.util.Arrays.asList("2", "107"));
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		for (String[] f : new String[][] {{"2", "请假填写"}, {"107", "调休填写"}}) {
			MainActivity.launchFunction(StartTestSupport.open(Robolectric.buildActivity(MainActivity.class)), f[0], "");
			TabButtonAdapter tabs = ((com.garbenor.waiqing.activity.fun.ListItemActivity<?>) screen(StartTestSupport.nextStarted())).getTabButtonAdapter();
			tabs.performTabButtonClick(tabs.getVisibleItems().get(0), 0, null);
			assertEquals(f[1], title(StartTestSupport.nextStarted()));
		}
		assertEquals("异常申报填写", title(new Intent(RuntimeEnvironment.getApplication(),
				com.garbenor.waiqing.ui.approval.abnormal.AbnormalFillActivity.class).putExtra("fun_id", "108")));
		MainActivity home = StartTestSupport.open(Robolectric.buildActivity(MainActivity.class));
		com.garbenor.waiqing.track.activity.TrackFreeApplyFillActivity.launch(home, null);
		assertEquals("出车报销", title(StartTestSupport.nextStarted()));
	}

	/** The first request the list shows. */
	static <T extends com.garbenor.waiqing.ui.approval.ApplyItem> T leave(ListAdapter a) {
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof com.garbenor.waiqing.ui.approval.ApplyItem) {
				return (T) a.getItem(i);
			}
		}
		return null;
	}

	// an annual leave's end is picked on its half-day rows no earlier than its start; its tip counts days
	@Test
	@Config(qualifiers = "zh-rCN")
	public void anAnnualLeavesEndIsNotPickedBeforeItsStartAndItsTipCountsDays() throws Exception {
		AskLeaveFillActivity a = annualLeaveForm();
		halfDay(a, "temp_leave_time-start", 0, "2027", "12月", "15");
		halfDay(a, "temp_leave_time-end", 1, "2027", "12月", "13");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("1.0", a.getDataContextId("hours"));
		assertEquals("本次请假1.0天，剩余年假4.0天", a.findInfoItem("hours").getExtra("tip"));
	}

	// an annual leave's start is not picked after its end, nor its end on their one day before its start
	@Test
	@Config(qualifiers = "zh-rCN")
	public void anAnnualLeavesStartIsNotPickedAfterItsEndNorItsEndBeforeIt() throws Exception {
		AskLeaveFillActivity a = annualLeaveForm();
		halfDay(a, "temp_leave_time-end", 1, "2027", "12月", "15");
		halfDay(a, "temp_leave_time-start", 1, "2027", "12月", "17");
		halfDay(a, "temp_leave_time-end", 0, "2027", "12月", "15");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("2027-12-15 下午", a.findInfoItem("temp_leave_time-start").mInfo);
		assertEquals("2027-12-15 下午", a.findInfoItem("temp_leave_time-end").mInfo);
		assertEquals("0.5", a.getDataContextId("hours"));
	}
}

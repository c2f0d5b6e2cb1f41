package com.garbenor.waiqing.ui.clientvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;
import com.garbenor.map.XMap;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.draft.DraftFillTest;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.function.template.TempletListActivity;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing.ui.a.plan.PlanStatistic;
import com.garbenor.waiqing.ui.a.plan.PlanUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanClient;
import com.garbenor.waiqing.ui.a.plan.client.SelectClientActivity;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.clientvisit2.VisitWebTest;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionAddPlanActivityTest;

import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.amap.StandInMap;

/**
 * The plan page shows the visit plans of the user's range (his own at once, or his departments'
 * people's); a plan saved for the day lists its clients, on the route map; a client not yet visited, tapped, offers
 * the visit, which opens the visit form for that plan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class PlanVisitRouteActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		Class.forName(CommonModulesPlugin.class.getName());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		stubs.server.StubServer.stop();
	}

	@Test
	public void aPlannedClientTappedOpensItsVisitForm() throws Exception {
		// the card's 新增计划: the user plans by the function's plan type
		Auth auth = AndroidEventManager.getInstance().runEvent(WQEventCode.HTTP_GetAuth, "8").findReturnParam(Auth.class);
		assertTrue(PlanUtils.checkPlanAuthAndLaunchPlanFill(Robolectric.buildActivity(Activity.class).setup().get(),
				PlanVisitAddActivity.class, auth, "8"));
		Intent add = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(add, PlanVisitAddActivity.class));
		PlanVisitAddActivity fill = Robolectric.buildActivity(PlanVisitAddActivity.class, add).setup().get();
		fill.setDataContextUpdateUI("cli_id", new DataContext("502", "物美便利店（海淀店）"));
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());
		// the day's plan as the plan screen reads it
		String list = ClientVisitUtils.getUrlProvider("8").PlanVisitList;
		AndroidEventManager.getInstance().registerEventRunner(list,
				new SimpleGetListRunner<Object>(list, PlanVisitActivity.PlanVisitSection.class).addItemClass(PlanStatistic.class));
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("uid", WQApplication.GetLocalUser());
		v.put("start_time", String.valueOf(WUtils.getDayZeroClockSecond(System.currentTimeMillis())));
		Event e = AndroidEventManager.getInstance().runEvent(list, v);
		assertTrue(e.isSuccess());
		@SuppressWarnings("unchecked")
		PlanVisitActivity.PlanVisitSection section = ((List<PlanVisitActivity.PlanVisitSection>) e.getReturnParamAtIndex(0)).get(0);
		PlanClient client = section.planvisits.get(0);
		assertEquals("502", client.cli_id);
		assertEquals(1, e.findReturnParam(PlanStatistic.class).plan_num);
		Intent it = new Intent().putExtra("fun_id", "8")
				.putExtras(PlanVisitRouteActivity.buildLaunchBundle(Arrays.asList(section), WQApplication.GetLocalUser()));
		ActivityController<PlanVisitRouteActivity> c = Robolectric.buildActivity(PlanVisitRouteActivity.class, it).setup();
		PlanVisitRouteActivity a = c.get();
		SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager()
				.findFragmentById(XMap.getMapCreator().getFragmentLayoutMapId());
		StandInMap map = ReflectionHelpers.getField(f, "mStandIn");
		StartTestSupport.waitFor(() -> marker(map) != null);
		map.markerClickListener.onMarkerClick(marker(map));
		TextView mark = (TextView) a.findViewById(R.id.btn_mark);
		assertEquals(a.getString(R.string.visit), mark.getText().toString());
		mark.performClick();
		Intent visit = StartTestSupport.nextStarted();
		assertTrue(visit.getComponent().getClassName(), StartTestSupport.isOf(visit, ClientVisitFillActivity.class));
		assertEquals(client.getId(), visit.getStringExtra("plan_cli_id"));
		assertEquals("502", visit.getStringExtra("cli_id"));
		c.pause().stop().destroy();
	}

	// each user sees the visit plans of his range: lisi his own at once, whose client opens its visit; admin from
	// lisi's department
	@Test
	public void eachUserSeesTheVisitPlansOfHisRange() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		assertTrue(StartTestSupport.post(ClientVisitUtils.getUrlProvider("8").PlanVisitAddPlan, "uid", "10002", "cli_id", "503",
				"start_time", String.valueOf(WUtils.getDayZeroClockSecond(System.currentTimeMillis()))).isSuccess());
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		ShopInspectionAddPlanActivityTest.tap(planPage(), "503");
		Intent visit = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(visit, ClientVisitFillActivity.class));
		assertEquals("503", visit.getStringExtra("cli_id"));

		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		PlanVisitActivity all = planPage();
		ShopInspectionAddPlanActivityTest.tap(all, "2");
		ShopInspectionAddPlanActivityTest.tap(all, "10002");
		StartTestSupport.waitFor(() -> ShopInspectionAddPlanActivityTest.row(all, "503") >= 0);
	}

	// the client's remark, saved on the plan screen, shows on the visit form its planned client opens; the first
	// visit form of a new process takes the planned client, and its visit is stored
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aPlannedClientsVisitShowsThePlansRemark() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		PlanVisitAddActivity add = Robolectric.buildActivity(PlanVisitAddActivity.class, new Intent().putExtra("fun_id", "8")).setup().get();
		DataContext client = new DataContext("503", "503");
		client.setValue(SelectClientActivity.Extra_Remarks, new HashMap<String, String>(Collections.singletonMap("503", "带新品样品，找陈经理")));
		add.setDataContextUpdateUI("cli_id", client);
		assertTrue(add.requestSubmit());
		StartTestSupport.waitFor(() -> add.isFinishing());
		// a new process: no screen (a plan's client chooser, an earlier visit form) registered the visit limit's runner
		AndroidEventManager.getInstance().removeEventRunner("/client/visit/limit");
		ClientVisitFillActivity visit = plannedVisit(planPage(), "503");
		assertEquals("带新品样品，找陈经理", visit.findInfoItem("remark").mInfo);
		ClientVisitTest.photoAndSummary(visit);
		submitAt(visit, "北京市朝阳区建国路88号", 39.9087, 116.4605);
		ClientVisitActivity list = StartTestSupport.open(Robolectric.buildActivity(ClientVisitActivity.class,
				new Intent().putExtra("fun_id", "8")));
		StartTestSupport.waitFor(() -> ClientVisitTest.find(list.getListView().getAdapter(), "新品上架") != null);
	}

	// the planned client's visit form, saved as a draft, opens again in a new process with the planned client, its
	// 总结 and photo but not its place, and submits them; the submit uses the draft up, and the next visit it plans is
	// reminded 30 minutes before
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aPlannedClientsDraftOpensInANewProcess() throws Exception {
		PlanVisitActivity page = plannedDraft();
		AndroidEventManager.getInstance().removeEventRunner("/client/visit/limit");
		ClientVisitFillActivity visit = plannedVisit(page, "502");
		assertNotNull(visit.getTabButtonAdapter().findTabButtonInfo("draft_delete"));
		assertEquals("新品上架", visit.findInfoItem("summary").mInfo);
		assertEquals(1, visit.getPhotoCount());
		assertNotEquals("旧址", visit.getDataContextId("location"));
		submitAt(visit, "北京市海淀区中关村大街1号", 39.9834, 116.3162);
		ClientVisitActivity list = StartTestSupport.open(Robolectric.buildActivity(ClientVisitActivity.class,
				new Intent().putExtra("fun_id", "8")));
		StartTestSupport.waitFor(() -> ClientVisitTest.find(list.getListView().getAdapter(), "新品上架") != null);
		assertTrue(!android.text.TextUtils.isEmpty(ClientVisitTest.find(list.getListView().getAdapter(), "新品上架").photo));
		Intent again = new Intent(visit.getIntent());
		again.removeExtra("draft");
		assertNull(StartTestSupport.open(Robolectric.buildActivity(ClientVisitFillActivity.class, again))
				.getTabButtonAdapter().findTabButtonInfo("draft_delete"));
		long remind = Long.parseLong(visit.getDataContextId("next_visit_time")) * 1000 - 30 * 60 * 1000;
		ShadowAlarmManager alarms = shadowOf((AlarmManager) WQApplication.getApplication().getSystemService(Context.ALARM_SERVICE));
		assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == remind));
	}

	// the planned client's draft, its row in 拜访记录 tapped, opens the form with the planned client in 客户
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aPlannedClientsDraftRowShowsTheClient() throws Exception {
		plannedDraft();
		ClientVisitFillActivity visit = ClientVisitTest.continueFromList("新品上架");
		StartTestSupport.waitFor(() -> "502".equals(visit.getDataContextId("cli_id")));
		assertEquals("物美便利店（海淀店）", visit.getDataContext("cli_id").showString);
	}

	// the plan's 编辑 opens with its client; 保存 with 华联 added in 客户's chooser plans it, and 物美 keeps its remark
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aPlansEditOpensWithItsClientsAndRemark() throws Exception {
		PlanVisitActivity page = lisisPlan("502", "{\"502\":\"周五带新品目录\"}");
		StartTestSupport.waitFor(() -> ShopInspectionAddPlanActivityTest.row(page, "502") >= 0);
		PlanVisitAddActivity edit = edit(page);
		assertEquals("物美便利店（海淀店）", edit.findInfoItem("cli_id").mInfo);
		// its chooser opens with the plan's clients chosen
		SelectClientActivity choose = chooser(edit);
		choose(choose, "501", 2);
		save(edit, choose, 2);
		StartTestSupport.waitFor(() -> ShopInspectionAddPlanActivityTest.row(page, "501") >= 0);
		assertEquals("周五带新品目录", remark(page, "502"));
	}

	// the visit screen left before the user's rights in it come starts no plan page (one left would take the
	// plans posted later)
	@Test
	public void aScreenLeftBeforeItsRightsComeStartsNoPage() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		ActivityController<ClientVisitTabActivity> c = Robolectric.buildActivity(ClientVisitTabActivity.class,
				new Intent().putExtra("fun_id", "8")).create().start().resume();
		c.pause().stop().destroy();
		StartTestSupport.waitFor(() -> !AndroidEventManager.getInstance().isEventRunning(WQEventCode.HTTP_GetAuth));
		assertNull(c.get().getActivity(0));
	}

	// lisi's 新增计划, a remark typed for 物美 and 华联 each in 客户's chooser: each plan row holds its client's own, and
	// 编辑's chooser opens 物美's remark dialog with it
	@Test
	@Config(qualifiers = "zh-rCN")
	public void eachClientsRemarkFromTheChooserIsKept() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		PlanVisitActivity page = planPage();
		TabButtonAdapter tabs = page.getTabButtonAdapter();
		tabs.performTabButtonClick(tabs.findTabButtonInfo(page.getString(R.string.visit_plan_add)), 0, null);
		PlanVisitAddActivity add = StartTestSupport.open(Robolectric.buildActivity(PlanVisitAddActivity.class, StartTestSupport.nextStarted()));
		SelectClientActivity choose = chooser(add);
		choose(choose, "502", 1);
		typeRemark(remarkDialog(choose, "502"), "带新品目录");
		choose(choose, "501", 2);
		typeRemark(remarkDialog(choose, "501"), "找王会计对账");
		save(add, choose, 2);
		StartTestSupport.waitFor(() -> ShopInspectionAddPlanActivityTest.row(page, "501") >= 0);
		assertEquals("带新品目录", remark(page, "502"));
		assertEquals("找王会计对账", remark(page, "501"));
		assertEquals("带新品目录", ((EditText) shadowOf(remarkDialog(chooser(edit(page)), "502")).getView()).getText().toString());
	}

	// lisi's plan of 物美 (冷柜补货) and 华联, 物美 visited from it: 编辑 with 物美's remark changed in 客户's chooser
	// keeps 物美 on the plan with the new remark
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aVisitedClientsRemarkChangedInEditIsKept() throws Exception {
		PlanVisitActivity page = lisisPlan("502,501", "{\"502\":\"冷柜补货\"}");
		ClientVisitFillActivity visit = plannedVisit(page, "502");
		ClientVisitTest.photoAndSummary(visit);
		submitAt(visit, "北京市海淀区中关村大街1号", 39.9834, 116.3162);
		PlanVisitAddActivity edit = edit(page);
		SelectClientActivity choose = chooser(edit);
		typeRemark(remarkDialog(choose, "502"), "冷柜补货，带价签");
		save(edit, choose, 2);
		StartTestSupport.waitFor(() -> "冷柜补货，带价签".equals(remark(page, "502")));
	}

	/** 客户's chooser of a plan's add screen, as its row opens it: the client function's first template chosen first. */
	static SelectClientActivity chooser(PlanVisitAddActivity fill) throws Exception {
		fill.requestLaunchInfoItem("cli_id", null);
		Intent templates = StartTestSupport.nextStarted();
		TempletListActivity t = StartTestSupport.open(Robolectric.buildActivity(TempletListActivity.class, templates));
		com.linearlistview.LinearListView llv = (com.linearlistview.LinearListView) t.findViewById(com.garbenor.waiqing_core.R.id.llv);
		StartTestSupport.waitFor(() -> llv.getChildCount() > 1);
		llv.getChildAt(0).performClick();
		t.findViewById(com.garbenor.waiqing_core.R.id.btnOK).performClick();
		shadowOf(fill).receiveResult(templates, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		return StartTestSupport.open(Robolectric.buildActivity(SelectClientActivity.class, StartTestSupport.nextStarted()));
	}

	/** The client's row tapped in the chooser; it is taken once its visit limit is answered, the count chosen then. */
	static void choose(SelectClientActivity choose, String client, int count) throws Exception {
		ListView lv = choose.getListView();
		StartTestSupport.waitFor(() -> VisitWebTest.client(lv, client) >= 0);
		int pos = VisitWebTest.client(lv, client);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		String ok = choose.getString(R.string.ok) + "(" + count + ")";
		StartTestSupport.waitFor(() -> VisitWebTest.text(choose.getWindow().getDecorView(), ok) != null);
	}

	/** The remark dialog the client's row's remark icon opens in the chooser. */
	static AlertDialog remarkDialog(SelectClientActivity choose, String client) throws Exception {
		ListView lv = choose.getListView();
		StartTestSupport.waitFor(() -> VisitWebTest.client(lv, client) >= 0);
		lv.getAdapter().getView(VisitWebTest.client(lv, client), null, lv).findViewById(R.id.ivRemark).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The remark typed in the dialog, 确定 tapped. */
	static void typeRemark(AlertDialog dialog, String remark) {
		((EditText) shadowOf(dialog).getView()).setText(remark);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chooser's 确定 (with the count chosen) tapped, its answer taken by the plan's add screen, and 保存 done. */
	static void save(PlanVisitAddActivity fill, SelectClientActivity choose, int count) throws Exception {
		VisitWebTest.text(choose.getWindow().getDecorView(), choose.getString(R.string.ok) + "(" + count + ")").performClick();
		shadowOf(fill).receiveResult(choose.getIntent(), Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());
	}

	/** The plan's add screen the plan page's 编辑 opens. */
	static PlanVisitAddActivity edit(PlanVisitActivity page) throws Exception {
		TabButtonAdapter tabs = page.getTabButtonAdapter();
		tabs.performTabButtonClick(tabs.findTabButtonInfo(page.getString(R.string.edit)), 0, null);
		return StartTestSupport.open(Robolectric.buildActivity(PlanVisitAddActivity.class, StartTestSupport.nextStarted()));
	}

	/** lisi logged in, his plan of today posted (the clients, comma separated; the remarks, a JSON object by client id): the plan page. */
	static PlanVisitActivity lisisPlan(String clients, String remarks) throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		assertTrue(StartTestSupport.post(ClientVisitUtils.getUrlProvider("8").PlanVisitAddPlan, "uid", "10002", "cli_id", clients,
				"start_time", String.valueOf(WUtils.getDayZeroClockSecond(System.currentTimeMillis())), "remarks", remarks).isSuccess());
		return planPage();
	}

	/** The remark of the client's row on the plan page. */
	static String remark(PlanVisitActivity page, String client) {
		Object row = page.getLevelInfos().get(page.getLevelInfos().size() - 1).mListView.getAdapter()
				.getItem(ShopInspectionAddPlanActivityTest.row(page, client));
		return ((PlanClient) ((DataGroupAdapter.PosInfo<?, ?>) row).item).remark;
	}

	/** The planned client tapped on the plan page: its visit form, once it holds the client. */
	static ClientVisitFillActivity plannedVisit(PlanVisitActivity page, String client) throws Exception {
		ShopInspectionAddPlanActivityTest.tap(page, client);
		ClientVisitFillActivity visit = StartTestSupport.open(Robolectric.buildActivity(ClientVisitFillActivity.class,
				StartTestSupport.nextStarted()));
		StartTestSupport.waitFor(() -> client.equals(visit.getDataContextId("cli_id")));
		return visit;
	}

	/** lisi's visit planned to 502, its form (a photo, 总结 新品上架, an old place) saved as a draft from the plan page, which is returned. */
	static PlanVisitActivity plannedDraft() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		PlanVisitAddActivity add = Robolectric.buildActivity(PlanVisitAddActivity.class, new Intent().putExtra("fun_id", "8")).setup().get();
		add.setDataContextUpdateUI("cli_id", new DataContext("502", "502"));
		assertTrue(add.requestSubmit());
		StartTestSupport.waitFor(() -> add.isFinishing());
		PlanVisitActivity page = planPage();
		ClientVisitFillActivity first = plannedVisit(page, "502");
		ClientVisitTest.photoAndSummary(first);
		first.setDataContext("location", new DataContext("旧址", "旧址", new SerializableLatLng(39.9, 116.3, "旧址")));
		DraftFillTest.saveDraft(first);
		return page;
	}

	/** The visit form's place the address, submitted. */
	static void submitAt(ClientVisitFillActivity visit, String address, double lat, double lng) throws Exception {
		visit.setDataContext("location", new DataContext(address, address, new SerializableLatLng(lat, lng, address)));
		StartTestSupport.waitFor(() -> !visit.checkInfoItemEmpty());
		assertTrue(visit.requestSubmit());
		StartTestSupport.waitFor(() -> visit.isFinishing());
	}

	/** The visit function's plan page, as its first screen shows it. */
	static PlanVisitActivity planPage() throws Exception {
		ClientVisitTabActivity tabs = StartTestSupport.open(Robolectric.buildActivity(ClientVisitTabActivity.class,
				new Intent().putExtra("fun_id", "8")));
		StartTestSupport.waitFor(() -> tabs.getPageCount() > 0 && tabs.getActivity(0) != null);
		return (PlanVisitActivity) tabs.getActivity(0);
	}

	static Marker marker(StandInMap map) {
		for (Object o : map.overlays) {
			if (o instanceof Marker && ((Marker) o).getObject() != null) {
				return (Marker) o;
			}
		}
		return null;
	}

	/**
	 * The shown day's plan (物美 502 and 华联 501) moved by 编辑 to the day, each chosen client with its remark; waits for
	 * the shown day's list that the save refreshes (华联 gone from it), since a day picked while a list loads is not fetched.
	 */
	private static void moveByEdit(PlanVisitActivity page, long day, String remark502, String remark501) throws Exception {
		PlanVisitAddActivity edit = edit(page);
		pickDay(edit, day);
		SelectClientActivity choose = chooser(edit);
		typeRemark(remarkDialog(choose, "502"), remark502);
		typeRemark(remarkDialog(choose, "501"), remark501);
		save(edit, choose, 2);
		StartTestSupport.waitFor(() -> ShopInspectionAddPlanActivityTest.row(page, "501") < 0);
	}

	/** The edit's 时间 set to the day through its date picker. */
	private static void pickDay(PlanVisitAddActivity edit, long day) {
		edit.requestLaunchInfoItem("start_time", null);
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(day);
		com.garbenor.waiqing.ui.approval.askleave.AskLeaveFillTest.pick(com.garbenor.waiqing.ui.approval.askleave.AskLeaveFillTest.DAY,
				"" + c.get(java.util.Calendar.YEAR), (c.get(java.util.Calendar.MONTH) + 1) + "月", "" + c.get(java.util.Calendar.DAY_OF_MONTH));
	}

	// lisi's plan of 物美 (visited) and 华联 moved by 编辑 to the day after tomorrow, where 京客隆 is planned: that day
	// holds all three, each chosen one with the remark typed for it, and 物美's row stays on today as it was
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aPlanMovedToAnotherDayKeepsItsVisitedClient() throws Exception {
		PlanVisitActivity page = lisisPlan("502,501", "{\"502\":\"冷柜补货\"}");
		long later = System.currentTimeMillis() + 2 * 24 * 3600 * 1000L;
		assertTrue(StartTestSupport.post(ClientVisitUtils.getUrlProvider("8").PlanVisitAddPlan, "uid", "10002", "cli_id", "503",
				"start_time", String.valueOf(WUtils.getDayZeroClockSecond(later))).isSuccess());
		ClientVisitFillActivity visit = plannedVisit(page, "502");
		ClientVisitTest.photoAndSummary(visit);
		submitAt(visit, "北京市海淀区中关村大街1号", 39.9834, 116.3162);
		moveByEdit(page, later, "后天复查冷柜", "后天对账");
		com.garbenor.waiqing.view.CalendarMonthWeekView days = (com.garbenor.waiqing.view.CalendarMonthWeekView) page.findViewById(R.id.mv);
		days.onDayClicked(later);
		StartTestSupport.waitFor(() -> ShopInspectionAddPlanActivityTest.row(page, "503") >= 0 && ShopInspectionAddPlanActivityTest.row(page, "501") >= 0);
		assertEquals("后天复查冷柜", remark(page, "502"));
		assertEquals("后天对账", remark(page, "501"));
		days.onDayClicked(System.currentTimeMillis());
		StartTestSupport.waitFor(() -> ShopInspectionAddPlanActivityTest.row(page, "501") < 0);
		assertEquals("冷柜补货", remark(page, "502"));
	}

	// lisi's plan of tomorrow (物美, 华联) moved by 编辑 to the day after, which holds 华联 (后天送货) and 物美: each
	// chosen client there takes the remark typed for it
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aPlanMovedOntoPlannedClientsGivesThemItsRemarks() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		long tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000L, later = tomorrow + 24 * 3600 * 1000L;
		assertTrue(StartTestSupport.post(ClientVisitUtils.getUrlProvider("8").PlanVisitAddPlan, "uid", "10002", "cli_id", "502,501",
				"start_time", String.valueOf(WUtils.getDayZeroClockSecond(tomorrow))).isSuccess());
		assertTrue(StartTestSupport.post(ClientVisitUtils.getUrlProvider("8").PlanVisitAddPlan, "uid", "10002", "cli_id", "501,502",
				"start_time", String.valueOf(WUtils.getDayZeroClockSecond(later)), "remarks", "{\"501\":\"后天送货\"}").isSuccess());
		PlanVisitActivity page = planPage();
		// today's first list answers before tomorrow is chosen (a day chosen while it runs is not fetched)
		StartTestSupport.waitFor(() -> !page.mPlanListPullToRefreshPlugin.isRefreshing());
		com.garbenor.waiqing.view.CalendarMonthWeekView days = (com.garbenor.waiqing.view.CalendarMonthWeekView) page.findViewById(R.id.mv);
		days.onDayClicked(tomorrow);
		StartTestSupport.waitFor(() -> ShopInspectionAddPlanActivityTest.row(page, "501") >= 0);
		moveByEdit(page, later, "后天复查冷柜", "后天对账，带发票");
		days.onDayClicked(later);
		StartTestSupport.waitFor(() -> ShopInspectionAddPlanActivityTest.row(page, "501") >= 0
				&& !android.text.TextUtils.isEmpty(remark(page, "501")));
		assertEquals("后天复查冷柜", remark(page, "502"));
		assertEquals("后天对账，带发票", remark(page, "501"));
	}
}

package com.garbenor.waiqing.ui.shopinspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.a.plan.PlanClientProtocol;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.common_module.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Inspection plans per staff: the plan page shows the plans of the user's range (his own at once, or
 * his departments' people's); the add plan screen plans the chosen stores on its day
 * (/Patrol/AddPlan); opened with the day's plan (the plan list's plan_id) it modifies it
 * (/Patrol/EditPlan), the stores not yet signed in at giving way to the ones chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ShopInspectionAddPlanActivityTest {

	private static final long DAY = 86400000L;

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

	/** The day's plan list: its plan_id, then the planned stores' client ids. */
	private static List<String> planList(long time) throws Exception {
		AndroidEventManager.getInstance().registerEventRunner("/Patrol/PlanList", new SimpleRunner("/Patrol/PlanList"));
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("uid", "10001");
		v.put("day_time", String.valueOf(time / 1000));
		Event e = AndroidEventManager.getInstance().runEvent("/Patrol/PlanList", v);
		assertTrue(e.isSuccess());
		JSONObject json = (JSONObject) e.getReturnParamAtIndex(0);
		List<String> out = new ArrayList<String>();
		out.add(json.optString("plan_id"));
		JSONArray stores = json.getJSONArray("list").getJSONObject(0).getJSONArray("cli_list");
		for (int i = 0; i < stores.length(); i++) {
			out.add(stores.getJSONObject(i).getString("cli_id"));
		}
		return out;
	}

	private static void save(Intent intent, String cliIds) throws Exception {
		intent.setClass(WQApplication.getApplication(), ShopInspectionAddPlanActivity.class)
				.putExtra("uid", "10001").putExtra("fun_id", "25");
		final ShopInspectionAddPlanActivity a = Robolectric.buildActivity(ShopInspectionAddPlanActivity.class, intent).setup().get();
		a.setDataContextUpdateUI("cli_id", new DataContext(cliIds, cliIds));
		assertTrue(a.requestSubmit());
		StartTestSupport.waitFor(() -> a.isFinishing());
	}

	// from the home screen the plan page offers the user's planning (routes, edit, add)
	@Test
	public void thePlanPageHasTheFunctionsPlanType() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		final ShopInspectionTabActivity tabs = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionTabActivity.class,
				new Intent().putExtra("fun_id", "25")));
		StartTestSupport.waitFor(() -> tabs.getPageCount() > 0 && tabs.getActivity(0) != null);
		assertEquals(1, com.garbenor.waiqing.utils.WUtils.getPlanType(tabs.getActivity(0)));
	}

	/** The function's plan page, as its first screen shows it. */
	private static ShopInspectionPlanActivity planPage() throws Exception {
		final ShopInspectionTabActivity tabs = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionTabActivity.class,
				new Intent().putExtra("fun_id", "25")));
		StartTestSupport.waitFor(() -> tabs.getPageCount() > 0 && tabs.getActivity(0) != null);
		return (ShopInspectionPlanActivity) tabs.getActivity(0);
	}

	/** The row of a plan page's last level holding the department, user or planned client id, or -1. */
	public static int row(BaseUserMultiLevelActivity a, String id) {
		List<BaseUserMultiLevelActivity.LevelInfo> levels = a.getLevelInfos();
		ListView lv = levels.isEmpty() ? null : levels.get(levels.size() - 1).mListView;
		for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			o = o instanceof DataGroupAdapter.PosInfo ? ((DataGroupAdapter.PosInfo<?, ?>) o).item : o;
			if (o instanceof PlanClientProtocol ? id.equals(((PlanClientProtocol) o).getClientId())
					: o instanceof BaseUser && id.equals(((BaseUser) o).getId())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the row of the plan page's last level holding the id, once it shows (and its level has slid in). */
	public static void tap(BaseUserMultiLevelActivity a, String id) throws Exception {
		StartTestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return row(a, id) >= 0 && !a.isAnimating();
		});
		ListView lv = a.getLevelInfos().get(a.getLevelInfos().size() - 1).mListView;
		int pos = row(a, id);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	// each user sees the plans of his range: lisi his own at once, whose store opens; admin from lisi's department,
	// and his own beside his departments
	@Test
	public void eachUserSeesThePlansOfHisRange() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		assertTrue(StartTestSupport.post("/Patrol/AddPlan", "uid", "10002", "cli_id", "503",
				"day_time", String.valueOf(System.currentTimeMillis() / 1000)).isSuccess());
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		tap(planPage(), "503");
		Intent store = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(store, ShopInspectionFlowActivity.class));
		assertEquals("503", store.getStringExtra("id"));

		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		ShopInspectionPlanActivity all = planPage();
		tap(all, "2");
		tap(all, "10002");
		StartTestSupport.waitFor(() -> row(all, "503") >= 0);
		ShopInspectionPlanActivity own = planPage();
		tap(own, "10001");
		StartTestSupport.waitFor(() -> row(own, "501") >= 0 && row(own, "502") >= 0);
	}

	// the plan's 编辑 opens with its stores, and 保存 keeps them
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aPlansEditOpensWithItsStores() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		ShopInspectionPlanActivity page = planPage();
		tap(page, "10001");
		StartTestSupport.waitFor(() -> row(page, "501") >= 0 && row(page, "502") >= 0);
		TabButtonAdapter tabs = page.getTabButtonAdapter();
		tabs.performTabButtonClick(tabs.findTabButtonInfo(page.getString(R.string.edit)), 0, null);
		ShopInspectionAddPlanActivity edit = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionAddPlanActivity.class,
				StartTestSupport.nextStarted()));
		assertEquals("华联超市（朝阳店）,物美便利店（海淀店）", edit.findInfoItem("cli_id").mInfo);
		assertTrue(edit.requestSubmit());
		StartTestSupport.waitFor(() -> edit.isFinishing());
		List<String> today = planList(System.currentTimeMillis());
		assertEquals("[501, 502]", today.subList(1, today.size()).toString());
	}

	// a day chosen on the plan page's calendar lists that day's stores
	@Test
	public void theDayChosenListsItsStores() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		long tomorrow = System.currentTimeMillis() + DAY;
		assertTrue(StartTestSupport.post("/Patrol/AddPlan", "uid", "10002", "cli_id", "502",
				"day_time", String.valueOf(tomorrow / 1000)).isSuccess());
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		ShopInspectionPlanActivity page = planPage();
		((com.garbenor.waiqing.view.CalendarMonthWeekView) page.findViewById(R.id.mv)).onDayClicked(tomorrow);
		StartTestSupport.waitFor(() -> row(page, "502") >= 0);
	}

	@Test
	public void plansStoresOnADayAndModifiesTheDaysPlan() throws Exception {
		long tomorrow = System.currentTimeMillis() + DAY;
		save(new Intent().putExtra("time", tomorrow), "503,504");
		// a store already planned that day is not planned twice
		save(new Intent().putExtra("time", tomorrow), "504");
		List<String> next = planList(tomorrow);
		assertEquals("[503, 504]", next.subList(1, next.size()).toString());

		long now = System.currentTimeMillis();
		List<String> today = planList(now);
		assertEquals("the seed's plan of today", "[501, 502]", today.subList(1, today.size()).toString());
		save(new Intent().putExtra("time", now).putExtra("plan_id", today.get(0)), "502,503");
		today = planList(now);
		assertEquals("[502, 503]", today.subList(1, today.size()).toString());
	}

	// a store already signed in at (到店签到, not yet left) keeps its row and arrival through the plan's 编辑 → 保存
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aStoreSignedInAtKeepsItsArrivalThroughEdit() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		assertTrue(StartTestSupport.post("/Patrol/Sign", "pat_cli_id", "701", "type", "1").isSuccess());
		ShopInspectionPlanActivity page = planPage();
		tap(page, "10001");
		StartTestSupport.waitFor(() -> row(page, "501") >= 0);
		TabButtonAdapter tabs = page.getTabButtonAdapter();
		tabs.performTabButtonClick(tabs.findTabButtonInfo(page.getString(R.string.edit)), 0, null);
		ShopInspectionAddPlanActivity edit = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionAddPlanActivity.class,
				StartTestSupport.nextStarted()));
		assertTrue(edit.requestSubmit());
		StartTestSupport.waitFor(() -> edit.isFinishing());
		com.google.gson.JsonObject store = StubServer.get().store().collection("patrol_plans").get(0);
		assertEquals("701", store.get("id").getAsString());
		assertTrue(store.get("arrive_shop_time").getAsLong() > 0);
	}
}

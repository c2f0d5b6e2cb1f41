package com.garbenor.waiqing.ui.shopinspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Filling a planned store's inspection: the plan's store starts as the form's client and
 * its flow's modules (/patrol/set/modules) are offered, no others.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ShopInspectionFillActivityTest {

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
	public void offersThePlannedStoresFlowModules() throws Exception {
		final ShopInspectionFillActivity a = Robolectric.buildActivity(ShopInspectionFillActivity.class, StoreSignActivityTest.storeForm("701", "501")).setup().get();
		assertEquals("501", a.getCliId());
		// flow 1: order (12), storage (13), photo (18), summary (29)
		StartTestSupport.waitFor(() -> a.findInfoItem("12") != null);
		for (String funId : new String[] {"13", "18", "29"}) {
			assertTrue(funId, a.findInfoItem(funId) != null);
		}
		assertNull("payment is not in the flow", a.findInfoItem("100"));
	}

	// a store planned in the back office, opened from lisi's plan page, shows its name, and so does its summary
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aPlannedStoreShowsItsNameAndItsSummaryItsClient() throws Exception {
		Intent fill = plannedStoresForm();
		// signed in at the store already
		assertTrue(StartTestSupport.post("/Patrol/Sign", "pat_cli_id", fill.getStringExtra("id"), "type", "1").isSuccess());

		final ShopInspectionFillActivity a = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionFillActivity.class, fill));
		// the store row shows the store the plan's detail (/patrol/det) names
		StartTestSupport.waitFor(() -> a.findInfoItem("29") != null && "华联超市（朝阳店）".equals(a.findInfoItem("cli_id").mInfo));
		// the module cell 总结, tapped
		StartTestSupport.waitFor(() -> cell(a.getWindow().getDecorView(), "总结") != null);
		cell(a.getWindow().getDecorView(), "总结").performClick();
		Intent summary = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(summary, com.garbenor.waiqing.ui.report.summary.SummaryFillActivity.class));
		com.garbenor.waiqing.ui.report.summary.SummaryFillActivity s = StartTestSupport.open(
				Robolectric.buildActivity(com.garbenor.waiqing.ui.report.summary.SummaryFillActivity.class, summary));
		assertEquals("华联超市（朝阳店）", s.findInfoItem("cli_id").mInfo);
	}

	// the planned store's row shows where the store is, and its sign screen the offset from there
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aPlannedStoreShowsItsPlaceAndItsSignTheOffset() throws Exception {
		final ShopInspectionFillActivity a = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionFillActivity.class, plannedStoresForm()));
		// the store's address behind its icon (drawn over a "#"), not 门店未标注位置
		StartTestSupport.waitFor(() -> cell(a.getWindow().getDecorView(), "# 北京市朝阳区建国路88号") != null);
		a.findViewById(com.garbenor.waiqing.ui.common_module.R.id.viewArrival).performClick();
		Intent sign = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(sign, StoreSignActivity.class));
		StoreSignActivity s = StartTestSupport.open(Robolectric.buildActivity(StoreSignActivity.class, sign));
		StartTestSupport.waitFor(() -> cell(s.getWindow().getDecorView(), "到店偏差：") != null);
	}

	/** lisi's plan page, with 华联超市 planned for her today in the back office: the store tapped, its flow chosen; the form it opens. */
	private static Intent plannedStoresForm() throws Exception {
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		assertTrue(StartTestSupport.post("/Patrol/AddPlan", "uid", "10002", "cli_id", "501",
				"day_time", String.valueOf(System.currentTimeMillis() / 1000)).isSuccess());
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		final ShopInspectionTabActivity tabs = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionTabActivity.class,
				new Intent().putExtra("fun_id", "25")));
		StartTestSupport.waitFor(() -> tabs.getPageCount() > 0 && tabs.getActivity(0) != null);
		ShopInspectionPlanActivity plan = (ShopInspectionPlanActivity) tabs.getActivity(0);
		ShopInspectionAddPlanActivityTest.tap(plan, "501");
		Intent flow = StartTestSupport.nextStarted();
		shadowOf(plan).receiveResult(flow, Activity.RESULT_OK, new Intent().putExtra("result", new DataContext("1", "标准巡店")));
		return StartTestSupport.nextStarted();
	}

	/** The tappable cell showing the text, or null. */
	private static android.view.View cell(android.view.View v, String text) {
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
			while (!v.isClickable() && v.getParent() instanceof android.view.View) {
				v = (android.view.View) v.getParent();
			}
			return v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			android.view.View found = cell(((android.view.ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

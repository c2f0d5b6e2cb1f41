package com.garbenor.waiqing.ui.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.approval.applyfees.ApplyFeesDetailActivity;
import com.garbenor.waiqing.ui.approval.applyfees.ApplyFeesFillActivity;
import com.garbenor.waiqing.ui.approval.reimburse.ReimburseDetailActivity;
import com.garbenor.waiqing.ui.approval.reimburse.ReimburseFillActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * Reimbursement and fee application: 李四 fills a detail row (type and
 * amount, the total follows) and sends it to 张经理, who passes the reimbursement and rejects the
 * fee application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ExpenseRequestTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	static String subId(FillActivity a, String suffix) {
		for (String id : a.getFillItemIds()) {
			if (id.endsWith(suffix) && !id.equals(suffix)) {
				return id;
			}
		}
		return null;
	}

	/** 李四 sends one row of the type and amount; the request's id in the stub. */
	static String submit(Class<? extends FillActivity> cls, String kind, String cost) throws Exception {
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		FillActivity a = Robolectric.buildActivity(cls, new Intent()).setup().get();
		StartTestSupport.waitFor(() -> subId(a, "cost") != null);
		a.setDataContext(subId(a, "type_id"), new DataContext("1", "类型一"));
		a.setDataContext(subId(a, "cost"), new DataContext(cost, cost));
		assertEquals(cost, a.getDataContextId("cost_total"));
		a.setDataContext("approval_id", new DataContext("10001", "张经理"));
		assertTrue(a.requestSubmit());
		ShadowDialog.getLatestDialog().findViewById(com.garbenor.waiqing_core.R.id.btnSubmit).performClick();
		StartTestSupport.waitFor(() -> a.isFinishing());
		String id = null;
		for (JsonObject o : StubServer.get().store().collection("approvals")) {
			if (kind.equals(o.get("kind").getAsString())) {
				id = o.get("id").getAsString();
			}
		}
		return id;
	}

	/** 张经理 decides on it from its detail ("pass" or "no_pass"); the request shown then. */
	static ApplyItem decide(Class<? extends DetailActivity> cls, String id, String button) throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		DetailActivity d = Robolectric.buildActivity(cls, new Intent().putExtra("id", id)).setup().get();
		TabButtonAdapter tabs = d.getTabButtonAdapter();
		StartTestSupport.waitFor(() -> tabs.findTabButtonInfo(button) != null && tabs.findTabButtonInfo(button).isVisible());
		tabs.performTabButtonClick(tabs.findTabButtonInfo(button), 0, null);
		StartTestSupport.waitFor(() -> !"2".equals(((ApplyItem) d.getItem()).status));
		return (ApplyItem) d.getItem();
	}

	@Test
	public void aReimbursementIsSentWithItsTotalAndPassed() throws Exception {
		String id = submit(ReimburseFillActivity.class, "restitution", "120.5");
		ApplyItem passed = decide(ReimburseDetailActivity.class, id, "pass");
		assertEquals("1", passed.status);
		// its row named by the type's name
		assertEquals("差旅费", passed.data.get(0).typename);
	}

	@Test
	public void aFeeApplicationIsSentWithItsTotalAndRejected() throws Exception {
		String id = submit(ApplyFeesFillActivity.class, "cost", "300");
		ApplyItem rejected = decide(ApplyFeesDetailActivity.class, id, "no_pass");
		assertEquals("3", rejected.status);
		assertEquals("市场推广费", rejected.data.get(0).typename);
	}

	// a fee with cents totals as typed
	@Test
	public void aFeeWithCentsIsTotalledAsTyped() throws Exception {
		// submit checks the total shown for the typed cost
		submit(ApplyFeesFillActivity.class, "cost", "10.3");
	}

	@Test
	public void theSubmitterDeletesHisWaitingReimbursement() throws Exception {
		String id = submit(ReimburseFillActivity.class, "restitution", "80.5");
		DetailActivity d = Robolectric.buildActivity(ReimburseDetailActivity.class, new Intent().putExtra("id", id)).setup().get();
		TabButtonAdapter tabs = d.getTabButtonAdapter();
		StartTestSupport.waitFor(() -> d.getItem() != null && tabs.findTabButtonInfo(com.garbenor.waiqing_core.R.string.delete).isVisible());
		tabs.performTabButtonClick(tabs.findTabButtonInfo(com.garbenor.waiqing_core.R.string.delete), 0, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTestSupport.waitFor(() -> d.isFinishing());
		assertFalse(StubServer.get().store().collection("approvals").stream().anyMatch(o -> id.equals(o.get("id").getAsString())));
	}
}

/*
 * Opens the inspection form for plan 701 of client 501 on flow "1" against the stub server, then
 * checks which client the form carries and which function items it built. Every test here first
 * points the app at the stub server, then records privacy consent, then logs in as admin. After
 * each test, the support state is cleared before the stub server is stopped.
 */
package com.garbenor.waiqing.ui.shopinspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
 * Filling a planned store's inspection (job 7.2): the plan's store starts as the form's client and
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

	// 7.2
	@Test
	public void offersThePlannedStoresFlowModules() throws Exception {
		// buildFillBundle packs the plan id "701", a time in seconds (milliseconds / 1000), client
		// "501" and user "10001". buildPatrolSettingId adds flow "1" to that same bundle, and
		// fun_id "25" goes on the intent separately.
		Intent intent = new Intent(WQApplication.getApplication(), ShopInspectionFillActivity.class).putExtra("fun_id", "25")
				.putExtras(ShopInspectionUtils.buildPatrolSettingId(ShopInspectionUtils.buildFillBundle("701", System.currentTimeMillis() / 1000, "501", "10001"), "1"));
		final ShopInspectionFillActivity a = Robolectric.buildActivity(ShopInspectionFillActivity.class, intent).setup().get();
		// The client id is read right after setup, so it comes from the intent and not from any
		// server reply.
		assertEquals("501", a.getCliId());
		// flow 1: order (12), storage (13), photo (18), summary (29)
		StartTestSupport.waitFor(() -> a.findInfoItem("12") != null);
		// The items load asynchronously, so only "12" is awaited. The other flow items are then
		// checked without waiting, which relies on all of a flow's modules arriving in the same
		// reply.
		for (String funId : new String[] {"13", "18", "29"}) {
			assertTrue(funId, a.findInfoItem(funId) != null);
		}
		// A function outside flow 1 must produce no item, so the form offers only the flow's
		// modules.
		assertNull("payment is not in the flow", a.findInfoItem("100"));
	}
}

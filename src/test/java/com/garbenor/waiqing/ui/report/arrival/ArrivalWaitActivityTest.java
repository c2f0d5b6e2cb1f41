package com.garbenor.waiqing.ui.report.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.Event;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.locus.TeamLocationTest;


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
 * Goods arrival of a shipped order: the arrival function's first screen shows
 * the deliveries awaiting arrival, listed with their delivery person, who confirms the arrival
 * (/distribution/deliveryup/arrivalsureadd); the order leaves the list, and a second confirmation
 * is refused by the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ArrivalWaitActivityTest {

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
	public void deliveryPersonConfirmsTheArrivalOnce() throws Exception {
		Event add = StartTestSupport.post("/reportups/orderadd", "cli_id", "501", "data", "[{\"mer_id\":\"801\",\"price\":\"36\",\"num\":\"2\"}]");
		String orderId = ((JSONObject) add.getReturnParamAtIndex(0)).getString("id");
		assertTrue(StartTestSupport.post("/report/approveorder", "id", orderId).isSuccess());
		assertTrue(StartTestSupport.post("/distribution/deliveryup/deliverygoods", "id", orderId).isSuccess());

		ArrivalWaitActivity a = Robolectric.buildActivity(ArrivalWaitActivity.class).setup().get();
		final ListView lv = a.getListView();
		StartTestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0
				&& lv.getAdapter().getItem(0) instanceof ArrivalWaitActivity.ArrivalWait);
		ListAdapter adapter = lv.getAdapter();
		View row = adapter.getView(0, null, lv);
		assertEquals("配送员: 张经理", ((TextView) row.findViewById(R.id.tvPostman)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvDelive).getVisibility());

		a.onItemClick(lv, adapter.getItem(0), row);
		Intent ok = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(ok, ArrivalOkActivity.class));
		assertEquals(orderId, ok.getStringExtra("id"));
		ArrivalOkActivity f = Robolectric.buildActivity(ArrivalOkActivity.class, ok).setup().get();
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> f.isFinishing());
		StartTestSupport.waitFor(() -> lv.getAdapter().getCount() == 0
				|| !(lv.getAdapter().getItem(0) instanceof ArrivalWaitActivity.ArrivalWait));

		Event again = StartTestSupport.post("/distribution/deliveryup/arrivalsureadd", "id", orderId);
		assertFalse(again.isSuccess());
	}

	@Test
	public void arrivalFunctionOpensTheDeliveriesAwaitingArrival() throws Exception {
		TeamLocationTest.hostChildScreens();
		Intent intent = new Intent(WQApplication.getApplication(), ArrivalTabActivity.class).putExtra("fun_id", "16");
		final ArrivalTabActivity a = Robolectric.buildActivity(ArrivalTabActivity.class, intent).setup().get();
		StartTestSupport.waitFor(() -> a.getCurrentActivity() != null);
		assertTrue(a.getCurrentActivity() instanceof ArrivalWaitActivity);
		a.finish();
	}
}

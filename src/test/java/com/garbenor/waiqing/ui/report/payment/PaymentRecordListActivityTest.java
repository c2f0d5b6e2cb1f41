package com.garbenor.waiqing.ui.report.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing_core.R;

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
 * Payments (fun 100): a payment taken from a client (/payment/record/add) is listed with
 * the client, the money and who took it (/payment/record/list); a payment of no money is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class PaymentRecordListActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.loginBareApp();
		AndroidEventManager.getInstance().registerEventRunner("/payment/record/add", new SimpleRunner("/payment/record/add"));
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	private static boolean pay(String money) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("cli_id", "501");
		values.put("money", money);
		return AndroidEventManager.getInstance().runEvent("/payment/record/add", values).isSuccess();
	}

	@Test
	public void paymentIsListedWithItsClient() throws Exception {
		assertFalse(pay("0"));
		assertTrue(pay("120.50"));
		PaymentRecordListActivity a = Robolectric.buildActivity(PaymentRecordListActivity.class,
				new Intent().putExtra("fun_id", "100")).setup().get();
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 1);
		View row = a.getSetAdapter().getView(0, null, a.getListView());
		assertEquals("华联超市（朝阳店）", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		assertEquals("120.50", ((TextView) row.findViewById(R.id.tvMoney)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tvInfo)).getText().toString().startsWith("张经理"));
	}
}

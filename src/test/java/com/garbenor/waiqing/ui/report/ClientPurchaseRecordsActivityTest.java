package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing_core.R;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Clients' purchase records: the clients with how many records they have
 * (/report/clistock); a client opens its records (/report/goodsrecord).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class ClientPurchaseRecordsActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.loginBareApp();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void clientOpensItsPurchaseRecords() throws Exception {
		ClientPurchaseRecordsActivity a = Robolectric.buildActivity(ClientPurchaseRecordsActivity.class).setup().get();
		final ListAdapter adapter = a.mAdapter;
		StartTestSupport.waitFor(() -> adapter.getCount() == 4);
		ClientPurchaseRecordsActivity.PurchaseRecord first = (ClientPurchaseRecordsActivity.PurchaseRecord) adapter.getItem(0);
		assertEquals("华联超市（朝阳店）", first.name);
		assertEquals(1, first.stock_num);

		a.onItemClick(a.getListView(), first, null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsPurchaseRecordsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("501", next.getStringExtra("id"));

		GoodsPurchaseRecordsActivity records = Robolectric.buildActivity(GoodsPurchaseRecordsActivity.class, next).setup().get();
		final ListAdapter recordAdapter = records.getListView().getAdapter();
		StartTestSupport.waitFor(() -> recordAdapter.getCount() >= 1
				&& recordAdapter.getItem(0) instanceof GoodsPurchaseRecordsActivity.GoodsPurchaseRecords);
		View row = recordAdapter.getView(0, null, records.getListView());
		assertEquals("矿泉水", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		assertEquals("数量：10，单价：36", ((TextView) row.findViewById(R.id.tvNumber)).getText().toString());
	}
}

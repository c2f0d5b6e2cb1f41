package com.garbenor.waiqing.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing_core.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/**
 * Clients' purchase records near me: a client typed in the search box is found among
 * those with purchase records (/report/clistock, as the typing rests) and opens its records.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyClientPurchaseRecordActivityTest {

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
	public void aSearchedClientOpensItsPurchaseRecords() throws Exception {
		ActivityController<NearbyClientPurchaseRecordActivity> c = Robolectric.buildActivity(
				NearbyClientPurchaseRecordActivity.class, new Intent().putExtra("fun_id", "12")).setup();
		NearbyClientPurchaseRecordActivity a = c.get();
		((EditText) a.findViewById(R.id.etSearch)).setText("华联");
		// the search runs once the typing has rested 200 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final ListView lv = (ListView) a.findViewById(R.id.lvSearch);
		StartTestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0
				&& lv.getAdapter().getItem(0) instanceof ClientPurchaseRecordsActivity.PurchaseRecord);
		ClientPurchaseRecordsActivity.PurchaseRecord found = (ClientPurchaseRecordsActivity.PurchaseRecord) lv.getAdapter().getItem(0);
		assertEquals("华联超市（朝阳店）", found.name);

		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		while (next != null && !GoodsPurchaseRecordsActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
			next = shadowOf(a).getNextStartedActivity();
		}
		assertEquals("501", next.getStringExtra("id"));
		c.pause().stop().destroy();
	}
}

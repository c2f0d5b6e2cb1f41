package com.garbenor.waiqing.ui.report.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * A goods row's single price: the prices of the goods for the client
 * (/report/goodscliprice: its level's price for a goods priced by level), the one tapped returned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class SelectSinglePriceActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.loginBareApp();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void levelPriceIsOfferedAndReturned() throws Exception {
		Intent intent = new Intent().putExtra("fun_id", "12").putExtra("cli_id", "501").putExtra("goods_id", "802");
		SelectSinglePriceActivity a = Robolectric.buildActivity(SelectSinglePriceActivity.class, intent).setup().get();
		StartTestSupport.waitFor(() -> a.getSetAdapter().getCount() == 1);
		SelectSinglePriceActivity.Price p = (SelectSinglePriceActivity.Price) a.getSetAdapter().getItem(0);
		assertEquals("A级价", p.name);

		a.onItemClick(a.getListView(), p, null);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		DataContext result = (DataContext) shadowOf(a).getResultIntent().getSerializableExtra("result");
		assertEquals("55", result.getId());
	}
}

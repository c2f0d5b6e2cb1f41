package com.garbenor.waiqing.ui.shopinspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.core.NameObject;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.DataContext;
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
 * Picking the inspection flow of a store: the company's flows (/patrol/set/list) are
 * listed with the current one marked; the one picked goes back as the result. Switching the flow
 * of an inspection reopens it with the flow picked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class ShopInspectionFlowActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.loginBareApp();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void listsTheFlowsAndReturnsThePickedOne() throws Exception {
		Intent intent = new Intent(XApplication.getApplication(), ShopInspectionFlowActivity.class)
				.putExtra("id", "501")
				.putExtra(ShopInspectionFlowActivity.EXTRA_SELECTED_FLOW_ID, "2");
		final ShopInspectionFlowActivity a = Robolectric.buildActivity(ShopInspectionFlowActivity.class, intent).setup().get();
		final ListAdapter adapter = a.getListView().getAdapter();
		StartTestSupport.waitFor(() -> adapter.getCount() >= 2);
		View first = adapter.getView(0, null, a.getListView());
		View second = adapter.getView(1, null, a.getListView());
		assertEquals("标准巡店", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("快速巡店", ((TextView) second.findViewById(R.id.name)).getText().toString());
		assertEquals("the current flow is marked", View.GONE, first.findViewById(R.id.icon).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.icon).getVisibility());

		a.onItemClick(a.getListView(), adapter.getItem(0), first);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		DataContext dc = (DataContext) shadowOf(a).getResultIntent().getSerializableExtra("result");
		assertEquals("1", dc.getId());
		assertEquals("标准巡店", ((NameObject) dc.object).getName());
	}

	@Test
	public void switchingTheFlowReopensTheInspectionWithIt() throws Exception {
		long day = com.garbenor.waiqing.utils.WUtils.getDayZeroClockSecond(System.currentTimeMillis());
		Intent intent = new Intent(XApplication.getApplication(), ShopInspectionSwitchFlowActivity.class)
				.putExtras(ShopInspectionSwitchFlowActivity.buildBundle("501", "701", day, "10001", "华联超市（朝阳店）"));
		final ShopInspectionSwitchFlowActivity a = Robolectric.buildActivity(ShopInspectionSwitchFlowActivity.class, intent).setup().get();
		final ListAdapter adapter = a.getListView().getAdapter();
		StartTestSupport.waitFor(() -> adapter.getCount() >= 2);
		a.onItemClick(a.getListView(), adapter.getItem(1), adapter.getView(1, null, a.getListView()));
		assertTrue(a.isFinishing());
		Intent fill = shadowOf(a).getNextStartedActivity();
		assertEquals(ShopInspectionFillActivity.class.getName(), fill.getComponent().getClassName());
		assertEquals("701", fill.getStringExtra("id"));
		assertEquals("501", fill.getStringExtra("cli_id"));
		assertEquals("2", fill.getStringExtra("patrol_setting_id"));
		assertEquals(day, fill.getLongExtra("day_time", 0));
	}
}

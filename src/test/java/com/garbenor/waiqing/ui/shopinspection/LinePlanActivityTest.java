package com.garbenor.waiqing.ui.shopinspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garbenor.map.XMarker;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.plan.PlanMapActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * The day's route plan on a map: the plan screen's map link shows the day's stores
 * (/Patrol/PlanList) as markers; a store's sign button, its flow picked, opens its inspection to
 * sign in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class LinePlanActivityTest {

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
	public void aStoreOnTheMapOpensItsInspectionToSignIn() throws Exception {
		final ShopInspectionPlanActivity plan = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionPlanActivity.class,
				new Intent().putExtra("fun_id", "25").putExtra("plan_type", 3)));
		// the link shows its word, so it has room to be tapped
		StartTestSupport.waitFor(() -> plan.findViewById(R.id.tvMap) != null && plan.findViewById(R.id.tvMap).getWidth() > 0);
		plan.findViewById(R.id.tvMap).performClick();
		Intent map = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(map, LinePlanActivity.class));

		final LinePlanActivity a = StartTestSupport.open(Robolectric.buildActivity(LinePlanActivity.class, map));
		PlanMapActivityPlugin markers = com.garbenor.waiqing.utils.WUtils.getSinglePlugin(a, PlanMapActivityPlugin.class);
		java.lang.reflect.Field f = PlanMapActivityPlugin.class.getDeclaredField("mMapIdToMarker");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		final Map<String, XMarker> byClient = (Map<String, XMarker>) f.get(markers);
		StartTestSupport.waitFor(() -> byClient.containsKey("501") && byClient.containsKey("502"));

		markers.onMarkerClicked(byClient.get("501"));
		View sign = a.findViewById(a.getResources().getIdentifier("btn_mark", "id", a.getPackageName()));
		assertEquals(View.VISIBLE, sign.getVisibility());
		sign.performClick();
		Intent flow = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(flow, ShopInspectionFlowActivity.class));
		shadowOf(a).receiveResult(flow, Activity.RESULT_OK, new Intent().putExtra("result", new DataContext("1", "标准巡店")));

		Intent fill = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(fill, ShopInspectionFillActivity.class));
		assertEquals("701", fill.getStringExtra("id"));
		assertEquals("501", fill.getStringExtra("cli_id"));
		assertEquals("1", fill.getStringExtra("patrol_setting_id"));
		assertEquals("sign", fill.getStringExtra("fill_launch_fields_id"));
	}
}

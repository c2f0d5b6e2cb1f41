/*
 * Checks the route map's path from a planned client to its visit form. The test builds one plan
 * section holding a single client with coordinates, packs it into the launch bundle with the
 * logged-in user and starts the route activity. It reaches the map object kept inside the map
 * fragment, waits for a marker that carries a data object and calls the marker click listener by
 * hand. It then clicks the button that appears and expects the fill form with the plan and client
 * ids.
 */
package com.garbenor.waiqing.ui.clientvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;
import com.garbenor.map.XMap;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanClient;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.amap.StandInMap;

/**
 * jobs.md 6.3: the day's planned clients on the route map; a client not yet visited, tapped, offers
 * the visit, which opens the visit form for that plan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class PlanVisitRouteActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		Class.forName(CommonModulesPlugin.class.getName());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	// 6.3
	@Test
	public void aPlannedClientTappedOpensItsVisitForm() throws Exception {
		// 7001 is the plan client id, which the form must receive as plan_cli_id; cli_id 502 is
		// the client's own id and is checked separately.
		PlanClient client = new PlanClient("7001");
		client.cli_id = "502";
		client.name = "物美便利店（海淀店）";
		client.status = 1;
		client.lat = 39.98;
		client.lng = 116.31;
		PlanVisitActivity.PlanVisitSection section = new PlanVisitActivity.PlanVisitSection();
		section.planvisits.add(client);
		// The intent carries fun_id plus the bundle built from the section list and the current
		// user.
		Intent it = new Intent().putExtra("fun_id", "8")
				.putExtras(PlanVisitRouteActivity.buildLaunchBundle(Arrays.asList(section), WQApplication.GetLocalUser()));
		ActivityController<PlanVisitRouteActivity> c = Robolectric.buildActivity(PlanVisitRouteActivity.class, it).setup();
		PlanVisitRouteActivity a = c.get();
		// The fragment is looked up by the id the map creator uses for its layout, so the lookup
		// follows whichever map creator is configured.
		SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager()
				.findFragmentById(XMap.getMapCreator().getFragmentLayoutMapId());
		// The private mStandIn field is read by reflection to reach the map's recorded overlays
		// and its click listener.
		StandInMap map = ReflectionHelpers.getField(f, "mStandIn");
		StartTestSupport.waitFor(() -> marker(map) != null);
		// No real tap reaches the map, so the listener is called directly with the client's
		// marker.
		map.markerClickListener.onMarkerClick(marker(map));
		TextView mark = (TextView) a.findViewById(R.id.btn_mark);
		// After the marker click, the button must offer the visit label.
		assertEquals(a.getString(R.string.visit), mark.getText().toString());
		mark.performClick();
		Intent fill = StartTestSupport.nextStarted();
		assertTrue(fill.getComponent().getClassName(), StartTestSupport.isOf(fill, ClientVisitFillActivity.class));
		assertEquals("7001", fill.getStringExtra("plan_cli_id"));
		assertEquals("502", fill.getStringExtra("cli_id"));
		c.pause().stop().destroy();
	}

	/**
	 * Returns the first overlay that is a Marker with an attached object, or null while none
	 * exists; markers without an object are skipped.
	 */
	static Marker marker(StandInMap map) {
		for (Object o : map.overlays) {
			if (o instanceof Marker && ((Marker) o).getObject() != null) {
				return (Marker) o;
			}
		}
		return null;
	}
}

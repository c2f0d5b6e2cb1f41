package com.garbenor.waiqing.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.map.XLatLng;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;
import com.garbenor.waiqing.track.activity.WaypointNaviActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * The route to the trip's destination is planned from the device's place and navigation
 * starts with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class WaypointNaviTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void aRouteIsPlannedAndNavigationStarts() throws Exception {
		TripStopTest.deviceAt();

		// the trip screen (the launcher isn't in the tree) asks for the way to its destination
		ActivityController<Activity> trip = Robolectric.buildActivity(Activity.class).setup();
		WaypointNaviActivity.launch(trip.get(), new XLatLng(39.9187, 116.4605), "王府井");
		ActivityController<WaypointNaviActivity> a = Robolectric.buildActivity(WaypointNaviActivity.class, StartTestSupport.nextStarted()).setup();
		a.get().findViewById(R.id.btnCalculateRoute).performClick();
		final ViewGroup cards = a.get().findViewById(R.id.layoutRouteCards);
		StartTestSupport.waitFor(() -> cards.getChildCount() > 0);
		// the planned route, 1.1 km from the device's place
		assertEquals("1.1公里", ((TextView) cards.getChildAt(0).findViewById(R.id.tvRouteDistance)).getText().toString());
		a.get().findViewById(R.id.btnStartNavi).performClick();
		assertTrue(WaypointNaviActivity.consumePendingResult());
		Intent dest = WaypointNaviActivity.consumeResultData();
		assertEquals(39.9187, dest.getDoubleExtra("dest_lat", 0), 0.0001);
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), TrackRealtimeActivity.class));
		a.pause().stop().destroy();
		trip.pause().stop().destroy();
	}
}

package com.garbenor.waiqing.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Work-time location upload: the locate service, started with the company's settings
 * (continuous reporting), takes the device's fixes and uploads them to /locus/timeupload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class LocateServiceUploadTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void continuousReportingUploadsTheDevicesFixes() throws Exception {
		final Event[] upload = new Event[1];
		AndroidEventManager.getInstance().addEventListener(URLUtils.UploadLocation, new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				upload[0] = event;
			}
		});
		LocateInfo li = new LocateInfo(new JSONObject().put("islocation", 1).put("locate_set",
				new JSONObject().put("reporting_mode", 2).put("reporting_frequency", 5).put("is_regular_time", 0)));
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<LocateService> c = Robolectric.buildService(LocateService.class,
				new Intent(app, LocateService.class).putExtra("data", li)).create().startCommand(0, 1);

		final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9073);
		fix.setLongitude(116.4543);
		fix.setAccuracy(10);
		StartTestSupport.waitFor(() -> {
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
			return upload[0] != null;
		});
		// while it locates the app is kept alive: the screen's going off shows the one-pixel screen
		shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		boolean onePixel = false;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			onePixel |= com.garbenor.waiqing.OnePixelActivity.class.getName().equals(i.getComponent().getClassName());
		}
		assertTrue(onePixel);
		c.destroy();
		com.garbenor.waiqing.KeepAliveManager.getInstance().stop();

		assertTrue(upload[0].isSuccess());
		LocateService.LocationInfo info = (LocateService.LocationInfo) upload[0].getParamAtIndex(0);
		assertEquals(39.9087, info.getLat(), 0.0005);
		assertEquals(116.4605, info.getLng(), 0.0005);
		// the battery watch ends with the session: a later one reads the phone's level afresh
		StartTestSupport.tearDown();
		assertTrue(shadowOf(app).getRegisteredReceivers().stream()
				.noneMatch(w -> w.getBroadcastReceiver().getClass().getEnclosingClass() == BatteryManager.class));
	}
}

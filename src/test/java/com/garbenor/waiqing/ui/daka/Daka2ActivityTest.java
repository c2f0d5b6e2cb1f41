package com.garbenor.waiqing.ui.daka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.daka.DakaInfo;
import com.garbenor.daka.http.AutoDakaSummaryRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Punch in (jobs.md 3.1) on the punch screen: the class summary shows the day's groups, the
 * device's fix (the location stand-in) is the place, the punch dialog sends it and the screen
 * shows the punch done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class Daka2ActivityTest {

	private ActivityController<Daka2Activity> mController;

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	/** A GPS fix (WGS-84) of the device, near the seeded punch place (GCJ-02 39.9087, 116.4605). */
	private static void deviceFix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9073);
		fix.setLongitude(116.4543);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
	}

	@Test
	public void punchInAtThePlace() throws Exception {
		mController = Robolectric.buildActivity(Daka2Activity.class).setup();
		final Daka2Activity a = mController.get();
		final View work = a.findViewById(R.id.btnWork);
		StartTestSupport.waitFor(() -> a.findViewById(R.id.llBtns).getVisibility() == View.VISIBLE);
		assertTrue(work.isEnabled());
		assertEquals("0/2", ((TextView) a.findViewById(R.id.tvSummaryTotal)).getText().toString().replaceAll("[^0-9/]", ""));

		StartTestSupport.waitFor(() -> {
			deviceFix();
			return a.getCurrentLocation() != null;
		});
		work.performClick();
		Dialog dialog = a.getShowingDialog();
		assertNotNull(dialog);
		dialog.findViewById(R.id.btnOK).performClick();
		StartTestSupport.waitFor(() -> !work.isEnabled());

		// the server's day: the on-duty punch made at the device's place (inside the seeded place)
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner("summary", new AutoDakaSummaryRunner());
		DakaClassPunch punched = em.runEvent("summary").findReturnParam(DakaInfo.class)
				.getPunchGroupList().get(0).getOnDutyPunch();
		assertTrue(punched.hasPunched());
		assertEquals(0, punched.getLocationError());
	}
}

package com.garbenor.waiqing.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import stubs.server.StubServer;

/**
 * After the login the anti-cheat check takes fixes from the location engines and the
 * device and posts them with the device's signals; the server's verdict on a mocked fix marks the
 * phone as mocking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class LocateMockTest {

	@Before
	public void setUp() throws Exception {
		// the manager is the app's one: no check of an earlier test counts
		ReflectionHelpers.setField(LocateMockManager.getInstance(), "lastCheckTime", 0L);
		StartTestSupport.useStubServer();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
		ReflectionHelpers.setField(LocateMockManager.getInstance(), "isMocking", null);
	}

	@Test
	public void aMockedFixAfterTheLoginIsReportedAsCheating() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		List<JsonObject> checks = StubServer.get().store().collection("anticheat_checks");
		// a mock app's fix each second, until the check has asked every engine and the device
		for (int i = 0; i < 90 && checks.isEmpty(); i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(39.9087);
			fix.setLongitude(116.4605);
			fix.setAccuracy(10);
			fix.setTime(System.currentTimeMillis());
			fix.setMock(true);
			shadowOf(lm).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(20);
		}
		StartTestSupport.waitFor(() -> LocateMockManager.getInstance().isMocking());
		JsonObject check = checks.get(0);
		assertEquals("LOGIN", check.get("triggerType").getAsString());
		assertEquals("CHEATING", check.get("status").getAsString());
		// the Baidu engine gave its fix too
		com.google.gson.JsonElement pts = check.get("gpsPoints");
		boolean bd = false;
		for (com.google.gson.JsonElement p : com.google.gson.JsonParser.parseString(pts.isJsonPrimitive() ? pts.getAsString() : pts.toString()).getAsJsonArray()) {
			bd |= "bd".equals(p.getAsJsonObject().get("type").getAsString()) && p.getAsJsonObject().get("latitude").getAsDouble() > 39;
		}
		assertTrue(pts.toString(), bd);
	}

	/** The checks kept on the phone to be sent again. */
	private static int kept() {
		return XDB.getInstance().readCount(XDB.getTableName(LocateMockManager.CacheCheck.class), false);
	}

	/** A check that can't be posted is kept on the phone and sent when the network comes back. */
	@Test
	public void aCheckThatCantBePostedIsSentWhenTheNetworkReturns() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		// the check's server can't be reached
		String api = System.getProperty("waiqing.apiv2");
		System.setProperty("waiqing.apiv2", "http://127.0.0.1:9");
		try {
			for (int i = 0; i < 90 && kept() == 0; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				Thread.sleep(20);
			}
		} finally {
			System.setProperty("waiqing.apiv2", api);
		}
		assertEquals(1, kept());

		// the network goes and comes back
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(cm).setActiveNetworkInfo(up);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		List<JsonObject> checks = StubServer.get().store().collection("anticheat_checks");
		StartTestSupport.waitFor(() -> checks.size() == 1
				&& kept() == 0);
		assertEquals("LOGIN", checks.get(0).get("triggerType").getAsString());
	}
}

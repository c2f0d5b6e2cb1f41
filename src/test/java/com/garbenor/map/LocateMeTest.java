package com.garbenor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.garbenor.core.XApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Locate me: the device's fix goes through the Tencent engine into XLocationManager,
 * which names the place through the server's reverse geocoding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class, qualifiers = "zh-rCN")
public class LocateMeTest {

	private LocationManager mLocationManager;
	private XLocation mResult;

	@Before
	public void setUp() throws Exception {
		XApplication.SetHttpBaseUrl(StubServer.start(0));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		mLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	private final XLocationManager.OnGetLocationListener mListener = new XLocationManager.OnGetLocationListener() {
		@Override
		public void onGetLocationFinished(XLocation location, boolean success) {
			mResult = location;
		}
	};

	/** A GPS fix (WGS-84) of the device, taken now. */
	private void deviceFix(double lat, double lng, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		shadowOf(mLocationManager).simulateLocation(fix);
	}

	private void waitForResult() throws InterruptedException {
		for (int i = 0; i < 800 && mResult == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	@Test
	public void locatesMeAndNamesThePlace() throws Exception {
		XLocationManager.requestGetLocation(mListener, 30000, true, "test");
		shadowOf(Looper.getMainLooper()).idle();
		// near the seeded client at 北京市朝阳区建国路88号 (GCJ-02 39.9087, 116.4605)
		deviceFix(39.9073, 116.4543, 20);
		waitForResult();

		assertNotNull(mResult);
		assertEquals(39.9087, mResult.getLatitude(), 0.0005);
		assertEquals(116.4605, mResult.getLongitude(), 0.0005);
		assertEquals("北京市朝阳区建国路88号附近", mResult.getAddress());
		assertEquals("北京市", mResult.getCity());
		assertEquals("朝阳区", mResult.getDistrict());
		assertFalse(XLocationManager.isMockLocation(mResult));
		XLocationManager.cancelLocationListener(mListener);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the lookups of several screens at once each name their place
	@Test
	public void namesPlacesLookedUpAtOnce() throws Exception {
		final java.util.concurrent.atomic.AtomicInteger named = new java.util.concurrent.atomic.AtomicInteger();
		final java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();
		for (int i = 0; i < 30; i++) {
			XLocationManager.getInstance().requestGetAddress(39.9087, 116.4605, new XLocationManager.OnGetAddressListener() {
				@Override
				public void onGetAddressFinished(XRegeocodeAddress address, boolean success) {
					if (success && address.getFormatAddress().startsWith("北京市朝阳区建国路88号")) {
						named.incrementAndGet();
					}
					done.incrementAndGet();
				}
			}, "test");
		}
		for (int i = 0; i < 800 && done.get() < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(30, named.get());
	}

	@Test
	public void marksAFixMockWhenMockLocationsAreAllowed() throws Exception {
		// the login answer switches the check on; the device allows mock locations
		MockLocationCheckManager.getInstance().onHttpLogined(null, new JSONObject().put("is_check_mock", 1));
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		XLocationManager.requestGetLocation(mListener, new XLocationManager.LocateParamBuilder()
				.setAutoClear(true).setNeedDesc(false).setTimeOut(30000), "test");
		shadowOf(Looper.getMainLooper()).idle();
		deviceFix(39.9073, 116.4543, 20);
		waitForResult();

		assertNotNull(mResult);
		assertTrue(XLocationManager.isMockLocation(mResult));
	}
}

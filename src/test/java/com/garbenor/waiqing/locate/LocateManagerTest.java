package com.garbenor.waiqing.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.garbenor.im.IMNotice;
import com.garbenor.map.XLocation;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;

import org.jivesoftware.smack.packet.MessageEvent;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import stubs.server.ImApi;
import stubs.server.StubServer;

/**
 * The location notices of a logged-in user: a colleague's "where are you"
 * is answered on the server with the device's fix; the upload notice starts and stops the
 * work-time locating service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class LocateManagerTest {

	private Application mApp;
	private LocationManager mLocationManager;

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	private static IMNotice notice(String from, String type, String content) {
		MessageEvent me = new MessageEvent();
		me.mAttris.setAttributeValue("type", type);
		me.setContent(content);
		return new IMNotice(from, from, me);
	}

	@Test
	public void answersAColleaguesLocateRequestWithTheFix() throws Exception {
		final Event[] upload = new Event[1];
		AndroidEventManager.getInstance().addEventListener(URLUtils.UploadTimelyLocation, new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				upload[0] = event;
			}
		});
		LocateManager.getInstance().onHandleIMNotice(notice("10003", "locate", "1765000000"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9073);
		fix.setLongitude(116.4543);
		fix.setAccuracy(15);
		fix.setTime(System.currentTimeMillis());
		StartTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(mLocationManager).simulateLocation(fix);
				return upload[0] != null;
			}
		});

		assertTrue(upload[0].isSuccess());
		assertEquals("10003", upload[0].getParamAtIndex(0));
		// the server keeps the answer as lisi's (the session's) to wangwu (the asker the request names)
		com.google.gson.JsonArray answers = ImApi.records("locus_online");
		com.google.gson.JsonObject answer = answers.get(answers.size() - 1).getAsJsonObject();
		assertEquals("10002", answer.get("uid").getAsString());
		assertEquals("10003", answer.get("to_uid").getAsString());
		assertEquals("1765000000", upload[0].getParamAtIndex(2));
		XLocation location = (XLocation) upload[0].getParamAtIndex(1);
		assertEquals(39.9087, location.getLatitude(), 0.0005);
		assertEquals(116.4605, location.getLongitude(), 0.0005);
	}

	@Test
	public void uploadNoticeStartsAndStopsTheLocateService() throws Exception {
		LocateManager.getInstance().onHandleIMNotice(notice("admin", "uploadlocation",
				new JSONObject().put("islocation", 1).put("locate_set", new JSONObject().put("reporting_frequency", 5)).toString()));
		Intent start = nextService();
		assertEquals(LocateService.class.getName(), start.getComponent().getClassName());
		LocateInfo li = (LocateInfo) start.getSerializableExtra("data");
		assertEquals(5, li.interval);

		LocateManager.getInstance().onHandleIMNotice(notice("admin", "uploadlocation", "{\"islocation\":0}"));
		assertEquals(LocateService.ACTION_LOCATE_FINISH, nextService(true).getAction());
	}

	private Intent nextService() throws Exception {
		return nextService(false);
	}

	private Intent nextService(final boolean stopped) throws Exception {
		final Intent[] next = new Intent[1];
		StartTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = stopped ? shadowOf(mApp).getNextStoppedService() : shadowOf(mApp).getNextStartedService();
				return next[0] != null;
			}
		});
		assertNotNull(next[0]);
		return next[0];
	}
}

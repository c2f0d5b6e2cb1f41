package com.garbenor.waiqing.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.SeekBar;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;
import com.garbenor.waiqing.track.activity.TrackSetActivity;
import com.garbenor.waiqing.track.activity.plugin.trackrealtime.StartTrackPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.core.http.HttpMapValueBuilder;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import stubs.server.StubServer;

/**
 * A free trip: slid to start on the trip screen, recorded from the device's fixes
 * by the trip service, which uploads its points; paused, resumed and ended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class TripRecordTest {

	private LocationManager mLm;

	@Before
	public void setUp() throws Exception {
		// the app's base address too (an earlier test's server would be asked first)
		XApplication.SetHttpBaseUrl(StartTestSupport.useStubServer());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		mLm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(mLm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	private long mTime = System.currentTimeMillis();

	/** The device's next GPS fix, 10 s after the last one. */
	private void fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		fix.setSpeed(10);
		fix.setTime(mTime += 10000);
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(mLm).simulateLocation(fix);
	}

	/** The trip as the server has it (the running one without an id). */
	private static JSONObject trip(String id) throws Exception {
		JSONObject jo = AndroidEventManager.getInstance().runEvent(TrackURLs.RecordDetail,
				new HttpMapValueBuilder().put("id", id).build()).findReturnParam(JSONObject.class);
		return jo.getJSONObject("data");
	}

	@Test
	public void freeTripIsRecordedAndEnded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<TrackRealtimeActivity> a = Robolectric.buildActivity(TrackRealtimeActivity.class,
				new Intent(app, TrackRealtimeActivity.class).putExtra("isNavigation", false)).setup();
		Intent service = shadowOf(app).getNextStartedService();
		ServiceController<TrackService> s = Robolectric.buildService(TrackService.class, service).create().startCommand(0, 1);
		fix(39.9073, 116.4543);
		StartTestSupport.waitFor(() -> a.get().findViewById(R.id.start).getVisibility() == android.view.View.VISIBLE);

		// slid to the end: the trip starts with the first subject
		StartTrackPlugin start = null;
		for (Object p : (List<?>) ReflectionHelpers.getField(a.get(), "uiPlugins")) {
			if (p instanceof StartTrackPlugin) {
				start = (StartTrackPlugin) p;
			}
		}
		SeekBar bar = start.seekbar;
		bar.setProgress(95);
		ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(bar, "mOnSeekBarChangeListener").onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		StartTestSupport.waitFor(() -> TrackService.isStartTrackRecord());
		final String id = trip("").getString("id");
		assertEquals(1, trip(id).getInt("is_running"));

		// driven 0.5 km north, then paused, resumed and ended from the trip's panel
		for (int i = 1; i <= 5; i++) {
			fix(39.9073 + i * 0.001, 116.4543);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		}
		TrackFloatUi panel = ReflectionHelpers.getField(a.get(), "trackFloatUi");
		// the panel's settings icon opens the trip settings
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		ReflectionHelpers.<android.view.ViewGroup>getField(panel, "view").findViewById(R.id.track_set).performClick();
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), TrackSetActivity.class));
		panel.pause();
		StartTestSupport.waitFor(() -> trip(id).getInt("is_pause") == 1);
		panel.resume();
		StartTestSupport.waitFor(() -> trip(id).getInt("is_pause") == 0);
		panel.stopTrack();
		s.destroy();
		StartTestSupport.waitFor(() -> trip(id).getInt("is_running") == 0);
		JSONObject ended = trip(id);
		// the points kept after smoothing, 300 m apart
		assertEquals(2, ended.getJSONArray("map_points").length());
		assertEquals(333, ended.getInt("total_distance"), 10);
		a.pause().stop().destroy();
	}

	/** With location allowed, the trip screen opens without asking for permissions again. */
	@Test
	public void theTripScreenAsksNothingWhenLocationIsAllowed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<TrackRealtimeActivity> a = Robolectric.buildActivity(TrackRealtimeActivity.class,
				new Intent(app, TrackRealtimeActivity.class).putExtra("isNavigation", false)).setup();
		assertNull(shadowOf(a.get()).getLastRequestedPermission());
		a.pause().stop().destroy();
	}

	/** A trip left running (the app was ended) goes on when the user's session starts again. */
	@Test
	public void aRunningTripGoesOnWhenTheSessionStarts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final Event[] added = new Event[1];
		AndroidEventManager.getInstance().pushEventEx(TrackURLs.RecordAdd, ev -> added[0] = ev, new HttpMapValueBuilder()
				.put("subject_id", "1").put("record_type", "1").put("start_lat", "39.9087").put("start_lng", "116.4605").build());
		StartTestSupport.waitFor(() -> added[0] != null);
		String id = added[0].findReturnParam(JSONObject.class).getJSONObject("data").getString("id");

		// the app starts again with the user's session (a request of an ended test whose end the
		// test's main looper never delivered would be taken for the session's own)
		StartTestSupport.tearDown();
		AndroidEventManager.getInstance().cancelRunningEvent(TrackURLs.RecordDetail);
		IMKernel.getInstance().initialUserModule(XApplication.GetLocalUser(), true);
		final Intent[] started = new Intent[1];
		StartTestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent i;
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				if (TrackService.class.getName().equals(i.getComponent().getClassName())) {
					started[0] = i;
				}
			}
			return started[0] != null;
		});
		// the service takes the trip up as it starts; what the phone kept of it is read on a
		// background thread and handed back to the main thread before the service may end
		ServiceController<TrackService> s = Robolectric.buildService(TrackService.class, started[0]).create().startCommand(0, 1);
		assertTrue(TrackService.isStartTrackRecord());
		// the phone's fix (the trip has no point yet): the trip's end is sent at the last place
		fix(39.9087, 116.4605);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.parseInt(id), (int) ReflectionHelpers.<Integer>getField(s.get(), "id"));
		// and is ended as a trip of this session
		s.destroy();
		StartTestSupport.waitFor(() -> trip(id).getInt("is_running") == 0);
	}
}

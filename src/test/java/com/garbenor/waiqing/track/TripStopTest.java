package com.garbenor.waiqing.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.aliyun.OssObjectTaskTest;
import com.garbenor.waiqing.track.activity.EditTrackActivity;
import com.garbenor.waiqing.track.activity.RemarkFillActivity;
import com.garbenor.waiqing.track.activity.TrackSetActivity;
import com.garbenor.waiqing.track.entity.ByWayDTO;
import com.linearlistview.LinearListView;

import org.json.JSONObject;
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
 * During a trip: a remark stop is added from the trip's edit popup at the
 * device's place, and sent again from the trip's 途经点 tab; the trip settings keep the auto-pause
 * speed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class TripStopTest {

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

	static JSONObject run(String code, HttpMapValueBuilder params) throws Exception {
		final Event[] done = new Event[1];
		AndroidEventManager.getInstance().pushEventEx(code, ev -> done[0] = ev, params.build());
		StartTestSupport.waitFor(() -> done[0] != null);
		return done[0].findReturnParam(JSONObject.class);
	}

	/** The device at 39.9087, 116.4605, as the running trip locates it. */
	static void deviceAt() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final XLocation[] located = new XLocation[1];
		XLocationManager.requestGetLocation((l, ok) -> located[0] = l, new XLocationManager.LocateParamBuilder()
				.setAutoClear(true).setNeedDesc(false).setTimeOut(30000), "test");
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9087);
		fix.setLongitude(116.4605);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		StartTestSupport.waitFor(() -> located[0] != null);
	}

	/** A trip at the device's place with a remark stop (加油) added from its edit popup; the trip's id. */
	static String tripWithRemarkStop(String remark) throws Exception {
		deviceAt();
		String id = run(TrackURLs.RecordAdd, new HttpMapValueBuilder().put("subject_id", "1").put("record_type", "1")
				.put("start_lat", "39.9087").put("start_lng", "116.4605")).getJSONObject("data").getString("id");

		EditTrackActivity.launch(RuntimeEnvironment.getApplication(), id);
		ActivityController<EditTrackActivity> pop = Robolectric.buildActivity(EditTrackActivity.class, StartTestSupport.nextStarted()).setup();
		pop.get().findViewById(R.id.bz).performClick();
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, RemarkFillActivity.class));
		ActivityController<RemarkFillActivity> f = Robolectric.buildActivity(RemarkFillActivity.class, next).setup();
		RemarkFillActivity fill = f.get();
		StartTestSupport.waitFor(() -> fill.getFieldsItem("remark_supplement") != null);
		fill.setDataContext("remark_id", new DataContext("1,", "1,"));
		fill.setDataContext("remark_supplement", new DataContext(remark, remark));
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());
		f.pause().stop().destroy();
		pop.pause().stop().destroy();
		return id;
	}

	@Test
	public void aRemarkStopIsAddedAtTheDevicesPlace() throws Exception {
		String id = tripWithRemarkStop("加油站");
		JSONObject stop = run(TrackURLs.RecordDetail, new HttpMapValueBuilder().put("id", id))
				.getJSONObject("data").getJSONArray("sign_record_list").getJSONObject(0);
		assertEquals("3", stop.getString("data_type"));
		assertEquals("加油站", stop.getString("remark_supplement"));
		assertEquals(39.9087, stop.getDouble("lat"), 0.01);
	}

	@Test
	public void theAutoPauseSpeedIsKept() throws Exception {
		ActivityController<TrackSetActivity> a = Robolectric.buildActivity(TrackSetActivity.class).setup();
		a.get().findViewById(R.id.switchBtn).performClick();
		((SeekBar) a.get().findViewById(R.id.seekbar)).setProgress(5);
		assertEquals("速度低于5公里/小时自动暂停", ((TextView) a.get().findViewById(R.id.speed)).getText().toString());
		a.pause().stop().destroy();

		a = Robolectric.buildActivity(TrackSetActivity.class).setup();
		assertEquals(5, ((SeekBar) a.get().findViewById(R.id.seekbar)).getProgress());
		assertEquals(5, TrackUtil.getAutoPauseValue());
		a.pause().stop().destroy();
	}

	// a stop's remark without a picture, reopened from the trip's 途经点 tab, is sent again
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aReopenedStopWithoutAPictureIsSentAgain() throws Exception {
		String id = tripWithRemarkStop("解放碑路口等候客户");
		ActivityController<TrackDetailActivity> d = Robolectric.buildActivity(TrackDetailActivity.class,
				new Intent().putExtra("id", id).putExtra("fun_id", "110")).setup();
		d.get().findViewById(R.id.tab2).performClick();
		ListView stops = d.get().findViewById(R.id.list);
		StartTestSupport.waitFor(() -> stops.getAdapter().getItem(0) instanceof ByWayDTO);
		stops.getAdapter().getView(0, null, stops).performClick();
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, RemarkFillActivity.class));
		ActivityController<RemarkFillActivity> r = Robolectric.buildActivity(RemarkFillActivity.class, next).setup();
		RemarkFillActivity again = r.get();
		StartTestSupport.waitFor(() -> again.findInfoItem("pics") != null);
		// its photo row holds no picture (a first cell is at most the add cell)
		assertNull(((LinearListView) ((ViewGroup) OssObjectTaskTest.row(again, "pics")).getChildAt(1)).getAdapter().getItem(0));
		assertTrue(again.requestSubmit());
		StartTestSupport.waitFor(() -> again.isFinishing());
		JSONObject stop = run(TrackURLs.RecordDetail, new HttpMapValueBuilder().put("id", id))
				.getJSONObject("data").getJSONArray("sign_record_list").getJSONObject(0);
		assertTrue(stop.has("edit_time"));
		assertEquals("解放碑路口等候客户", stop.getString("remark_supplement"));
		r.pause().stop().destroy();
		d.pause().stop().destroy();
	}

	// the edit popup opened for a second trip edits that trip, not the first
	@Test
	public void theEditPopupOfASecondTripEditsThatTrip() throws Exception {
		EditTrackActivity.launch(RuntimeEnvironment.getApplication(), "1");
		StartTestSupport.nextStarted();
		EditTrackActivity.launch(RuntimeEnvironment.getApplication(), "2");
		assertEquals("2", StartTestSupport.nextStarted().getStringExtra("id"));
	}
}

/*
 * Shows one user's track for one day on the map and lets the day be stepped back and forth.
 * onCreate reads the user and day from the extras, registers the LocusTrack runner and asks for
 * the first day's track. clickPreDay and clickNextDay move mDayTime by a day and ask again.
 * onEventRunEnd draws an answer only when it belongs to the request held in mTrackEvent. showTrack
 * then filters the fixes, totals the distance, draws the line with a dot at each end and fits the
 * camera.
 */
package com.garbenor.waiqing.ui.locus;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBounds;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.map.XPolylineOptions;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user's track of one day on the map (/Locus/Track): the day's fixes joined as a line from
 * the first to the last, the day moved back and forth by SwitchDataPlugin's buttons.
 * Extras: "id" (the user), "name", "time" (ms, a moment of the day).
 */
public class LocusActivity extends XMapActivity {

	private String mUserId;
	private String mUserName;
	/**
	 * The day being shown, as a millisecond moment within it. requestTrack and showTrack both
	 * format it, and the day buttons shift it.
	 */
	private long mDayTime;
	/**
	 * The event of the latest track request; any other LocusTrack event that ends is ignored.
	 */
	private Event mTrackEvent;

	public static void launch(Activity activity, String uid, String name, long time) {
		Bundle bundle = new Bundle();
		bundle.putString("id", uid);
		bundle.putString("name", name);
		bundle.putLong("time", time);
		SystemUtils.launchActivity(activity, LocusActivity.class, bundle);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.locus_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mUserId = getIntent().getStringExtra("id");
		mUserName = getIntent().getStringExtra("name");
		// Without a "time" extra the screen opens on the day of the app's corrected current time.
		mDayTime = getIntent().getLongExtra("time", XApplication.getFixSystemTime());
		// The extras are read before super.onCreate, so the fields already hold values while the
		// base class sets up.
		super.onCreate(savedInstanceState);
		setTitle(mUserName);
		// The runner must be registered before requestTrack pushes the first LocusTrack event.
		mEventManager.registerEventRunner(URLUtils.LocusTrack, new GetTrackRunner());
		registerPlugin(new SwitchDataPlugin());
		notifyMapVisibleChange(true);
		requestTrack();
	}

	public String getUserId_2() {
		return mUserId;
	}

	public String getUserName() {
		return mUserName;
	}

	public long getDayTime() {
		return mDayTime;
	}

	/**
	 * True when the shown day is the same calendar day as now, whatever the hour in mDayTime.
	 */
	public boolean choiceIsCurrentDay() {
		return DateUtils.isDateDayEqual(mDayTime, XApplication.getFixSystemTime());
	}

	public void clickPreDay() {
		// Only the day changes, and the request follows at once; a moment on the 10th at 14:00
		// becomes one on the 9th.
		mDayTime = DateUtils.getTimePrevDay(mDayTime);
		requestTrack();
	}

	public void clickNextDay() {
		mDayTime = DateUtils.getTimeNextDay(mDayTime);
		requestTrack();
	}

	/**
	 * Only the answer to the latest request is drawn.
	 */
	public void requestTrack() {
		((TextView) findViewById(R.id.tvDate)).setText(DateFormatUtils.format(mDayTime / 1000, DateFormatUtils.getBarsYMd()));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", mUserId);
		params.put("day", WUtils.timeStampToHttpParam(mDayTime));
		// Replacing the held event makes any earlier request that is still running stale.
		mTrackEvent = pushEvent(URLUtils.LocusTrack, params);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// If the user taps the previous-day button twice, the first answer arrives with event !=
		// mTrackEvent and is dropped. Only the second day is drawn. A failed request leaves the
		// map as it was.
		if (event.isEventCode(URLUtils.LocusTrack) && event == mTrackEvent && event.isSuccess()) {
			showTrack(event.findReturnParam(JSONObject.class));
		}
	}

	private void showTrack(JSONObject result) {
		// The map is cleared even when the new day has no fixes, so the previous day's line never
		// stays under a "no track" text.
		mMap.clear();
		List<XLatLng> points = new ArrayList<XLatLng>();
		// A null result or a missing "list" gives an empty point list and the no-track text.
		JSONArray list = result == null ? null : result.optJSONArray("list");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject p = list.optJSONObject(i);
			// A missing lat or lng reads as 0 for the check. Points that fail the check are
			// skipped, so the line joins the remaining fixes directly.
			if (p != null && MapUtils.isLocationEffective(p.optDouble("lat", 0), p.optDouble("lng", 0))) {
				points.add(new XLatLng(p.optDouble("lat"), p.optDouble("lng")));
			}
		}
		// The day is formatted from seconds, as in requestTrack.
		String day = DateFormatUtils.format(mDayTime / 1000, DateFormatUtils.getBarsYMd());
		TextView info = (TextView) findViewById(R.id.tvInfo);
		if (points.isEmpty()) {
			info.setText(getString(R.string.locus_no_track, day));
			return;
		}
		float meters = 0;
		// The distance is the sum of the gaps between neighbouring fixes, and one fix gives 0.
		// Gaps of 300 m and 450 m make 750 m, shown as "0.75".
		for (int i = 1; i < points.size(); i++) {
			meters += MapUtils.calculateLocationDistance(points.get(i - 1), points.get(i));
		}
		info.setText(getString(R.string.locus_track_summary, day, points.size(), String.format("%.2f", meters / 1000)));
		mMap.addPolyline(new XPolylineOptions().addAll(points).color(Color.rgb(32, 138, 220)).width(WUtils.dipToPixel(4)));
		mMap.addMarker(new XMarkerOptions().position(points.get(0)).anchor(0.5f, 0.5f)
				.icon(com.garbenor.map.XBitmapDescriptorFactory.fromResource(R.drawable.track_map_dot)));
		mMap.addMarker(new XMarkerOptions().position(points.get(points.size() - 1)).anchor(0.5f, 0.5f)
				.icon(com.garbenor.map.XBitmapDescriptorFactory.fromResource(R.drawable.track_map_dot)));
		// A single fix has no extent to fit bounds to, so the camera centres on it at the default
		// zoom.
		if (points.size() == 1) {
			mMap.moveCamera(XCameraUpdateFactory.newLatLngZoom(points.get(0), getDefaultZoom()));
		} else {
			// More than one fix: the camera fits the bounds of all points, with 40 dp of padding
			// so the end dots stay inside the view.
			mMap.moveCamera(XCameraUpdateFactory.newLatLngBounds(new XLatLngBounds(points), WUtils.dipToPixel(40)));
		}
	}

	/**
	 * Posts the request's map (uid, day in seconds); the answer's JSON is the return param.
	 */
	private static class GetTrackRunner extends XHttpRunner {

		@Override
		public void onEventRun(Event event) throws Exception {
			@SuppressWarnings("unchecked")
			HashMap<String, String> params = event.findParam(HashMap.class);
			JSONObject result = doPost(event, URLUtils.LocusTrack, new RequestParams(params));
			event.addReturnParam(result);
			event.setSuccess(true);
		}
	}
}

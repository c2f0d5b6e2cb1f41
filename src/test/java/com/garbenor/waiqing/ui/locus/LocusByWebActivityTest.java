package com.garbenor.waiqing.ui.locus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.map.XLocation;
import com.garbenor.map.XMap;
import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing_core.R;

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
 * A colleague's track: the track screen reads his day (/Locus/Track), its history lists
 * his days with their kilometres (/locus/history) and opens the one picked, and the battery tab
 * lists the levels his locations were uploaded with (/loc/Locus/Powerlist).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class LocusByWebActivityTest {

	private static final long DAY = 24 * 3600 * 1000L;

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	private static void upload(double lat, long time) {
		XLocation l = XMap.getLocateCreator().createLocation(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(116.4605);
		l.setAccuracy(10);
		l.setTime(time);
		assertTrue(AndroidEventManager.getInstance().runEvent(URLUtils.UploadLocation,
				new LocateService.LocationInfo(l, time / 1000, false)).isSuccess());
	}

	private static ListView listed(PullToRefreshActivity a, int rows) throws Exception {
		final ListView lv = a.getListView();
		StartTestSupport.waitFor(() -> lv.getAdapter() != null
				&& lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() >= rows);
		return lv;
	}

	private static String text(ListView lv, int row, int id) {
		View v = lv.getAdapter().getView(lv.getHeaderViewsCount() + row, null, lv);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void trackOpensItsHistoryAndBattery() throws Exception {
		// lisi's phone at 85 % uploads a location yesterday and two today, 1.11 km apart
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 85));
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		long now = System.currentTimeMillis();
		upload(39.9087, now - DAY);
		upload(39.9087, now - 600000L);
		upload(39.9187, now - 60000L);
		StartTestSupport.tearDown();

		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		final Event[] track = new Event[1];
		AndroidEventManager.getInstance().addEventListener(URLUtils.LocusTrack, e -> track[0] = e);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), LocusByWebActivity.class)
				.putExtra("id", "10002").putExtra("name", "李四");
		ActivityController<LocusByWebActivity> c = Robolectric.buildActivity(LocusByWebActivity.class, it).setup();
		StartTestSupport.waitFor(() -> track[0] != null);
		TabButtonAdapter tabs = c.get().getTabButtonAdapter();

		tabs.performTabButtonClick(tabs.findTabButtonInfo(R.string.history_guiji), 0, null);
		Intent history = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(history, HistoryLocusActivity.class));
		ActivityController<HistoryLocusActivity> h = Robolectric.buildActivity(HistoryLocusActivity.class, history).setup();
		ListView lv = listed(h.get(), 2);
		assertEquals("轨迹长度1.11公里", text(lv, 0, android.R.id.text2));
		lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 0);
		Intent picked = shadowOf(h.get()).getResultIntent();
		assertTrue(DateUtils.isDateDayEqual(picked.getLongExtra("time", 0), now - DAY));
		h.pause().stop().destroy();

		// the day picked is shown, and its battery asked for
		shadowOf(c.get()).receiveResult(history, Activity.RESULT_OK, picked);
		assertTrue(c.get().getIntent().getStringExtra("url").contains("/track/10002/"
				+ new java.text.SimpleDateFormat("yyyy-MM-dd").format(now - DAY)));
		tabs.performTabButtonClick(tabs.findTabButtonInfo(c.get().getString(R.string.locus_power)), 0, null);
		Intent power = StartTestSupport.nextStarted();
		ActivityController<LocusPowerActivity> p = Robolectric.buildActivity(LocusPowerActivity.class, power).setup();
		lv = listed(p.get(), 1);
		assertEquals(1, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
		assertEquals("85%", text(lv, 0, android.R.id.text2));
		p.pause().stop().destroy();
		c.pause().stop().destroy();
	}
}

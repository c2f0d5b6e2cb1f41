package com.garbenor.waiqing.ui.daka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.jsbridge.BridgePage;
import com.garbenor.web.XWebViewActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.server.ImApi;
import stubs.server.StubServer;

/**
 * Punch reminders: the server's next punch times (/attendance/classes/clicknexttime)
 * set the up and down alarms; the up alarm's wall-clock twin notifies, opens the prompt and sets
 * the next one; taking the punch function away (IM notice fun_changed) cancels the alarms, and a
 * page's xb_daka_alarm_refresh sets them again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class DakaReminderTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		StubServer.get().store().bought.add("1");
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StubServer.get().store().bought.clear();
		StartTestSupport.tearDown();
		// the IM host of the next test is its own server
		XApplication.SetHttpBaseUrl(null);
		// a fresh store for the next test
		StubServer.stop();
	}

	private static Intent alarmFor(Class<?> receiver) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			if (a.operation == null) {
				continue;
			}
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent() != null && receiver.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void nextTimesSetTheAlarmsAndTheAlarmRemindsAndGoesOn() throws Exception {
		// DakaManager asks for the next times and sets the alarms from the answer
		Event e = AndroidEventManager.getInstance().runEvent(DakaURL.CLASS_DAKA_ALARM);
		assertTrue(e.isSuccess());
		JSONArray up = e.findReturnParam(JSONObject.class).getJSONObject("click_next_time").getJSONArray("1");
		shadowOf(Looper.getMainLooper()).idle();

		Intent upAlarm = alarmFor(AlarmDakaUpReceiver.class);
		assertNotNull(upAlarm);
		assertNotNull(alarmFor(AlarmDakaReceiver.class));
		// the alarm carries the times after its own
		assertEquals(up.length() - 1, new JSONArray(upAlarm.getStringExtra("next_times")).length());

		Application app = RuntimeEnvironment.getApplication();
		Intent rtc = new Intent(app, AlarmDakaUpRTCReceiver.class);
		rtc.putExtra("next_times", upAlarm.getStringExtra("next_times"));
		rtc.putExtra("rtc_time", XApplication.getFixSystemTime());
		new AlarmDakaUpRTCReceiver().onReceive(app, rtc);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(DakaUtils.NotifyId_Up));
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmDakaActivity.class.getName(), prompt.getComponent().getClassName());
		assertNotNull(alarmFor(AlarmDakaUpSecondReceiver.class));
	}

	@Test
	public void aFailedAskForTheNextTimesKeepsTheAlarms() throws Exception {
		assertTrue(AndroidEventManager.getInstance().runEvent(DakaURL.CLASS_DAKA_ALARM).isSuccess());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(alarmFor(AlarmDakaUpReceiver.class));
		// the next ask fails (the server busy): the alarms already set stay
		StubServer.get().route(DakaURL.CLASS_DAKA_ALARM, r -> {
			throw new StubServer.ApiError(1, "busy");
		});
		assertFalse(AndroidEventManager.getInstance().runEvent(DakaURL.CLASS_DAKA_ALARM).isSuccess());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(alarmFor(AlarmDakaUpReceiver.class));
	}

	@Test
	public void anRtcAlarmFarFromItsTimeOnlyReschedules() {
		Application app = RuntimeEnvironment.getApplication();
		Intent rtc = new Intent(app, AlarmDakaRTCReceiver.class);
		rtc.putExtra("next_times", "[]");
		rtc.putExtra("rtc_time", XApplication.getFixSystemTime() - 3600 * 1000L);
		new AlarmDakaRTCReceiver().onReceive(app, rtc);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(null, shadowOf(nm).getNotification(DakaUtils.NotifyId_Down));
	}

	@Test
	public void theSecondRemindersNotifyWhenTheirAlarmsFire() {
		Application app = RuntimeEnvironment.getApplication();
		// the second alarms are set at clock_time (elapsed realtime) and fire then or a little after
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		long due = SystemClock.elapsedRealtime() - 1000;
		new AlarmDakaUpSecondReceiver().onReceive(app, new Intent(app, AlarmDakaUpSecondReceiver.class).putExtra("clock_time", due));
		new AlarmDakaSecondReceiver().onReceive(app, new Intent(app, AlarmDakaSecondReceiver.class).putExtra("clock_time", due));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(DakaUtils.NotifyId_Up));
		assertNotNull(shadowOf(nm).getNotification(DakaUtils.NotifyId_Down));
	}

	@Test
	public void theFunctionTakenAwayCancelsTheAlarmsAndAPageSetsThemAgain() throws Exception {
		// the IM host is the app's server (a base URL left by an earlier test would be taken first)
		XApplication.SetHttpBaseUrl(StartTestSupport.useStubServer());
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		Intent page = new Intent().putExtra(XWebViewActivity.Extra_Url, StubServer.get().baseUrl() + "/files/bridge.html");
		ActivityController<XWebViewActivity> c = Robolectric.buildActivity(XWebViewActivity.class, page).setup();
		StartTestSupport.waitFor(() -> ImApi.isOnline("10001") && alarmFor(AlarmDakaUpReceiver.class) != null);
		ImApi.notice("10001", "fun_changed", "", "{\"fun_list\":[\"9\"]}");
		StartTestSupport.waitFor(() -> alarmFor(AlarmDakaUpReceiver.class) == null);
		assertNull(alarmFor(AlarmDakaReceiver.class));

		AtomicInteger asked = new AtomicInteger();
		EventManager.OnEventListener l = e -> asked.incrementAndGet();
		AndroidEventManager.getInstance().addEventListener(DakaURL.CLASS_DAKA_ALARM, l);
		new BridgePage(StubServer.get().baseUrl(), DakaPunchRecordTest.webView(c.get().getWindow().getDecorView()),
				"xb_daka_alarm_refresh", "{}");
		StartTestSupport.waitFor(() -> asked.get() == 1 && alarmFor(AlarmDakaUpReceiver.class) != null);
		c.pause().stop().destroy();
		AndroidEventManager.getInstance().removeEventListener(DakaURL.CLASS_DAKA_ALARM, l);
	}
}

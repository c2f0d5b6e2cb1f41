package com.garbenor.waiqing.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.LoginFinishPlugin;
import com.garbenor.waiqing_core.R;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.FaceApi;
import stubs.server.ImApi;
import stubs.server.StubServer;

/**
 * The random spot check: after the login the user's unfinished check is fetched and an
 * alarm set for its start; the alarm opens the countdown screen (the check reported in process),
 * which starts the face check; its pass is reported as finished.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class RandomCheckTest {

	private String mTask;

	@After
	public void tearDown() {
		// no other test's login meets this check
		StubServer.get().store().bought.remove("125");
		if (mTask != null && !"FINISHED".equals(status(mTask))) {
			FaceApi.endSpotCheck(mTask);
		}
		StartTestSupport.tearDown();
	}

	private static String status(String id) {
		for (com.google.gson.JsonElement e : ImApi.records("spot_checks")) {
			JsonObject t = e.getAsJsonObject();
			if (id.equals(t.get("id").getAsString())) {
				return t.get("taskStatus").getAsString();
			}
		}
		return null;
	}

	@Test
	public void theAlarmOpensTheCheckAndItsPassIsReported() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		StubServer.get().store().bought.add("125");
		shadowOf(WQApplication.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		long start = System.currentTimeMillis() / 1000 + 5;
		final String id = mTask = FaceApi.spotCheck("10001", start, start + 900);
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());

		Context app = WQApplication.getApplication();
		final ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// the check's alarm, among the app's others (the day's reminders)
		final Intent[] check = new Intent[1];
		StartTestSupport.waitFor(() -> {
			for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
				Intent i = shadowOf(a.operation).getSavedIntent();
				if (RandomCheckReceiver.class.getName().equals(i.getComponent().getClassName())) {
					assertEquals(start * 1000, a.getTriggerAtMs());
					check[0] = i;
				}
			}
			return check[0] != null;
		});
		Intent fired = check[0];
		while (System.currentTimeMillis() / 1000 < start) {
			Thread.sleep(100);
		}
		new RandomCheckReceiver().onReceive(app, fired);

		Intent alert = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(alert, RandomCheckAlertActivity.class));
		ActivityController<RandomCheckAlertActivity> c = Robolectric.buildActivity(RandomCheckAlertActivity.class, alert).setup();
		StartTestSupport.waitFor(() -> "IN_PROCESS".equals(status(id)));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();
		Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertTrue(StartTestSupport.isOf(camera, FaceCameraActivity.class));
		shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("is_pass", true));
		StartTestSupport.waitFor(() -> "FINISHED".equals(status(id)));
		c.pause().stop().destroy();
	}

	/** A new check's alert arriving while the last check's result is shown stays open. */
	@Test
	public void aNewAlertIsNotClosedWithTheLastResult() throws Exception {
		StartTestSupport.useStubServer();
		Context app = WQApplication.getApplication();
		long now = System.currentTimeMillis() / 1000;
		ActivityController<RandomCheckAlertActivity> c = Robolectric.buildActivity(RandomCheckAlertActivity.class,
				RandomCheckAlertActivity.buildLaunchIntent(app, new RandomCheckTask("t1", now - 900, now - 1))).setup();
		c.newIntent(RandomCheckAlertActivity.buildLaunchIntent(app, new RandomCheckTask("t2", now, now + 900)));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	/** A handoff page closed by a failed check shows no result for a later pass. */
	@Test
	public void aClosedHandoffIgnoresALaterPass() throws Exception {
		StartTestSupport.useStubServer();
		long now = System.currentTimeMillis() / 1000;
		ActivityController<RandomCheckHandoffActivity> c = Robolectric.buildActivity(RandomCheckHandoffActivity.class,
				RandomCheckHandoffActivity.buildLaunchIntent(WQApplication.getApplication(), new RandomCheckTask("t1", now, now + 900), 60000)).setup();
		shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		c.pause().stop().destroy();
		AndroidEventManager.getInstance().runEvent(LoginFinishPlugin.RANDOM_OWN_VERIFY_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}

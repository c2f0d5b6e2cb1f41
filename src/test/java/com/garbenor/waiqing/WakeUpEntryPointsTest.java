package com.garbenor.waiqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.work.WorkManager;

import com.garbenor.compat.StartForegroundServiceWorker;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.locate.AlarmDelayUploadReceiver2;
import com.garbenor.waiqing.locate.AlarmUploadReceiver;
import com.garbenor.waiqing.locate.LocateJobService;
import com.garbenor.waiqing.locate.LocateService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The system's wake-ups of the work-time locating: the network coming back (the
 * manifest's NetworkReceiver), the daily upload alarm, the ten-minute alarm and the scheduled job
 * each start the locate service, while a user is logged in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class WakeUpEntryPointsTest {

	@After
	public void tearDown() {
		AlarmUploadReceiver.wakelockRelease();
	}

	private static Intent nextLocate(Application app) throws Exception {
		return StartTestSupport.nextService(LocateService.class);
	}

	// 24
	@Test
	public void eachWakeUpStartsTheLocateServiceOfTheLoggedInUser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		XApplication.Logout();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(StartForegroundServiceWorker.class.getName()).get().isEmpty());

		XApplication.Login(new JSONObject().put("uid", "lisi"));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("net", nextLocate(app).getStringExtra("from"));
		app.sendBroadcast(new Intent(app, AlarmUploadReceiver.class));
		assertNotNull(nextLocate(app));
		app.sendBroadcast(new Intent(app, AlarmDelayUploadReceiver2.class).setAction(LocateService.ACTION_LOCATE_START));
		assertEquals(LocateService.ACTION_LOCATE_START, nextLocate(app).getAction());
		Robolectric.buildService(LocateJobService.class).create().get().onStartJob(null);
		assertNotNull(nextLocate(app));
	}
}

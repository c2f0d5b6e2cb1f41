package com.garbenor.waiqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.locate.LocateManager;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing.watchdog.DaemonService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Keeping the app alive while it locates: the locate service's start arms the
 * screen-off receiver, which shows the 1-px screen over the lock screen; the daemon restarts
 * the locate service and stops on logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class KeepAliveTest {

	@After
	public void tearDown() {
		KeepAliveManager.getInstance().stop();
	}

	@Test
	public void screenOffShowsTheOnePixelScreenUntilTheScreenIsOn() {
		Application app = RuntimeEnvironment.getApplication();
		LocateManager.getInstance().onLocateStarted(null, 0);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(OnePixelActivity.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock lock = KeepAliveManager.OnePixelReceiver.mWakeLock;
		assertTrue(lock.isHeld());

		ActivityController<OnePixelActivity> c = Robolectric.buildActivity(OnePixelActivity.class, started).setup();
		// the lock taken at screen off is let go once the screen runs
		assertFalse(lock.isHeld());
		assertFalse(c.get().isFinishing());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());

		// the locate service's end takes the receiver away
		KeepAliveManager.getInstance().stop();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void daemonStartsTheLocateServiceAndStopsOnLogout() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		XApplication.Login(new org.json.JSONObject().put("uid", "lisi"));
		DaemonService daemon = Robolectric.buildService(DaemonService.class).create().get();
		// the first start is the watchdog's own (it keeps the daemon running)
		StartTestSupport.nextService(LocateService.class);

		AndroidEventManager.getInstance().runEvent(EventCode.IM_LoginOuted);
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertNotNull(stopped);
		assertEquals(DaemonService.class.getName(), stopped.getComponent().getClassName());
		daemon.onDestroy();
	}
}

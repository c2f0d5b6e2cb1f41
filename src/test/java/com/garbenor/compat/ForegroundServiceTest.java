package com.garbenor.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.garbenor.core.XApplication;

/** Start a foreground service, which routes its start commands to the plugin of the action. */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class ForegroundServiceTest {

	static class ActionPlugin implements ServicePlugin {
		FocegroundService service;
		Intent handled;
		boolean destroyed;

		public void onAttachService(FocegroundService s) {
			service = s;
		}

		public boolean onStartCommand(Intent intent, int flags, int startId) {
			handled = intent;
			return true;
		}

		public void onServiceDestory() {
			destroyed = true;
		}
	}

	@Test
	public void serviceStartsInForegroundAndRoutesItsAction() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, FocegroundService.class).setAction("upload");
		ServiceCompat.startForegroundService(app, intent, true);
		assertSame(intent, shadowOf(app).getNextStartedService());

		FocegroundService service = Robolectric.buildService(FocegroundService.class).create().get();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertNotNull(n);
		ActionPlugin plugin = new ActionPlugin();
		service.registerActionPlugin("upload", plugin);
		assertSame(service, plugin.service);
		assertSame(plugin, service.get(ActionPlugin.class));

		service.onStartCommand(intent, 0, 1);
		assertSame(intent, plugin.handled);
		assertFalse(service.handleAction(new Intent("other"), 0, 2));
		try {
			service.registerActionPlugin("upload", new ActionPlugin());
			throw new AssertionError("a second plugin for one action must be refused");
		} catch (IllegalArgumentException expected) {
		}
		service.onDestroy();
		assertTrue(plugin.destroyed);
		assertEquals(0, service.getPlugins(ServicePlugin.class).size());
	}

	@Test
	public void fromSdk31TheStartGoesThroughWorkManagersWorker() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, FocegroundService.class).setAction("upload");
		ServiceCompat.startForegroundService(app, intent);
		// the worker runs on WorkManager's threads, which hand their results to the main looper
		androidx.work.WorkInfo work = null;
		for (int i = 0; i < 200 && (work == null || !work.getState().isFinished()); i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
			java.util.List<androidx.work.WorkInfo> works = androidx.work.WorkManager.getInstance(app)
					.getWorkInfosByTag(StartForegroundServiceWorker.class.getName()).get();
			work = works.isEmpty() ? null : works.get(0);
		}
		assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, work.getState());
		assertSame(intent, shadowOf(app).getNextStartedService());
	}

	@Test
	public void notificationsShareOneChannelOfThePackage() {
		Notification n = NotificationCompat.buildNotification("到点打卡", null);
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), n.getChannelId());
	}
}

package com.garbenor.waiqing.locate;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.ui.daka.ForegroundCallbacks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the location diagnostics read: the battery level sent with the fixes and the
 * app's foreground/background state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class LocateDiagnosticsTest {

	@Before
	public void freshBatteryWatch() {
		// a watch an earlier test's app left registered would keep the level it read last
		ReflectionHelpers.setField(BatteryManager.getInstance(), "mRegistered", new AtomicBoolean());
	}

	@Test
	public void batteryLevelIsReadFromTheStickyBroadcast() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
		assertEquals(42, BatteryManager.getCurrentBatteryLevel());
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 41));
		assertEquals(41, BatteryManager.getCurrentBatteryLevel());
	}

	@Test
	public void switchingScreensIsNoBackgroundOnlyTheLastStopIs() {
		final StringBuilder seen = new StringBuilder();
		ForegroundCallbacks callbacks = new ForegroundCallbacks();
		callbacks.setAppForegroundStatusListener(new ForegroundCallbacks.AppForegroundStatusListener() {
			@Override
			public void onAppBackground() {
				seen.append("B");
			}

			@Override
			public void onAppForeground() {
				seen.append("F");
			}
		});
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(callbacks);
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
		first.pause().stop();
		assertEquals("F", seen.toString());
		second.pause().stop();
		assertEquals("FB", seen.toString());
	}
}

package com.garbenor.core.tinker;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The hot-fix crash guard: with patch v2 loaded, each crash soon after the start is
 * counted for the patch and handed on to the handler before it; the third one (MAX_CRASH_COUNT)
 * cleans the patch instead of counting on.
 */
@RunWith(RobolectricTestRunner.class)
public class TinkerUncaughtExceptionHandlerTest {

	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(before);
		XApplicationLike.instance = null;
	}

	@Test
	public void fastCrashesAreCountedForThePatchAndHandedOn() {
		Application app = RuntimeEnvironment.getApplication();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		Intent result = new Intent();
		result.putExtra("intent_return_code", 0);
		result.putExtra("intent_patch_old_version", "v2");
		result.putExtra("intent_patch_new_version", "v2");
		new XApplicationLike(app, 7, false, SystemClock.elapsedRealtime(), System.currentTimeMillis(), result)
				.onBaseContextAttached(app);
		for (int i = 0; i < TinkerUncaughtExceptionHandler.MAX_CRASH_COUNT; i++) {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash " + i));
		}
		assertEquals(TinkerUncaughtExceptionHandler.MAX_CRASH_COUNT, handedOn.size());
		assertEquals(TinkerUncaughtExceptionHandler.MAX_CRASH_COUNT - 1,
				app.getSharedPreferences("tinker_share_config", Context.MODE_PRIVATE).getInt("v2", 0));
	}
}

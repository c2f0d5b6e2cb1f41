package com.garbenor.waiqing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.waiqing.StartTestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	private static TextView findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView tv = findText(((ViewGroup) v).getChildAt(i), text);
				if (tv != null) {
					return tv;
				}
			}
		}
		return null;
	}

	@Test
	public void splashShowsTheGuideOnceThenTheLogin() throws Exception {
		Robolectric.buildActivity(StartActivity.class, launcher()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartActivity.RemainTime));
		Intent guide = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(guide, Guide4Activity.class));

		Guide4Activity g = Robolectric.buildActivity(Guide4Activity.class, guide).setup().get();
		findText(g.getWindow().getDecorView(), "进入外勤").performClick();
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), LoginActivity.class));

		// agreed and not logged in: the splash goes straight to the login, the guide was seen
		StartTestSupport.agreePrivacyPolicy();
		Robolectric.buildActivity(StartActivity.class, launcher()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartActivity.RemainTime));
		Intent next = StartTestSupport.nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}

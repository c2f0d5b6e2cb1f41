package com.garbenor.waiqing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Launch and route: the splash stays 2 s, then shows the guide once; after that it goes
 * straight to the login screen while nobody is logged in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class StartActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	private String route() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(StartActivity.class, launcher).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartActivity.RemainTime));
		return StartTestSupport.nextStarted().getComponent().getClassName();
	}

	// the guide shown once
	@Test
	public void splashShowsTheGuideOnceThenTheLogin() throws Exception {
		assertEquals(Guide4Activity.class.getName(), route());
		StartTestSupport.agreePrivacyPolicy();
		assertEquals(LoginActivity.class.getName(), route());
	}

	// backing out of the splash starts no screen after it
	@Test
	public void backingOutOfTheSplashStartsNothing() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, launcher).setup();
		c.get().onBackPressed();
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartActivity.RemainTime));
		Intent started;
		while ((started = shadowOf(WQApplication.getApplication()).getNextStartedActivity()) != null) {
			assertNull(started.getComponent());
		}
	}

	@Test
	public void theGuidesPagesEndInTheLoginScreen() throws Exception {
		StartTestSupport.agreePrivacyPolicy();
		Guide4Activity g = Robolectric.buildActivity(Guide4Activity.class).setup().get();
		ViewGroup ll = (ViewGroup) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
		ViewPager pager = (ViewPager) ll.getChildAt(0);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		ll.getChildAt(1).performClick();
		assertEquals(LoginActivity.class.getName(), StartTestSupport.nextStarted().getComponent().getClassName());
	}
}

package com.garbenor.waiqing.ui.clientvisit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunctionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The visit plan function (fun 113) opens its H5 plan page "/visit-plan".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class PlanVisitByWebActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void planFunctionOpensTheH5PlanPage() {
		PlanVisitFunctionConfiguration fc = new PlanVisitFunctionConfiguration("113");
		assertEquals(PlanVisitByWebActivity.class, fc.getStartActivityClass());
		Intent it = new Intent().putExtra("fun_id", "113");
		org.robolectric.android.controller.ActivityController<PlanVisitByWebActivity> c =
				Robolectric.buildActivity(PlanVisitByWebActivity.class, it).setup();
		PlanVisitByWebActivity a = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("/visit-plan", a.getIntent().getStringExtra("url"));
		assertTrue(!a.isFinishing());
		c.pause().stop().destroy();
	}
}

package com.garbenor.waiqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing_core.R;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * Usage analytics: UmengManager starts once the privacy policy is agreed and hands the
 * screens' pages and the error events on to the analytics service (its stand-in keeps them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class UmengManagerTest {

	@After
	public void tearDown() {
		StubServer.get().store().bought.clear();
		StartTestSupport.tearDown();
		// a fresh store (with its shifts) for the next test
		StubServer.stop();
	}

	/** How many reports the service holds that start so (an earlier test's may be among them). */
	private static int reported(String prefix) {
		int n = 0;
		for (String r : MobclickAgent.getReports()) {
			if (r.startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void pagesAndErrorsReachTheServiceAfterThePolicyIsAgreed() throws Exception {
		StartTestSupport.useStubServer();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		Dialog privacy = ShadowDialog.getLatestDialog();
		privacy.findViewById(R.id.dialog_privacy_policy_tv_sure).performClick();
		int pages = reported("page_end " + LoginActivity.class.getName());
		login.pause();
		assertEquals(pages + 1, reported("page_end " + LoginActivity.class.getName()));

		// a user of the attendance function without a shift: setting the punch reminders fails
		StubServer.get().store().bought.add("1");
		StubServer.get().store().collection("attendance_classes").clear();
		int errors = reported("event set_daka_alarm");
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		assertEquals(errors + 1, reported("event set_daka_alarm"));
		login.destroy();
	}
}

package com.garbenor.waiqing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.garbenor.core.update.UpdateActivity;
import com.garbenor.core.update.UpdateInfo;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.web.WebViewActivity;
import com.garbenor.waiqing_core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.SettingsApi;
import stubs.server.StubServer;

/**
 * About: the screen shows the app's version and opens the privacy policy page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingAboutActivityTest {

	@Test
	public void showsTheVersionAndOpensThePrivacyPolicy() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		SettingAboutActivity a = Robolectric.buildActivity(SettingAboutActivity.class).setup().get();
		String info = ((TextView) a.findViewById(R.id.tvAboutInfo)).getText().toString();
		assertTrue(info, info.startsWith(a.getString(R.string.setting_about_info)) && info.length() > a.getString(R.string.setting_about_info).length());
		a.findViewById(R.id.tvPrivacyPolicy).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		// the company's privacy page, which the login names
		try (java.io.InputStream in = new java.net.URL(next.getStringExtra("url")).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("隐私政策"));
		}
		StartTestSupport.tearDown();
	}

	/** About's check for update (UpdateManager) asks the app's update address and offers its newest release newer than the app. */
	@Test
	@Config(application = WQApplication.class)
	public void checkForUpdateOffersTheServersRelease() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		// a release older than this app (1.0) is not offered (and none of an earlier test)
		StubServer.get().store().collection("app_releases").clear();
		SettingsApi.release("0.9.1", "旧版本", false, "apk".getBytes("UTF-8"));
		SettingAboutActivity a = Robolectric.buildActivity(SettingAboutActivity.class).setup().get();
		a.findViewById(R.id.tvUpdate).performClick();
		StartTestSupport.waitFor(() -> a.getString(R.string.update_not_need).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		SettingsApi.release("9.9.8", "新版本", false, "apk".getBytes("UTF-8"));
		SettingsApi.release("1.10", "新版本", false, "apk".getBytes("UTF-8"));
		a.findViewById(R.id.tvUpdate).performClick();
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, UpdateActivity.class));
		assertEquals("9.9.8", ((UpdateInfo) next.getSerializableExtra("data")).ver);
		StubServer.get().store().collection("app_releases").clear();
		StartTestSupport.tearDown();
	}
}

package com.garbenor.waiqing.setupassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.StartActivity;
import com.google.gson.JsonObject;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ImApi;
import stubs.server.SettingsApi;

/**
 * The phone setup assistant: after the login, the app fetches the company's policy
 * (/api/phoneHelper/getCompanySetting) and reports the status of this phone's setup items
 * (/api/phoneHelper/itemStatus/batchReport).
 */
@RunWith(RobolectricTestRunner.class)
public class SetupHelperTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void loginFetchesThePolicyAndReportsTheItems() throws Exception {
		// a session an earlier test left open (its fetch within the 30 s debounce, perhaps still
		// retrying that test's server) ends first
		SetupHelperConfigManager.getInstance().onUserRelease("");
		AndroidEventManager.getInstance().cancelRunningEvent(WQEventCode.Http_FetchSetupHelperConfig);
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		StartTestSupport.waitFor(() -> SetupHelperConfigManager.getInstance().getRepeatRemindMinutes() == 60
				&& SettingsApi.report("10001") != null);
		JsonObject report = SettingsApi.report("10001");
		assertEquals("android", report.get("osType").getAsString());
		assertEquals("done", report.get("overallStatus").getAsString());
		assertTrue(report.get("items").isJsonArray());
	}

	/** The back office's reminder (IM setup_helper_remind) comes while the app is in the background as a notification that opens the app. */
	@Test
	public void theRemindWhileInTheBackgroundIsANotificationThatOpensTheApp() throws Exception {
		XApplication.SetHttpBaseUrl(StartTestSupport.useStubServer());
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		StartTestSupport.waitFor(() -> ImApi.isOnline("10001"));
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		ImApi.notice("10001", SetupHelperReminderManager.MESSAGE_TYPE_SETUP_HELPER_REMIND, "", new JSONObject()
				.put("message_type", "SETUP_HELPER_REMIND").put("from_setup_assistant_notification", true)
				.put("title", "手机设置提醒").put("content", "请完成手机设置").toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StartTestSupport.waitFor(() -> shadowOf(nm).getNotification(81082) != null);
		Notification n = shadowOf(nm).getNotification(81082);
		assertEquals("手机设置提醒", shadowOf(n).getContentTitle().toString());
		assertTrue(StartTestSupport.isOf(shadowOf(n.contentIntent).getSavedIntent(), StartActivity.class));
	}
}

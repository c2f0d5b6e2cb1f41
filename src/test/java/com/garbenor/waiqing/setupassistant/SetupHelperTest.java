package com.garbenor.waiqing.setupassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQEventCode;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.SettingsApi;

/**
 * The phone setup assistant (job 18.4): after the login, the app fetches the company's policy
 * (/api/phoneHelper/getCompanySetting) and reports the status of this phone's setup items
 * (/api/phoneHelper/itemStatus/batchReport).
 */
@RunWith(RobolectricTestRunner.class)
public class SetupHelperTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	// 18.4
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
}

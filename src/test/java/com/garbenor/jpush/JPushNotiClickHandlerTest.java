/*
 * Checks that tapping a push notice sends an acknowledgement for its log id. The test logs in at
 * the server over HTTP, starts the user module, and passes two intents to pushAckWithData. The
 * first intent's data carries extras without a jpush_log_id, and the second carries JMessageExtra
 * with log id L77. Exactly one new push_acks record, holding L77, is expected.
 */
package com.garbenor.jpush;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ImApi;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class JPushNotiClickHandlerTest {

	@After
	public void tearDown() {
		IMKernel.getInstance().releaseUserModule();
	}

	/** The stub back end knows the user from a login of his. */
	static void serverLogin(String base) throws Exception {
		// Posts a form to /index/login so the server has a session for the user before any
		// acknowledgement arrives.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/index/login").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			// md5("lisi888")
			os.write("account=lisi&pwd=829004df08ca8226872a36f5dc219b90".getBytes("UTF-8"));
		}
		// Reading the response makes HttpURLConnection complete the request; without it the POST
		// might never be sent.
		c.getInputStream().close();
	}

	// 24 (JPush click acknowledgement)
	@Test
	public void aTappedNoticeWithALogIdIsAcknowledged() throws Exception {
		String base = StubServer.start(0);
		XApplication.SetHttpBaseUrl(base);
		serverLogin(base);
		IMKernel.getInstance().initialUserModule("10002", false);
		// This baseline lets the asserts count only the acknowledgements this test causes,
		// whatever the server already holds.
		int before = ImApi.records("push_acks").size();

		// The data URI carries JSON whose n_extras has no jpush_log_id, so this intent should
		// produce no acknowledgement.
		Intent noLogId = new Intent().setData(Uri.parse("{\"n_extras\":\"{}\"}"));
		JPushNotiClickHandler.pushAckWithData(noLogId);
		// n_extras is itself a JSON string inside the outer JSON, hence the doubled escaping
		// around jpush_log_id.
		Intent tapped = new Intent().putExtra("JMessageExtra", "{\"n_extras\":\"{\\\"jpush_log_id\\\":\\\"L77\\\"}\"}");
		JPushNotiClickHandler.pushAckWithData(tapped);

		// Waits up to 50 × 100 ms = 5 s for the first new acknowledgement.
		for (int i = 0; i < 50 && ImApi.records("push_acks").size() == before; i++) {
			Thread.sleep(100);
		}
		// The extra 200 ms gives any second acknowledgement time to arrive, so the count check can
		// see it.
		Thread.sleep(200);
		assertEquals(before + 1, ImApi.records("push_acks").size());
		assertEquals("L77", ImApi.records("push_acks").get(before).getAsJsonObject().get("jpush_log_id").getAsString());
	}
}

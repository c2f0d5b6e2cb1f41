/*
 * Opens the production-date form, sets only the client, submits, and waits for the success toast.
 * It then reads the stub server's report_date collection directly and checks that the last stored
 * record carries client 501.
 */
package com.garbenor.waiqing.ui.report.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** A production-date report (job 8.6) submitted for a client (/reportups/dateadd) and kept by the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class DateFillActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	// 8.6
	@Test
	public void submitsADateReport() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), DateFillActivity.class).putExtra("fun_id", "17");
		DateFillActivity f = Robolectric.buildActivity(DateFillActivity.class, intent).setup().get();
		f.setDataContextUpdateUI("cli_id", new DataContext("501", "华联超市（朝阳店）"));
		// Only the client is set here, and the submit must still be accepted.
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		// The test reads the server's store rather than a detail call, and takes the collection's
		// last element as the record just submitted.
		List<JsonObject> dates = StubServer.get().store().collection("report_date");
		assertEquals("501", dates.get(dates.size() - 1).get("cli_id").getAsString());
	}
}

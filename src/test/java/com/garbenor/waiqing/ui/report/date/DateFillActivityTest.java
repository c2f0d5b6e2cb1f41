package com.garbenor.waiqing.ui.report.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.report.goods.Goods;

import java.util.ArrayList;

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

/** A production-date report submitted for a client (/reportups/dateadd) and kept by the server. */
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

	@Test
	public void submitsADateReport() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), DateFillActivity.class).putExtra("fun_id", "17");
		DateFillActivity f = Robolectric.buildActivity(DateFillActivity.class, intent).setup().get();
		f.setDataContextUpdateUI("cli_id", new DataContext("501", "华联超市（朝阳店）"));
		// a goods row with its production date
		((InfoItemGroupFieldsItem) f.getFieldsItem("data")).requestAdd();
		Intent pick = shadowOf(f).getNextStartedActivity();
		ArrayList<Goods> chosen = new ArrayList<Goods>();
		chosen.add(new Goods("801", "矿泉水"));
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", new DataContext("801", "", chosen)));
		f.setDataContextUpdateUI("801-deadline", new DataContext("1700049600", "2023-11-15"));
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		List<JsonObject> dates = StubServer.get().store().collection("report_date");
		JsonObject date = dates.get(dates.size() - 1);
		assertEquals("501", date.get("cli_id").getAsString());
		JsonObject row = date.getAsJsonArray("data").get(0).getAsJsonObject();
		assertEquals("1", row.get("mer_number").getAsString());
		assertEquals("1700049600", row.get("deadline").getAsString());
		// its detail shows the row's amount and date
		DateDetailActivity d = Robolectric.buildActivity(DateDetailActivity.class, new Intent(intent)
				.putExtra("id", date.get("id").getAsString())).setup().get();
		StartTestSupport.waitFor(() -> d.getDataContext("801-goods") != null);
		assertEquals("2023-11-15", d.getDataContext("801-goods").getValue("date_time"));
	}
}

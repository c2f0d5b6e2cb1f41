package com.garbenor.waiqing.ui.approval.abnormal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * The attendance-abnormal request (jobs.md 4.4): 李四's punch out of place is loaded into the
 * form, corrected (time and place) and sent to 张经理, who opens the request and passes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class AbnormalRequestTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void aPunchOutOfPlaceIsCorrectedAndPassed() throws Exception {
		long t = 1765760400L;
		JsonObject punch = new JsonObject();
		punch.addProperty("id", "9901");
		punch.addProperty("uid", "10002");
		punch.addProperty("type", 1);
		punch.addProperty("click_time", t);
		punch.addProperty("is_rang_normal", 0);
		punch.addProperty("location", "北京市海淀区");
		StubServer.get().store().collection("attendance_punches").add(punch);

		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		AbnormalFillActivity fill = Robolectric.buildActivity(AbnormalFillActivity.class, new Intent()
				.putExtra("fun_id", "108").putExtra("presence_id", "9901").putExtra("abnormal_time", t)).setup().get();
		StartTestSupport.waitFor(() -> fill.findInfoItem("presence_location") != null
				&& "北京市海淀区".equals(fill.findInfoItem("presence_location").mInfo));
		assertEquals("地点异常", fill.findInfoItem("presence_status_text").mInfo);
		fill.setDataContext("correct_time", new DataContext(String.valueOf(t - 600)));
		fill.setDataContext("correct_location", new DataContext("北京市朝阳区建国路88号", "北京市朝阳区建国路88号"));
		fill.setDataContext("approval_id", new DataContext("10001", "张经理"));
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());

		String id = null;
		for (JsonObject o : StubServer.get().store().collection("approvals")) {
			if (o.has("presence_id") && "9901".equals(o.get("presence_id").getAsString())) {
				id = o.get("id").getAsString();
				assertEquals("北京市朝阳区建国路88号", o.get("correct_location").getAsString());
			}
		}

		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		AbnormalDetailActivity d = Robolectric.buildActivity(AbnormalDetailActivity.class,
				new Intent().putExtra("fun_id", "108").putExtra("id", id)).setup().get();
		TabButtonAdapter tabs = d.getTabButtonAdapter();
		StartTestSupport.waitFor(() -> tabs.findTabButtonInfo("pass") != null && tabs.findTabButtonInfo("pass").isVisible());
		InfoItemAdapter.InfoItem place = d.findInfoItem("correct_location");
		assertEquals("北京市朝阳区建国路88号", place.mInfo);
		tabs.performTabButtonClick(tabs.findTabButtonInfo("pass"), 0, null);
		StartTestSupport.waitFor(() -> "1".equals(((Abnormal) d.getItem()).status));
	}
}

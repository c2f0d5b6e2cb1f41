package com.garbenor.waiqing.ui.approval.abnormal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.ChatActivity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.ImApi;
import stubs.server.StubServer;

/**
 * The attendance-abnormal request: 李四's punch out of place is loaded into the
 * form, corrected (time and place) and sent to 张经理, who opens the request and passes it; its
 * card in a chat shows it and opens it.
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
		// the IM host of the next test is its own server
		XApplication.SetHttpBaseUrl(null);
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

	@Test
	public void anAbnormalRequestsCardInAChatOpensTheRequest() throws Exception {
		// the IM host is the app's server (a base URL left by an earlier test would be taken first)
		XApplication.SetHttpBaseUrl(StartTestSupport.useStubServer());
		// 李四 sends the request of his punch out of place to 张经理: the server sends 张经理 its card
		JsonObject punch = new JsonObject();
		punch.addProperty("id", "9911");
		punch.addProperty("uid", "10002");
		punch.addProperty("type", 1);
		punch.addProperty("click_time", 1765760400L);
		punch.addProperty("is_rang_normal", 0);
		StubServer.get().store().collection("attendance_punches").add(punch);
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		// (under its own event code: the first test's fill screen still hears the edit's)
		com.garbenor.core.AndroidEventManager.getInstance().registerEventRunner("send", new com.garbenor.core.http.impl.SimpleRunner("/approve/abnormal/edit"));
		java.util.HashMap<String, String> values = new java.util.HashMap<String, String>();
		values.put("presence_id", "9911");
		values.put("explain", "在客户处打卡");
		values.put("approval_id", "10001");
		String id = com.garbenor.core.AndroidEventManager.getInstance().runEvent("send", values)
				.findReturnParam(org.json.JSONObject.class).getString("id");
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		StartTestSupport.waitFor(() -> !RecentChatManager.getInstance().getMessages("10002").isEmpty());

		ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("id", "10002").putExtra("name", "李四")).setup();
		ChatActivity chat = c.get();
		ListView lv = (ListView) chat.findViewById(com.garbenor.waiqing_core.R.id.lv);
		StartTestSupport.waitFor(() -> lv.getAdapter().getCount() > 0);
		View card = lv.getAdapter().getView(0, null, lv);
		assertEquals("地点异常", ((TextView) card.findViewById(com.garbenor.waiqing_core.R.id.tvType)).getText().toString());
		assertEquals("在客户处打卡", ((TextView) card.findViewById(com.garbenor.waiqing_core.R.id.tvContent)).getText().toString());
		// the punch's day, once its detail came
		String day = new java.text.SimpleDateFormat("MM月dd日").format(new java.util.Date(1765760400000L));
		StartTestSupport.waitFor(() -> ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(com.garbenor.waiqing_core.R.id.tvApplyInfo))
				.getText().toString().contains(day));
		lv.performItemClick(card, 0, 0);
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(AbnormalDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getStringExtra("id"));
		c.pause().stop().destroy();
	}
}

package com.garbenor.waiqing.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garbenor.im.MessageNotifyManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing_core.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.ImApi;

/**
 * A chat's settings (the screen of a group chat: its kind is 2): do not disturb is kept
 * here and sent as the server's group type (3); the complaint names the chat as not a person's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ChatInfoTest {

	/** The settings of a group chat. */
	public static class GroupChatInfoActivity extends ChatInfoActivity {
		@Override
		protected int getFromType() {
			return 2;
		}
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void doNotDisturbIsSentAsTheGroupsAndTheComplaintNamesTheGroup() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		Intent open = new Intent(WQApplication.getApplication(), GroupChatInfoActivity.class).putExtra("id", "g7").putExtra("name", "销售群");
		ActivityController<GroupChatInfoActivity> c = Robolectric.buildActivity(GroupChatInfoActivity.class, open).setup();
		GroupChatInfoActivity a = c.get();
		assertTrue(MessageNotifyManager.getInstance().isNotify("g7"));
		a.onInfoItemClicked(a.buildNewMsgNotifyInfoItem(), null);
		assertFalse(MessageNotifyManager.getInstance().isNotify("g7"));
		StartTestSupport.waitFor(() -> muted("g7") != null);
		assertEquals("3", muted("g7").get("type").getAsString());
		assertEquals("1", muted("g7").get("operation_type").getAsString());

		a.onInfoItemClicked(InfoItem.build(R.string.chatinfo_complaint), null);
		Intent complaint = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(complaint, ChatComplaintReasonActivity.class));
		assertEquals("2", complaint.getStringExtra("report_type"));
		c.pause().stop().destroy();
	}

	private static JsonObject muted(String id) {
		for (JsonElement e : ImApi.records("avoid_disturb")) {
			if (id.equals(e.getAsJsonObject().get("data_id").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}
}

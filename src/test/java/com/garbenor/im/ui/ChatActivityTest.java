/*
 * Drives a chat from both ends. User 10002 logs into the IM kernel against the server from
 * StubServer, and the server queues an incoming chat message from 10001. The test waits until
 * RecentChatManager holds that message as one unread message, then opens ChatActivity for 10001
 * and checks that the list shows it and the unread count falls to zero. It then types a reply and
 * taps send. The reply must appear in the list as the user's own message, and it must reach the
 * server as a chat record addressed to 10001.
 */
package com.garbenor.im.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.IMKernelTest;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.waiqing_core.R;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ImApi;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class ChatActivityTest {

	@After
	public void tearDown() {
		// The kernel is a singleton, so the user module logged in here is released after each test
		// and does not carry over into the next one.
		IMKernel.getInstance().releaseUserModule();
	}

	@Test
	public void aChatShowsWhatComesAndSendsWhatIsTyped() throws Exception {
		// The base URL is set before any login so the kernel's HTTP calls go to this server.
		XApplication.SetHttpBaseUrl(StubServer.start(0));
		// Creates the RecentChatManager singleton before the user module starts and before any
		// message arrives; the waits and asserts below read from this same instance.
		RecentChatManager.getInstance();
		IMKernel.getInstance().initialUserModule("10002", false);
		IMKernel.login("10002", "lisi888");
		// The queued message is addressed to 10002, so the test waits until the server reports
		// that user online.
		IMKernelTest.await(() -> ImApi.isOnline("10002"));
		ImApi.queue("10002", "<message from=\"10001@im\" nick=\"张经理\" type=\"chat\"><body>明天开会</body></message>");
		// Delivery is asynchronous, so the test polls until the conversation with 10001 holds a
		// message.
		IMKernelTest.await(() -> !RecentChatManager.getInstance().getMessages("10001").isEmpty());
		// The message has not been viewed yet, so exactly one unread message is expected.
		assertEquals(1, RecentChatManager.getInstance().getRecentChat("10001").getUnreadMessageCount());

		// The id and name extras choose the conversation the screen opens.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("id", "10001").putExtra("name", "张经理")).setup().get();
		ListView lv = (ListView) chat.findViewById(R.id.lv);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("明天开会", ((XMessage) lv.getAdapter().getItem(0)).getContent());
		// Showing the conversation marks its message read.
		assertEquals(0, RecentChatManager.getInstance().getRecentChat("10001").getUnreadMessageCount());

		((EditText) chat.findViewById(R.id.etInput)).setText("好的");
		chat.findViewById(R.id.btnSend).performClick();
		// Runs the work posted to the main thread by the send, so the adapter count includes the
		// new message.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, lv.getAdapter().getCount());
		XMessage sent = (XMessage) lv.getAdapter().getItem(1);
		assertEquals("好的", sent.getContent());
		assertEquals(true, sent.isFromSelf());
		// Polls until the chat_records list grows past two entries; the asserts then read only the
		// newest record.
		IMKernelTest.await(() -> ImApi.records("chat_records").size() > 2);
		JsonArray records = ImApi.records("chat_records");
		assertEquals("好的", records.get(records.size() - 1).getAsJsonObject().get("content").getAsString());
		assertEquals("10001", records.get(records.size() - 1).getAsJsonObject().get("to").getAsString());
	}
}

package com.garbenor.waiqing.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.IMGlobalSetting;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class SyncRecentChatManagerTest {

	@After
	public void tearDown() {
		IMKernel.getInstance().releaseUserModule();
	}

	/**
	 * Sync history: the chat's messages become the server's history of it, oldest first, all
	 * read, the local user's own on its side.
	 */
	@Test
	public void aChatTakesTheServersHistory() throws Exception {
		String base = StubServer.start(0);
		XApplication.SetHttpBaseUrl(base);
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/index/login").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			// md5("lisi888")
			os.write("account=lisi&pwd=829004df08ca8226872a36f5dc219b90".getBytes("UTF-8"));
		}
		c.getInputStream().close();
		RecentChatManager.getInstance();
		IMKernel.getInstance().initialUserModule("10002", false);
		XMessage local = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), XMessage.TYPE_TEXT);
		local.setUserId("10001");
		local.setContent("只在本机");
		AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat, local);

		// loaded as WQApplication loads its registers
		Class.forName(SyncRecentChatManager.class.getName());
		assertTrue(AndroidEventManager.getInstance().runEvent(EventCode.HTTP_GetChatRecord, "10001").isSuccess());
		List<XMessage> messages = RecentChatManager.getInstance().getMessages("10001");
		assertEquals(2, messages.size());
		assertEquals("今天拜访情况怎么样？", messages.get(0).getContent());
		assertFalse(messages.get(0).isFromSelf());
		assertEquals("已拜访三家客户", messages.get(1).getContent());
		assertTrue(messages.get(1).isFromSelf());
		assertTrue(messages.get(0).isReaded() && messages.get(1).isReaded());
		assertEquals(0, RecentChatManager.getInstance().getRecentChat("10001").getUnreadMessageCount());
	}
}

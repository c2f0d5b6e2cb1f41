package com.garbenor.waiqing.ui.clientmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.ImApi;
import stubs.server.StubServer;

/**
 * A new client waiting for verification comes to the approver (the server sends it) as a client card in the chat
 * (the client function's verify body type); the card opens the client, which the approver passes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ClientVerifyChatTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void theApproverPassesAClientFromItsCard() throws Exception {
		XApplication.SetHttpBaseUrl(StartTestSupport.useStubServer());
		StartTestSupport.agreePrivacyPolicy();
		// a client added while the company verifies new clients: the server sends its card to the administrator
		((JsonObject) org.robolectric.util.ReflectionHelpers.getField(StubServer.get().store(), "seed")).getAsJsonObject("company")
				.addProperty("client_verify", 1);
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		assertTrue(StartTestSupport.post("/client/clientele/add", "name", "物美便利店（西城店）").isSuccess());
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		StartTestSupport.tearDown();
		IMKernel.getInstance().initialUserModule(XApplication.GetLocalUser(), false);
		IMKernel.login(XApplication.GetLocalUser(), "123456");
		StartTestSupport.waitFor(() -> ImApi.isOnline("10001"));
		StartTestSupport.waitFor(() -> !RecentChatManager.getInstance().getMessages("10002").isEmpty());

		ActivityController<ChatActivity> cc = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("id", "10002").putExtra("name", "李四")).setup();
		ActivityController<ClientManageDetailActivity> dc = null;
		try {
			ListView lv = (ListView) cc.get().findViewById(com.garbenor.waiqing_core.R.id.lv);
			View card = lv.getAdapter().getView(0, null, lv);
			assertEquals("物美便利店（西城店）", ((TextView) card.findViewById(com.garbenor.waiqing_core.R.id.tvTitle)).getText().toString());
			lv.performItemClick(card, 0, 0);
			Intent open = StartTestSupport.nextStarted();
			assertTrue(StartTestSupport.isOf(open, ClientManageDetailActivity.class));

			dc = Robolectric.buildActivity(ClientManageDetailActivity.class, open).setup();
			ClientManageDetailActivity d = dc.get();
			StartTestSupport.waitFor(() -> d.getItem() != null);
			TabButtonAdapter.TabButtonInfo pass = d.getTabButtonAdapter().findTabButtonInfo(d.getString(com.garbenor.waiqing_core.R.string.approval_pass));
			StartTestSupport.waitFor(pass::isVisible);
			d.getTabButtonAdapter().performTabButtonClick(pass, 0, null);
			StartTestSupport.waitFor(() -> ((ClientManage) d.getItem()).verify_status == 2);
		} finally {
			if (dc != null) {
				dc.pause().stop().destroy();
			}
			cc.pause().stop().destroy();
		}
	}
}

package com.garbenor.web.message.h5;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.im.IMKernel;
import com.garbenor.im.IMKernelTest;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.web.R;
import com.garbenor.web.XWebViewActivity;
import com.garbenor.web.message.XMessageType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ImApi;
import stubs.server.StubServer;

/** An H5 card that comes in a chat shows its title and text, and a tap opens its page. */
@RunWith(RobolectricTestRunner.class)
public class H5MessageTest {

	@After
	public void tearDown() {
		IMKernel.getInstance().releaseUserModule();
	}

	@Test
	public void anH5CardShowsAndOpensItsPage() throws Exception {
		String base = StubServer.start(0);
		com.garbenor.core.XApplication.SetHttpBaseUrl(base);
		RecentChatManager.getInstance();
		IMKernel.getInstance().initialUserModule("10002", false);
		IMKernel.login("10002", "lisi888");
		IMKernelTest.await(() -> ImApi.isOnline("10002"));
		String json = "{&quot;detail_url&quot;:&quot;" + base + "/files/bridge.html&quot;,&quot;group_name&quot;:&quot;审批&quot;,"
				+ "&quot;title&quot;:&quot;请假单&quot;,&quot;content&quot;:&quot;待你审批&quot;}";
		ImApi.queue("10002", "<message from=\"10001@im\" nick=\"张经理\" type=\"chat\"><body type=\"notice2\" json=\"" + json + "\">h5</body></message>");
		IMKernelTest.await(() -> !RecentChatManager.getInstance().getMessages("10001").isEmpty());

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("id", "10001").putExtra("name", "张经理")).setup().get();
		ListView lv = (ListView) chat.findViewById(com.garbenor.waiqing_core.R.id.lv);
		XMessage m = (XMessage) lv.getAdapter().getItem(0);
		assertEquals(XMessageType.TYPE_H5, m.getType());
		View card = lv.getAdapter().getView(0, null, lv);
		assertEquals("审批-请假单", ((TextView) card.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("待你审批", ((TextView) card.findViewById(R.id.tvContent)).getText().toString());

		lv.performItemClick(card, 0, 0);
		Intent page = shadowOf(chat).getNextStartedActivity();
		assertEquals(XWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(base + "/files/bridge.html", page.getStringExtra(XWebViewActivity.Extra_Url));
	}
}

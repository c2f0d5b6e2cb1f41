package com.garbenor.waiqing.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.IMNotice;
import com.garbenor.im.extention.push.IMNoticePushPlugin;
import com.garbenor.waiqing.activity.main.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class, qualifiers = "zh-rCN")
public class PushMessageReceiverTest {

	private final List<IMNotice> mNotices = new CopyOnWriteArrayList<IMNotice>();
	private final IMNoticePushPlugin mPlugin = new IMNoticePushPlugin() {
		@Override
		public void onHandlePushIMNotice(IMNotice notice) {
			mNotices.add(notice);
		}
	};

	@After
	public void tearDown() {
		XApplication.removeManager(mPlugin);
		IMKernel.getInstance().releaseUserModule();
	}

	private static void push(Context context, String xml) {
		new PushMessageReceiver().onReceive(context, new Intent(PushMessageReceiver.ACTION_MESSAGE)
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE, xml));
	}

	/**
	 * 24 (Baidu push): a pushed server notice goes to the push notice plugins and shows nothing; a
	 * pushed chat message shows a notification naming its sender, which opens the home screen.
	 */
	@Test
	public void noticesGoToThePluginsAndChatsAreNotified() throws Exception {
		XApplication.SetHttpBaseUrl(StubServer.start(0));
		IMKernel.login("10002", "lisi888");
		XApplication.addManager(mPlugin);
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		push(context, "<message from=\"admin@im\" nick=\"系统通知\"><event kind=\"notice\" type=\"locate\" subtype=\"now\">12</event></message>");
		for (int i = 0; i < 50 && mNotices.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, mNotices.size());
		assertEquals("admin", mNotices.get(0).mFromId);
		assertTrue(mNotices.get(0).isType("locate"));
		assertEquals("now", mNotices.get(0).mSubType);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		push(context, "<message from=\"10001@im\" nick=\"张经理\" type=\"chat\"><body>你好</body></message>");
		Notification n = shadowOf(nm).getNotification(PushMessageReceiver.NOTIFICATION_ID);
		assertEquals("张经理发来一条消息", shadowOf(n).getContentText().toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}

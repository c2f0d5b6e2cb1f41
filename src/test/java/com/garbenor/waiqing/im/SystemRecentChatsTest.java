package com.garbenor.waiqing.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garbenor.core.XApplication;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.StatusBarManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.dynamic.NoticeDynamicActivity;
import com.garbenor.waiqing.dynamic.NoticeDynamicManager;
import com.garbenor.waiqing.ui.locus.FenceWarningActivity;
import com.garbenor.waiqing.ui.locus.MissRemindActivity;
import com.garbenor.waiqing.ui.locus.MissRemindManager;
import com.garbenor.waiqing.ui.locus.StopExceptionActivity;
import com.garbenor.waiqing.ui.locus.StopExceptionManager;
import com.garbenor.waiqing.ui.lowfreqvisit.LowFreqVisitListActivity;
import com.garbenor.waiqing.ui.lowfreqvisit.LowFreqVisitManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.ImApi;

/**
 * The recent chats of the system's notices: each notice the IM host carries comes to its
 * chat, and the chat's notification brings the home screen back, which opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class SystemRecentChatsTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void eachNoticeComesToItsChatWhoseNotificationOpensItsScreen() throws Exception {
		XApplication.SetHttpBaseUrl(StartTestSupport.useStubServer());
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		StartTestSupport.waitFor(() -> ImApi.isOnline("10001"));
		String remind = new JSONObject().put("uid", "10003").put("name", "王五").put("dept_name", "销售部")
				.put("content", "已关闭定位").put("time", System.currentTimeMillis() / 1000 - 60)
				.put("monitor_date", "2026-12-20").put("cycle_index", 1).toString();
		ImApi.notice("10001", "stay_supervision", "0", remind);
		ImApi.notice("10001", "track_lost_notice", "0", remind);
		ImApi.notice("10001", "fence_warning", "0", remind);
		ImApi.notice("10001", "low_freq_visit_notice", "0", remind);
		ImApi.notice("10001", NoticeDynamicManager.Notice_Dynamic, "", "公司年终总结大会通知");

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		Object[][] chats = { { StopExceptionManager.RecentChatId, StopExceptionActivity.class },
				{ MissRemindManager.MissRemindId, MissRemindActivity.class }, { "fenceWarning", FenceWarningActivity.class },
				{ LowFreqVisitManager.RecentChatId, LowFreqVisitListActivity.class },
				{ NoticeDynamicManager.Id, NoticeDynamicActivity.class } };
		for (Object[] c : chats) {
			final String id = (String) c[0];
			// (an earlier notice of the same colleague may have been read: the message counts)
			StartTestSupport.waitFor(() -> !RecentChatManager.getInstance().getMessages(id).isEmpty());
			Intent tap = shadowOf(StatusBarManager.getInstance().getPendingIntent(id, "", 0)).getSavedIntent();
			main.newIntent(tap);
			assertTrue(id, StartTestSupport.isOf(StartTestSupport.nextStarted(), (Class) c[1]));
		}
		main.pause().stop().destroy();
	}

	@Test
	public void aColleaguesNotificationOpensHisChat() throws Exception {
		XApplication.SetHttpBaseUrl(StartTestSupport.useStubServer());
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		StartTestSupport.waitFor(() -> ImApi.isOnline("10002"));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		ImApi.queue("10002", "<message from=\"10003@im\" nick=\"王五\" type=\"chat\"><body>到店了</body></message>");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		StartTestSupport.waitFor(() -> shadowOf(nm).size() > 0);
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		// the tap starts the home screen, which (single task, running) takes it as a new intent
		Intent tap = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(tap, MainActivity.class));
		main.newIntent(tap);
		Intent chat = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(chat, ChatActivity.class));
		StartTestSupport.open(Robolectric.buildActivity(ChatActivity.class, chat));
		assertEquals("王五", chat.getStringExtra("name"));
		assertEquals(0, RecentChatManager.getInstance().getRecentChat("10003").getUnreadMessageCount());
		main.pause().stop().destroy();
	}
}

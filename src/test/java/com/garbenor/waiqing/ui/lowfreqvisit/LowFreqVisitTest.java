package com.garbenor.waiqing.ui.lowfreqvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.db.XDB;
import com.garbenor.im.IMNotice;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing_core.R;

import java.util.List;

import org.jivesoftware.smack.packet.MessageEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A low-frequency visit notice from IM becomes a reminder in its recent chat and in
 * the reminder list; tapping it opens the member's plan page on the suggested day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class LowFreqVisitTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	private static IMNotice notice(String type, String content) {
		MessageEvent me = new MessageEvent();
		me.mAttris.setAttributeValue("kind", "notice");
		me.mAttris.setAttributeValue("type", type);
		me.mAttris.setAttributeValue("subtype", "0");
		me.setContent(content);
		return new IMNotice("system", "系统", me);
	}

	@Test
	public void noticeBecomesAReminderThatOpensThePlanDay() throws Exception {
		String json = "{\"uid\":\"10002\",\"name\":\"李四\",\"dept_name\":\"销售一部\",\"monitor_date\":\"2026-12-20\","
				+ "\"cycle_index\":1,\"time\":" + (System.currentTimeMillis() / 1000) + ",\"content\":\"李四已7天未拜访客户\"}";
		LowFreqVisitManager.getInstance().onHandleIMNotice(notice("low_freq_visit_notice", json));
		// a repeat of the same reminder (same member, day and cycle) is kept once and counted once
		LowFreqVisitManager.getInstance().onHandleIMNotice(notice("low_freq_visit_notice", json));

		List<LowFreqVisitManager.LowFreqVisitRemind> stored = XDB.getInstance().readAll(LowFreqVisitManager.LowFreqVisitRemind.class, true);
		assertEquals(1, stored.size());
		RecentChat chat = RecentChatManager.getInstance().getRecentChat(LowFreqVisitManager.RecentChatId);
		assertNotNull(chat);
		assertEquals("李四已7天未拜访客户", chat.getContent());
		assertEquals(1, chat.getUnreadMessageCount());

		LowFreqVisitListActivity a = Robolectric.buildActivity(LowFreqVisitListActivity.class).setup().get();
		final ListView lv = a.getListView();
		StartTestSupport.waitFor(() -> lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		View row = null;
		for (int i = 0; i < lv.getAdapter().getCount() && row == null; i++) {
			if (lv.getAdapter().getItem(i) instanceof LowFreqVisitManager.LowFreqVisitRemind) {
				row = lv.getAdapter().getView(i, null, lv);
				lv.performItemClick(row, i, i);
			}
		}
		assertNotNull(row);
		assertEquals("李四(销售一部)", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		Intent plan = shadowOf(a).getNextStartedActivity();
		assertEquals("com.garbenor.waiqing.ui.clientvisit2.PlanVisitActivity", plan.getComponent().getClassName());
		assertEquals("10002", plan.getStringExtra("uid"));
		assertEquals("112", plan.getStringExtra("fun_id"));
		assertEquals("李四的拜访计划", plan.getStringExtra("title"));
	}
}

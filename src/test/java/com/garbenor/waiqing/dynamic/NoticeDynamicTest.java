package com.garbenor.waiqing.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing_core.R;

import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ImApi;

/**
 * Company news: the server's "dynamic" notice comes to the news conversation; the news
 * list opens a piece, whose share to WeChat is recorded by the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class NoticeDynamicTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void theNoticeComesToTheNewsAndAShareIsRecorded() throws Exception {
		// the IM host is the app's server (a base URL left by an earlier test would be taken first)
		com.garbenor.core.XApplication.SetHttpBaseUrl(StartTestSupport.useStubServer());
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		StartTestSupport.waitFor(() -> ImApi.isOnline("10002"));
		ImApi.notice("10002", NoticeDynamicManager.Notice_Dynamic, "", "公司年终总结大会通知");
		StartTestSupport.waitFor(() -> {
			RecentChat rc = RecentChatManager.getInstance().getRecentChat(NoticeDynamicManager.Id);
			return rc != null && rc.getUnreadMessageCount() > 0;
		});

		ActivityController<NoticeDynamicActivity> list = Robolectric.buildActivity(NoticeDynamicActivity.class).setup();
		final ListView lv = list.get().getListView();
		StartTestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() >= 2);
		assertEquals(0, RecentChatManager.getInstance().getRecentChat(NoticeDynamicManager.Id).getUnreadMessageCount());
		int pos = lv.getHeaderViewsCount();
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Intent detail = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(detail, NoticeDynamicDetailActivity.class));
		list.pause().stop().destroy();

		ActivityController<NoticeDynamicDetailActivity> c = Robolectric.buildActivity(NoticeDynamicDetailActivity.class, detail).setup();
		c.get().onTitleRightButtonClicked(null);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet instanceof ShareActionSheet);
		sheet.findViewById(R.id.viewWechat).performClick();
		StartTestSupport.waitFor(() -> shared("301") != null);
		assertEquals("1", shared("301"));
		c.pause().stop().destroy();
	}

	// a piece with a share link but no share status
	@Test
	public void aShareOfAPieceWithoutShareStatusEnds() throws Exception {
		com.garbenor.core.XApplication.SetHttpBaseUrl(StartTestSupport.useStubServer());
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		NoticeDynamicActivity.Dynamic d = new NoticeDynamicActivity.Dynamic("301");
		d.title = "公司年终总结大会通知";
		d.url = "http://127.0.0.1/dynamic/301";
		d.share_url = "http://127.0.0.1/share/301";
		d.share_type = "1,2,3,4";
		Intent detail = new Intent(WQApplication.getApplication(), NoticeDynamicDetailActivity.class).putExtra("data", d);
		ActivityController<NoticeDynamicDetailActivity> c = Robolectric.buildActivity(NoticeDynamicDetailActivity.class, detail).setup();
		final boolean[] ended = new boolean[1];
		AndroidEventManager.getInstance().addEventListenerOnce("/dynamic/dynamic/share", e -> ended[0] = true);
		c.get().onTitleRightButtonClicked(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.viewWechat).performClick();
		StartTestSupport.waitFor(() -> ended[0]);
		assertEquals("1", shared("301"));
		c.pause().stop().destroy();
	}

	private static String shared(String id) {
		for (JsonElement e : ImApi.records("dynamic_shares")) {
			if (id.equals(e.getAsJsonObject().get("dynamic_id").getAsString())) {
				return e.getAsJsonObject().get("type").getAsString();
			}
		}
		return null;
	}
}

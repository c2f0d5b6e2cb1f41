package com.garbenor.waiqing.ui.locus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.function.FunctionFilterPlugin;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing_core.R;

import org.jivesoftware.smack.packet.MessageEvent;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import stubs.server.StubServer;

/**
 * Track alerts and a user's day: a stay or track-lost notice is kept and
 * listed, and opens that user's track of the day, drawn from the fixes the app uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class LocusAlertsTest {

	private static final long TIME = System.currentTimeMillis() / 1000 - 60;

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		if (!IMKernel.getInstance().isUserInitial()) {
			IMKernel.getInstance().initialUserModule(XApplication.GetLocalUser(), false);
		}
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	private static IMNotice notice(String type, String content) {
		return notice(type, "0", content);
	}

	private static IMNotice notice(String type, String subtype, String content) {
		MessageEvent me = new MessageEvent();
		me.mAttris.setAttributeValue("type", type);
		me.mAttris.setAttributeValue("subtype", subtype);
		me.setContent(content);
		return new IMNotice("admin", "admin", me);
	}

	private static String remind(String content) throws Exception {
		return new JSONObject().put("uid", "10003").put("name", "王五").put("dept_name", "销售部")
				.put("content", content).put("time", TIME).toString();
	}

	/** The list screen shows the kept notice; its row opens the user's track at the notice's time. */
	private void listsAndOpensTheTrack(Class<? extends PullToRefreshActivity> screen, String content) throws Exception {
		final ListView lv = Robolectric.buildActivity(screen).setup().get().getListView();
		StartTestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > headers(lv) + lv.getFooterViewsCount());
		View row = lv.getAdapter().getView(headers(lv), null, lv);
		assertEquals("王五(销售部)", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tvInfo)).getText().toString().endsWith(content));

		lv.performItemClick(row, headers(lv), lv.getAdapter().getItemId(headers(lv)));
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, LocusActivity.class));
		assertEquals("10003", next.getStringExtra("id"));
		assertEquals(TIME * 1000, next.getLongExtra("time", 0));
	}

	private static int headers(ListView lv) {
		return lv.getHeaderViewsCount();
	}

	@Test
	public void stayAlertIsListedAndOpensTheTrack() throws Exception {
		StopExceptionManager.getInstance().onHandleIMNotice(notice("stay_supervision", remind("停留超过30分钟")));
		listsAndOpensTheTrack(StopExceptionActivity.class, "停留超过30分钟");
	}

	@Test
	public void stayAlertsAreListedNewestFirst() throws Exception {
		// two notices a minute apart (times in seconds), the older one received first
		long time = TIME - TIME % 1000;
		StopExceptionManager.getInstance().onHandleIMNotice(notice("stay_supervision",
				new JSONObject(remind("停留超过60分钟")).put("time", time).toString()));
		StopExceptionManager.getInstance().onHandleIMNotice(notice("stay_supervision",
				new JSONObject(remind("停留超过30分钟")).put("time", time + 60).toString()));
		final ListView lv = Robolectric.buildActivity(StopExceptionActivity.class).setup().get().getListView();
		StartTestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > headers(lv) + 1 + lv.getFooterViewsCount());
		View row = lv.getAdapter().getView(headers(lv), null, lv);
		assertTrue(((TextView) row.findViewById(R.id.tvInfo)).getText().toString().endsWith("停留超过30分钟"));
	}

	@Test
	public void trackLostAlertIsListedAndOpensTheTrack() throws Exception {
		MissRemindManager.getInstance().onHandleIMNotice(notice("track_lost_notice", remind("已关闭定位")));
		listsAndOpensTheTrack(MissRemindActivity.class, "已关闭定位");
	}

	@Test
	public void dayTrackIsDrawnFromTheUploadedFixes() throws Exception {
		// two work-time fixes of lisi, uploaded as the locate service does
		AndroidEventManager.getInstance().registerEventRunner("test_upload", new SimpleRunner(URLUtils.UploadLocation));
		double[][] fixes = {{39.9087, 116.4605}, {39.9187, 116.4605}};
		for (double[] f : fixes) {
			HashMap<String, String> p = new HashMap<String, String>();
			p.put("lat", String.valueOf(f[0]));
			p.put("lng", String.valueOf(f[1]));
			p.put("accuracy", "20");
			p.put("loc_time", String.valueOf(TIME));
			assertTrue(AndroidEventManager.getInstance().runEvent("test_upload", p).isSuccess());
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocusActivity.class)
				.putExtra("id", XApplication.GetLocalUser()).putExtra("name", "李四").putExtra("time", TIME * 1000);
		final LocusActivity act = Robolectric.buildActivity(LocusActivity.class, intent).setup().get();
		final TextView info = (TextView) act.findViewById(R.id.tvInfo);
		StartTestSupport.waitFor(() -> info.getText().toString().contains("位置点"));
		assertTrue(info.getText().toString(), info.getText().toString().contains("共2个位置点，约1.11公里"));

		act.clickPreDay();
		StartTestSupport.waitFor(() -> info.getText().toString().contains("暂无轨迹"));
		assertTrue(act.choiceIsCurrentDay() == false);
	}

	/** A colleague leaving the fence is one unread line of the warnings chat until read. */
	@Test
	public void fenceWarningIsUnreadOncePerColleague() throws Exception {
		// the app hands its IM notices to the locus manager
		assertTrue(XApplication.getManagers(IMNoticePlugin.class).contains(LocusManager.getInstance()));
		String warning = new JSONObject().put("uid", "10003").put("name", "王五").put("time", TIME).toString();
		LocusManager.getInstance().onHandleIMNotice(notice("fence_warning", warning));
		LocusManager.getInstance().onHandleIMNotice(notice("fence_warning", warning));
		RecentChat chat = RecentChatManager.getInstance().getRecentChat(LocusManager.RecentChatId);
		assertTrue(chat.getContent(), chat.getContent().startsWith("王五,今天"));
		assertEquals(1, chat.getUnreadMessageCount());
	}

	/** A colleague's work-time fixes outside his fence are warnings: sent to his manager and listed. */
	@Test
	public void fixesOutsideTheFenceAreWarnedAndListed() throws Exception {
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		AndroidEventManager.getInstance().registerEventRunner("test_upload", new SimpleRunner(URLUtils.UploadLocation));
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.set(java.util.Calendar.HOUR_OF_DAY, 10);
		for (int i = 0; i < 2; i++) {
			// 2 km north of the seeded fence, at 10:00 and 10:10
			HashMap<String, String> p = new HashMap<String, String>();
			p.put("lat", "39.9287");
			p.put("lng", "116.4605");
			p.put("loc_time", String.valueOf(c.getTimeInMillis() / 1000 + i * 600));
			assertTrue(AndroidEventManager.getInstance().runEvent("test_upload", p).isSuccess());
		}
		// the manager's IM session gets their notices
		JSONObject im = imPost("/im/login", "uid=10001&pwd=123456");
		String stanzas = imPost("/im/poll", "session=" + im.getString("session")).getString("stanzas");
		assertEquals(stanzas, 2, stanzas.split("type=\"fence_warning\"", -1).length - 1);
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		final PullToRefreshActivity a = Robolectric.buildActivity(FenceWarningActivity.class).setup().get();
		StartTestSupport.waitFor(() -> a.getListView().getAdapter() != null && a.getListView().getAdapter().getCount()
				- a.getListView().getHeaderViewsCount() - a.getListView().getFooterViewsCount() == 2);
	}

	private static JSONObject imPost(String path, String form) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(StubServer.get().baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes("UTF-8"));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** The company takes the user's locating away: the track functions go, and come back with it. */
	@Test
	public void locatingTakenAwayHidesTheTrackFunctions() throws Exception {
		FunctionFilterPlugin locus = FunctionManager.getFunIdPlugins("4", FunctionFilterPlugin.class).get(0);
		assertFalse(locus.isFilterFunction("4"));
		final int[] updates = new int[1];
		EventManager.OnEventListener counter = e -> updates[0]++;
		AndroidEventManager.getInstance().addEventListener(WQEventCode.Notify_UpdateFunctionUI, counter);
		LocusManager.getInstance().onHandleIMNotice(notice("locauthchange", "0", ""));
		assertTrue(locus.isFilterFunction("4"));
		LocusManager.getInstance().onHandleIMNotice(notice("locauthchange", "0", ""));
		LocusManager.getInstance().onHandleIMNotice(notice("locauthchange", "1", ""));
		assertFalse(locus.isFilterFunction("4"));
		AndroidEventManager.getInstance().removeEventListener(WQEventCode.Notify_UpdateFunctionUI, counter);
		assertEquals(2, updates[0]);
	}
}

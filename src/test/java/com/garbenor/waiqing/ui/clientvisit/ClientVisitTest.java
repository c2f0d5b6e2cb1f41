package com.garbenor.waiqing.ui.clientvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.core.Event;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.draft.DraftFillTest;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.comment.Comment;
import com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.clientvisit2.ClientVisitTimesActivity;
import com.garbenor.waiqing.ui.clientvisit2.ShopInspectionRecordClientActivity;

import java.util.Arrays;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Classic visits (fun 8): a visit recorded on the form is stored with its
 * client and summary and shows in the visit list; a comment on a visit shows in its owner's latest
 * comments, which open the visit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ClientVisitTest {

	private String mBase;

	@Before
	public void setUp() throws Exception {
		mBase = StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		// the home screen's registry of the functions
		Class.forName(CommonModulesPlugin.class.getName());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		// a fresh store for the next test (the visits and comments made here)
		StubServer.stop();
	}

	static ClientVisit find(ListAdapter a, String summary) {
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof ClientVisit && summary.equals(((ClientVisit) a.getItem(i)).summary)) {
				return (ClientVisit) a.getItem(i);
			}
		}
		return null;
	}

	/** The photo, taken with the camera from the photo row's "+"; 总结 新品上架 and the next visit a day on. */
	static void photoAndSummary(ClientVisitFillActivity fill) throws Exception {
		ListAdapter rows = fill.getListView().getAdapter();
		View add = null;
		for (int i = 0; add == null && i < rows.getCount(); i++) {
			add = plus(rows.getView(i, null, fill.getListView()));
		}
		takePicture(fill, add);
		fill.setDataContext("summary", new DataContext("新品上架", "新品上架"));
		String next = String.valueOf(System.currentTimeMillis() / 1000 + 24 * 3600);
		fill.setDataContext("next_visit_time", new DataContext(next, next));
	}

	/** A picture taken with the camera from a photo row's "+" (add). */
	public static void takePicture(Activity a, View add) throws Exception {
		((View) add.getParent()).performClick();
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		java.io.File pic = new java.io.File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", pic);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	public static View plus(View v) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("+")) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = plus(((ViewGroup) v).getChildAt(i));
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	static boolean text(View v, String t) {
		if (v instanceof TextView && t.equals(((TextView) v).getText().toString())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (text(((ViewGroup) v).getChildAt(i), t)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aVisitRecordedOnTheFormShowsInTheList() throws Exception {
		// the company's visit range is on (200 m)
		java.lang.reflect.Field seed = stubs.server.Store.class.getDeclaredField("seed");
		seed.setAccessible(true);
		((com.google.gson.JsonObject) seed.get(StubServer.get().store())).getAsJsonObject("company")
				.getAsJsonObject("client_visit_setting").addProperty("client_visit_setting_switch", 1);
		ActivityController<ClientVisitFillActivity> fc = Robolectric.buildActivity(ClientVisitFillActivity.class,
				new Intent().putExtra("fun_id", "8")).setup();
		ClientVisitFillActivity fill = fc.get();
		StartTestSupport.waitFor(() -> fill.findInfoItem("summary") != null);
		// a chosen client is taken once the server says it is within the visit limit
		fill.setDataContextFromChoose("cli_id", new DataContext("502", "物美便利店（海淀店）",
				new SerializableLatLng(39.9834, 116.3162, "北京市海淀区中关村大街1号")));
		StartTestSupport.waitFor(() -> "502".equals(fill.getDataContextId("cli_id")));
		photoAndSummary(fill);
		// about 120 km from the client: held back
		fill.setDataContext("location", new DataContext("天津市河西区友谊路30号", "天津市河西区友谊路30号",
				new SerializableLatLng(39.1000, 117.2050, "天津市河西区友谊路30号")));
		StartTestSupport.waitFor(() -> fill.checkInfoItemEmpty());
		assertFalse(fill.requestSubmit());
		// the user sees why: the form's tip row tells how far out of range
		StartTestSupport.waitFor(() -> tip(fill.getListView()).startsWith(fill.getString(R.string.clientvisit_distance_exceeded)));
		fill.setDataContext("location", new DataContext("北京市海淀区中关村大街1号", "北京市海淀区中关村大街1号",
				new SerializableLatLng(39.9835, 116.3163, "北京市海淀区中关村大街1号")));
		assertFalse(fill.checkInfoItemEmpty());
		fill.requestSubmit();
		StartTestSupport.waitFor(() -> fill.isFinishing());
		fc.pause().stop().destroy();

		ActivityController<ClientVisitActivity> lc = Robolectric.buildActivity(ClientVisitActivity.class,
				new Intent().putExtra("fun_id", "8")).setup();
		ClientVisitActivity list = lc.get();
		StartTestSupport.waitFor(() -> find(list.getListView().getAdapter(), "新品上架") != null);
		ClientVisit v = find(list.getListView().getAdapter(), "新品上架");
		assertEquals("物美便利店（海淀店）", v.name);
		assertEquals("张经理", v.uname);
		assertEquals("北京市海淀区中关村大街1号", v.visit_location);
		// a record opens its own detail
		ListView lv = list.getListView();
		int pos = -1;
		for (int i = 0; pos < 0 && i < lv.getAdapter().getCount(); i++) {
			pos = lv.getAdapter().getItem(i) == v ? i : -1;
		}
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Intent detail = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(detail, ClientVisitDetailActivity.class));
		lc.pause().stop().destroy();
	}

	// an unplanned visit saved as a draft (下次拜访时间 left empty) is listed in 拜访记录 and
	// continues from there, the next visit still to fill
	@Test
	@Config(qualifiers = "zh-rCN")
	public void anUnplannedVisitsDraftIsListedAndContinues() throws Exception {
		ClientVisitFillActivity fill = StartTestSupport.open(Robolectric.buildActivity(ClientVisitFillActivity.class,
				new Intent().putExtra("fun_id", "8")));
		fill.setDataContextFromChoose("cli_id", new DataContext("501", "华联超市（朝阳店）"));
		StartTestSupport.waitFor(() -> "501".equals(fill.getDataContextId("cli_id")));
		photoAndSummary(fill);
		fill.setDataContext("next_visit_time", null);
		DraftFillTest.saveDraft(fill);
		ClientVisitFillActivity again = continueFromList("新品上架");
		assertTrue(again.getTabButtonAdapter().findTabButtonInfo("draft_delete") != null);
		assertTrue(again.checkEmpty("next_visit_time"));
	}

	/** The 拜访记录 row of the summary tapped: its form. */
	public static ClientVisitFillActivity continueFromList(String summary) throws Exception {
		ClientVisitActivity list = StartTestSupport.open(Robolectric.buildActivity(ClientVisitActivity.class,
				new Intent().putExtra("fun_id", "8")));
		StartTestSupport.waitFor(() -> find(list.getListView().getAdapter(), summary) != null);
		list.onItemClick(null, find(list.getListView().getAdapter(), summary), null);
		return StartTestSupport.open(Robolectric.buildActivity(ClientVisitFillActivity.class, StartTestSupport.nextStarted()));
	}

	@Test
	public void aCommentOnAVisitReachesItsOwnerAndOpensTheVisit() throws Exception {
		Event add = StartTestSupport.post("/visit/add", "fun_id", "8", "cli_id", "503", "summary", "谈妥促销");
		assertTrue(add.isSuccess());
		String visitId = add.findReturnParam(JSONObject.class).getJSONObject("data").getString("id");

		// 李四 comments on 张经理's visit
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		assertTrue(StartTestSupport.post("/visitComm/comm", "visit_id", visitId, "content", "陈列很好").isSuccess());

		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		ActivityController<CommentMessageActivity> mc = Robolectric.buildActivity(CommentMessageActivity.class,
				new Intent().putExtra("fun_id", "8")).setup();
		CommentMessageActivity messages = mc.get();
		ListView lv = messages.getListView();
		StartTestSupport.waitFor(() -> lv.getAdapter() != null && item(lv) >= 0);
		int pos = item(lv);
		Comment c = (Comment) lv.getAdapter().getItem(pos);
		assertEquals("陈列很好", c.content);
		assertEquals("李四", c.uname);
		lv.performItemClick(null, pos, pos);
		Intent it = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(it, ClientVisitDetailActivity.class));
		mc.pause().stop().destroy();

		ActivityController<ClientVisitDetailActivity> dc = Robolectric.buildActivity(ClientVisitDetailActivity.class, it).setup();
		ClientVisitDetailActivity d = dc.get();
		StartTestSupport.waitFor(() -> d.getItem() != null);
		assertEquals("谈妥促销", ((ClientVisit) d.getItem()).summary);
		assertEquals(1, ((ClientVisit) d.getItem()).comm_num);
		dc.pause().stop().destroy();
	}

	@Test
	public void theClientsVisitedSoOftenThisMonthOpenTheirHistory() throws Exception {
		assertTrue(StartTestSupport.post("/visit/add", "fun_id", "8", "cli_id", "503", "summary", "补货").isSuccess());

		Intent it = new Intent().putExtra("fun_id", "8");
		ActivityValueTransfer.addHttpMapValue(it, "times", "1");
		ActivityController<ClientVisitTimesActivity> c = Robolectric.buildActivity(ClientVisitTimesActivity.class, it).setup();
		ListView lv = c.get().getListView();
		StartTestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0
				&& lv.getAdapter().getItem(0) instanceof IdAndName);
		assertEquals("京客隆（东城店）", ((IdAndName) lv.getAdapter().getItem(0)).getName());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent history = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(history, ShopInspectionRecordClientActivity.class));
		assertEquals("503", history.getStringExtra("id"));
		// the history shows the client's name and work over its records
		ActivityController<ShopInspectionRecordClientActivity> hc = Robolectric.buildActivity(ShopInspectionRecordClientActivity.class, history).setup();
		ShopInspectionRecordClientActivity h = hc.get();
		assertTrue(text(h.getWindow().getDecorView(), h.getString(com.garbenor.waiqing.ui.common_module.R.string.shopinspection)));
		StartTestSupport.waitFor(() -> h.getListView().getAdapter().getCount() > 0);
		hc.pause().stop().destroy();
		c.pause().stop().destroy();
	}

	@Test
	public void aFarmerVisitIsKeptOnTheFarmerPaths() throws Exception {
		String add = ClientVisitUtils.getUrlProvider("51").ClientVisitAdd;
		assertEquals("/farmer/visit/add", add);
		assertTrue(StartTestSupport.post(add, "cli_id", "503", "summary", "查看猪场").isSuccess());

		ActivityController<ClientVisitActivity> lc = Robolectric.buildActivity(ClientVisitActivity.class,
				new Intent().putExtra("fun_id", "51")).setup();
		ListView lv = lc.get().getListView();
		StartTestSupport.waitFor(() -> find(lv.getAdapter(), "查看猪场") != null);
		lc.pause().stop().destroy();
	}

	@Test
	public void aTerminalVisitIsListedUnderItsFunction() throws Exception {
		assertTrue(StartTestSupport.post("/visit/add", "fun_id", "102", "cli_id", "502", "summary", "终端铺货").isSuccess());

		// the terminal visits' list, started as the app starts a function's screen (its fun_id on each request)
		ActivityController<ClientVisitActivity> from = Robolectric.buildActivity(ClientVisitActivity.class,
				new Intent().putExtra("fun_id", "8")).setup();
		from.get().startActivity(new Intent(from.get(), ClientVisitActivity.class).putExtra("fun_id", "102"));
		Intent it = StartTestSupport.nextStarted();
		from.pause().stop().destroy();
		ActivityController<ClientVisitActivity> lc = Robolectric.buildActivity(ClientVisitActivity.class, it).setup();
		ListView lv = lc.get().getListView();
		StartTestSupport.waitFor(() -> find(lv.getAdapter(), "终端铺货") != null);
		lc.pause().stop().destroy();
	}

	@Test
	public void theTeamTreeCountsTodaysVisits() throws Exception {
		assertTrue(StartTestSupport.post("/visit/add", "fun_id", "8", "cli_id", "501", "summary", "巡店").isSuccess());

		ActivityController<ClientVisitUserActivity> c = Robolectric.buildActivity(ClientVisitUserActivity.class,
				new Intent().putExtra("fun_id", "8")).setup();
		ClientVisitUserActivity a = c.get();
		StartTestSupport.waitFor(() -> a.getLevelInfos().size() > 0 && a.getLevelInfos().get(0).mAdapter.getCount() > 0);
		// 张经理's department
		a.requestOpenNextLevel("1");
		StartTestSupport.waitFor(() -> user(a, "10001") != null);
		assertEquals(1, user(a, "10001").visit_num);
		c.pause().stop().destroy();
	}

	static ClientVisitUserActivity.ClientVisitUser user(ClientVisitUserActivity a, String uid) {
		int last = a.getLevelInfos().size() - 1;
		for (int i = 0; last >= 0 && i < a.getLevelInfos().get(last).mAdapter.getCount(); i++) {
			Object o = a.getLevelInfos().get(last).mAdapter.getItem(i);
			if (o instanceof ClientVisitUserActivity.ClientVisitUser && uid.equals(((ClientVisitUserActivity.ClientVisitUser) o).getId())) {
				return (ClientVisitUserActivity.ClientVisitUser) o;
			}
		}
		return null;
	}

	/** The distance tip the form shows (its visible rows), or "". */
	static String tip(ListView lv) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			View t = lv.getChildAt(i).findViewById(R.id.tv_tips);
			if (t != null && t.isShown()) {
				return ((TextView) t).getText().toString();
			}
		}
		return "";
	}

	static int item(ListView lv) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof Comment) {
				return i;
			}
		}
		return -1;
	}

}

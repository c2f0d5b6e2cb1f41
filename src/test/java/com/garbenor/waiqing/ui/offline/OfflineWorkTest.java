package com.garbenor.waiqing.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.NameObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.core.http.impl.SimpleRunner;
import android.widget.Button;
import android.widget.TextView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.ui.shopinspection.Record;
import com.garbenor.waiqing_core.R;
import com.garbenor.waiqing.utils.WUtils;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Offline work: the day's inspection plan is downloaded from /offline/downpatrol
 * and kept on the phone; an inspection kept offline is sent to /offline/uppatrol when the server is
 * back, which marks the plan's store done and the store uploaded; offline screens' requests are
 * answered from the phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class, qualifiers = "zh-rCN")
public class OfflineWorkTest {

	private OfflineManager om;

	@Before
	public void setUp() throws Exception {
		StartTestSupport.loginBareApp();
		om = OfflineManager.getInstance();
		// as ShopInspectionFunctionConfiguration registers the store plan
		om.registerUploadUrl("25", "/offline/uppatrol");
		om.registerDownloadFileHandler(Record.class, new OfflineStorePlanDownloadFileHandler());
		om.registerUploadDataProvider("25", new StoreOfflineUploadDataProvider());
		om.registerOfflineDataDownloadUIProvider("/offline/downpatrol", new StoreOfflineDataDownloadUIProvider());
		// the phone's store outlives a test: each starts with nothing downloaded or kept
		om.deleteDownloadData("/offline/downpatrol");
		for (String fun : new String[] {"12", "13", "25"}) {
			for (String id : om.readOfflineUploadDatas(fun).keySet()) {
				om.deleteUploadData(fun, id, null);
			}
		}
	}

	/** The screens built (offline screens whose requests are answered from the phone): destroyed when the test ends. */
	private final java.util.List<org.robolectric.android.controller.ActivityController<?>> mScreens =
			new java.util.ArrayList<org.robolectric.android.controller.ActivityController<?>>();

	private <T extends android.app.Activity> T open(org.robolectric.android.controller.ActivityController<T> c) {
		mScreens.add(c);
		return c.setup().get();
	}

	@After
	public void tearDown() {
		for (org.robolectric.android.controller.ActivityController<?> c : mScreens) {
			c.pause().stop().destroy();
		}
		StubServer.stop();
	}

	private List<Record> today() {
		RequestParams rp = new RequestParams();
		rp.add("id", String.valueOf(WUtils.getDayZeroClockSecond(System.currentTimeMillis())));
		return om.readDatas(Record.class, rp);
	}

	@Test
	public void downloadKeepsTodaysPlanAndUploadMarksTheStoreDone() throws Exception {
		assertFalse(om.isOfflineDataDownloaded("/offline/downpatrol"));
		Event e = AndroidEventManager.getInstance().runEvent(OfflineManager.Event_Download, "/offline/downpatrol");
		assertTrue(e.isSuccess());
		assertTrue(om.isOfflineDataDownloaded("/offline/downpatrol"));
		List<Record> records = today();
		assertEquals(2, records.size());
		Record store = records.get(0);
		assertEquals("701", store.getId());
		assertEquals("华联超市（朝阳店）", store.cli_name);
		assertEquals("1", store.status);

		// inspected offline: kept until sent
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("pat_cli_id", store.getId());
		values.put("cli_id", store.cli_id);
		values.put("remark", "货架整齐");
		values.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		om.saveUploadData("25", store.getId(), values);
		assertEquals("701", om.uploadDataToItem("25", om.readOfflineUploadData("25", "701"), Record.class).getId());
		assertFalse(om.isRecordUploaded("701"));

		e = AndroidEventManager.getInstance().runEvent(OfflineManager.Event_Upload, "25", "701");
		assertTrue(e.isSuccess());
		assertTrue(om.isRecordUploaded("701"));
		assertTrue(om.readOfflineUploadDatas("25").isEmpty());

		// downloaded again, the server's plan has the store done
		assertTrue(AndroidEventManager.getInstance().runEvent(OfflineManager.Event_Download, "/offline/downpatrol").isSuccess());
		assertEquals("2", today().get(0).status);
		assertFalse("a new download starts a new day of uploads", om.isRecordUploaded("701"));
	}

	/** A form of the offline functions: one field. */
	public static class NoteFillActivity extends com.garbenor.waiqing.activity.fun.FillActivity {
		@Override
		protected void onAddFieldsItem() {
			new com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem("remark", "备注").setUseEdit().addToBuild(this);
		}
	}

	@Test
	public void formOpenedOfflineKeepsWhatItSubmitsAndCloses() throws Exception {
		android.content.Intent intent = new android.content.Intent(XApplication.getApplication(), NoteFillActivity.class)
				.putExtra("fun_id", "13").putExtra("offline", true);
		NoteFillActivity a = open(Robolectric.buildActivity(NoteFillActivity.class, intent));
		a.setDataContext("remark", new com.garbenor.waiqing.DataContext("库存充足", "库存充足"));
		assertTrue(a.requestSubmit());
		java.util.Collection<OfflineUploadData> kept = om.readOfflineUploadDatas("13").values();
		assertEquals(1, kept.size());
		assertEquals("库存充足", kept.iterator().next().mHttpValues.get("remark"));
		assertFalse("kept, not sent", a.isFinishing());

		android.app.AlertDialog told = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		told.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void failedUploadKeepsTheReportWithTheServersError() throws Exception {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("remark", "无计划");
		OfflineUploadData data = om.saveUploadData("12", null, values);
		om.registerUploadUrl("12", "/reportups/orderadd");

		Event e = AndroidEventManager.getInstance().runEvent(OfflineManager.Event_Upload, "12", data.getId());
		assertFalse(e.isSuccess());
		OfflineUploadData kept = om.readOfflineUploadData("12", data.getId());
		assertNotNull(kept);
		assertEquals("请选择客户", kept.mUploadError);
		assertFalse(om.isDataUploading("12", data.getId()));
	}

	@Test
	public void offlineDataScreenDownloadsTheStorePlan() throws Exception {
		OfflineActivity a = open(Robolectric.buildActivity(OfflineActivity.class));
		// the store plan's row among the registered downloads
		android.view.ViewGroup items = (android.view.ViewGroup) a.findViewById(R.id.layoutItems);
		android.view.View row = null;
		for (int i = 0; i < items.getChildCount(); i++) {
			if ("我的门店".contentEquals(((TextView) items.getChildAt(i).findViewById(R.id.tvName)).getText())) {
				row = items.getChildAt(i);
			}
		}
		final TextView time = (TextView) row.findViewById(R.id.tvTime);
		Button bt = (Button) row.findViewById(R.id.btUpdate);
		assertEquals("未下载", time.getText().toString());
		assertEquals("下载", bt.getText().toString());

		bt.performClick();
		StartTestSupport.waitFor(() -> time.getText().toString().startsWith("下载时间"));
		assertEquals("更新", bt.getText().toString());
		assertEquals(2, today().size());
	}

	@Test
	public void offlineRequestIsAnsweredByTheLastOnlineAnswer() throws Exception {
		// as CommonModulesPlugin registers the photo types (kept from the last online answer)
		om.registerOfflineHttpProvider("/photo/typelist", new HttpCacheDataOfflineHttpProvider());
		AndroidEventManager.getInstance().registerEventRunner("/photo/typelist",
				new SimpleGetListRunner<NameObject>("/photo/typelist", NameObject.class));
		Event online = AndroidEventManager.getInstance().runEvent("/photo/typelist", new HashMap<String, String>());
		assertEquals(2, ((List<?>) online.getReturnParamAtIndex(0)).size());

		// offline, with the server gone: the screen's requests carry its OfflineEventParam
		StubServer.stop();
		android.content.Intent intent = new android.content.Intent().putExtra("offline", true).putExtra("fun_id", "18");
		android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class, intent).get();
		Event offline = AndroidEventManager.getInstance().runEvent("/photo/typelist",
				new HashMap<String, String>(), new OfflineEventParam(screen));
		assertTrue(offline.isSuccess());
		List<?> types = (List<?>) offline.getReturnParamAtIndex(0);
		assertEquals("门头照", ((NameObject) types.get(0)).getName());

		// a request of an online screen is not answered from the phone
		Event notOffline = AndroidEventManager.getInstance().runEvent("/photo/typelist", new HashMap<String, String>());
		assertFalse(notOffline.isSuccess());
	}

	@Test
	public void awaitingUploadListFollowsTheKeptInspections() throws Exception {
		android.content.Intent intent = new android.content.Intent().putExtra("offline", true).putExtra("fun_id", "25");
		com.garbenor.core.BaseActivity screen = open(Robolectric.buildActivity(com.garbenor.core.BaseActivity.class, intent));
		OfflineListItemActivityPlugin.SimpleOfflineUploadDataHandlePlugin<Record> awaiting =
				new OfflineListItemActivityPlugin.SimpleOfflineUploadDataHandlePlugin<Record>() {};
		screen.registerPlugin(awaiting);

		HashMap<String, String> values = new HashMap<String, String>();
		values.put("pat_cli_id", "702");
		values.put("cli_name", "物美便利店（海淀店）");
		om.saveUploadData("25", "702", values);
		assertTrue(awaiting.getOfflineUploadDatas().containsKey("702"));
		List<Record> kept = awaiting.readOfflineUploadDatas(new HashMap<String, String>());
		assertEquals(1, kept.size());
		assertEquals("物美便利店（海淀店）", kept.get(0).cli_name);
		assertNotNull(awaiting.getOfflineUploadData(kept.get(0)));

		assertTrue(AndroidEventManager.getInstance().runEvent(OfflineManager.Event_Upload, "25", "702").isSuccess());
		assertTrue("sent, it leaves the list", awaiting.getOfflineUploadDatas().isEmpty());
	}

	@Test
	public void offlineStoreDetailComesFromThePlanOrTheKeptInspection() throws Exception {
		// as ShopInspectionFunctionConfiguration registers the store detail
		om.registerOfflineHttpProvider("/patrol/det", new StoreGetDetailOfflineHttpProvider());
		assertTrue(AndroidEventManager.getInstance().runEvent(OfflineManager.Event_Download, "/offline/downpatrol").isSuccess());
		AndroidEventManager.getInstance().registerEventRunner("/patrol/det", new SimpleRunner("/patrol/det"));
		android.content.Intent intent = new android.content.Intent().putExtra("offline", true).putExtra("fun_id", "25");
		android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class, intent).get();
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("pat_cli_id", "702");
		values.put("pat_type", "1");
		values.put("day_time", String.valueOf(WUtils.getDayZeroClockSecond(System.currentTimeMillis())));

		Event e = AndroidEventManager.getInstance().runEvent("/patrol/det", values, new OfflineEventParam(screen));
		org.json.JSONObject store = (org.json.JSONObject) e.getReturnParamAtIndex(0);
		assertEquals("702", store.getString("id"));
		assertEquals("物美便利店（海淀店）", store.getString("cli_name"));

		HashMap<String, String> kept = new HashMap<String, String>();
		kept.put("pat_cli_id", "702");
		kept.put("remark", "已巡店");
		om.saveUploadData("25", "702", kept);
		e = AndroidEventManager.getInstance().runEvent("/patrol/det", values, new OfflineEventParam(screen));
		assertEquals("已巡店", ((org.json.JSONObject) e.getReturnParamAtIndex(0)).getString("remark"));
	}

	@Test
	public void ordersKeptOfflineAreReadWithTheirTotals() throws Exception {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("cli_id", "501");
		values.put("name", "华联超市（朝阳店）");
		values.put("data", "[{\"id\":\"a\",\"mer_id\":\"801\",\"price\":\"36\"},{\"id\":\"b\",\"mer_id\":\"803\",\"price\":\"45.5\"}]");
		OfflineUploadData data = om.saveUploadData("12", null, values);
		OrderOfflineUploadDataProvider orders = new OrderOfflineUploadDataProvider();
		List<com.garbenor.waiqing.ui.report.order.OrderCfy> list = orders.onReadAll("12",
				com.garbenor.waiqing.ui.report.order.OrderCfy.class, new HashMap<String, String>(), null);
		assertEquals(1, list.size());
		assertEquals("华联超市（朝阳店）", list.get(0).cli_name);
		assertEquals("2", list.get(0).total_num);
		assertEquals("81.5", list.get(0).total_price);

		// deleting one goods row of the group keeps the other
		android.content.Intent intent = new android.content.Intent().putExtra("data_group", data.getId());
		android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class, intent).get();
		om.registerUploadDataProvider("12", orders);
		om.deleteUploadData("12", "a", screen);
		assertTrue(om.readOfflineUploadData("12", data.getId()).mHttpValues.get("data").contains("\"b\""));
		assertFalse(om.readOfflineUploadData("12", data.getId()).mHttpValues.get("data").contains("\"a\""));
	}
}

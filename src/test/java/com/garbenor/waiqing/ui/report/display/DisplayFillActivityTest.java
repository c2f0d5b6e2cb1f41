package com.garbenor.waiqing.ui.report.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.aliyun.OssObjectTaskTest;
import com.garbenor.waiqing.ui.a.draft.DraftFillTest;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.clientmanage.ClientManageTest;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitTest;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.ui.report.goods.GoodsTimeLimit;
import com.garbenor.waiqing.ui.workreport.WorkReportStatisticTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * A display (shelf execution) report: its form, with the goods rows the function gives
 * it, submits the client's display area, cost and pictures (/reportups/exhibitadd), which its
 * detail answers (/reportdetail/exhibitdetail).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class, qualifiers = "zh-rCN")
public class DisplayFillActivityTest {

	private String mBase;

	@Before
	public void setUp() throws Exception {
		mBase = StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void displayReportIsKeptWithItsAreaCostAndPictures() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), DisplayFillActivity.class).putExtra("fun_id", "22");
		final DisplayFillActivity f = Robolectric.buildActivity(DisplayFillActivity.class, intent).setup().get();
		assertTrue(f.getReportInfoItemGroupCreator() instanceof DisplayInfoItemGroupCreator);
		f.setDataContextUpdateUI("cli_id", new DataContext("502", "物美便利店（海淀店）"));
		f.setDataContextUpdateUI("area", new DataContext("12", "12"));
		f.setDataContextUpdateUI("cost", new DataContext("300", "300"));
		f.setDataContextUpdateUI("pics", PhotoFieldsItem.buildFindResult(Arrays.asList(mBase + "/files/1/shelf.jpg")));
		final Event[] added = new Event[1];
		AndroidEventManager.getInstance().addEventListenerOnce("/reportups/exhibitadd", e -> added[0] = e);
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> f.isFinishing());
		assertTrue(added[0].isSuccess());
		String id = added[0].findReturnParam(JSONObject.class).getJSONObject("data").getString("id");

		AndroidEventManager.getInstance().registerEventRunner("/reportdetail/exhibitdetail", new SimpleRunner("/reportdetail/exhibitdetail"));
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("id", id);
		JSONObject detail = ((JSONObject) AndroidEventManager.getInstance().runEvent("/reportdetail/exhibitdetail", v)
				.getReturnParamAtIndex(0)).getJSONObject("data");
		assertEquals("物美便利店（海淀店）", detail.getString("cli_name"));
		assertEquals("12", detail.getString("area"));
		assertEquals("300", detail.getString("cost"));
	}

	// two goods, each with its own count and date, and the area: the detail shows each as stored
	@Test
	public void theDetailShowsEachGoodsWithItsOwnCountAndDate() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), DisplayFillActivity.class).putExtra("fun_id", "22");
		final DisplayFillActivity f = Robolectric.buildActivity(DisplayFillActivity.class, intent).setup().get();
		f.setDataContextUpdateUI("cli_id", new DataContext("502", "物美便利店（海淀店）"));
		f.setDataContextUpdateUI("area", new DataContext("20", "20"));
		f.setDataContextUpdateUI("pics", PhotoFieldsItem.buildFindResult(Arrays.asList(mBase + "/files/1/shelf.jpg")));
		((InfoItemGroupFieldsItem) f.getFieldsItem("mer_list")).requestAdd();
		Intent pick = shadowOf(f).getNextStartedActivity();
		ArrayList<Goods> chosen = new ArrayList<Goods>(Arrays.asList(new Goods("802", "橙汁"), new Goods("803", "薯片")));
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", new DataContext("802", "", chosen)));
		countAndDate(f, "橙汁", 12, 1700049600000L);
		countAndDate(f, "薯片", 8, 1700136000000L);
		final Event[] added = new Event[1];
		AndroidEventManager.getInstance().addEventListenerOnce("/reportups/exhibitadd", e -> added[0] = e);
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> f.isFinishing());
		String id = added[0].findReturnParam(JSONObject.class).getJSONObject("data").getString("id");

		final DisplayDetailActivity d = Robolectric.buildActivity(DisplayDetailActivity.class, new Intent(intent)
				.putExtra("id", id)).setup().get();
		final ListView lv = d.getListView();
		StartTestSupport.waitFor(() -> texts(lv).contains("薯片"));
		String shown = texts(lv);
		assertTrue(shown, shown.contains("橙汁  |数量: 12|商品备注: |生产日期|12|2023.11.15|"));
		assertTrue(shown, shown.contains("薯片  |数量: 8|商品备注: |生产日期|8|2023.11.16|"));
		assertTrue(shown, shown.contains("陈列面积|20|"));
	}

	// a draft continued from the list, and its record's 修改, keep each goods with its own count
	@Test
	public void aDraftAndItsRecordsModifyKeepEachGoodsCount() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), DisplayFillActivity.class).putExtra("fun_id", "22");
		DisplayFillActivity f = Robolectric.buildActivity(DisplayFillActivity.class, intent).setup().get();
		f.setDataContextUpdateUI("cli_id", new DataContext("502", "物美便利店（海淀店）"));
		DraftFillTest.addGoods(f, new Goods("802", "橙汁"));
		DraftFillTest.addGoods(f, new Goods("803", "薯片"));
		countAndDate(f, "橙汁", 7, 0);
		countAndDate(f, "薯片", 4, 0);
		DraftFillTest.saveDraft(f);
		DisplayActivity list = Robolectric.buildActivity(DisplayActivity.class, new Intent(intent)).setup().get();
		list.onItemClick(null, DraftFillTest.draftRow(list.getListView(), Display.class), null);
		DisplayFillActivity b = Robolectric.buildActivity(DisplayFillActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertTrue(texts(b.getListView()), showsBothCounts(b));
		countAndDate(b, "橙汁", 7, 1700049600000L);
		countAndDate(b, "薯片", 4, 1700049600000L);
		b.setDataContextUpdateUI("pics", PhotoFieldsItem.buildFindResult(Arrays.asList(mBase + "/files/1/shelf.jpg")));
		JSONObject stored = submitted(b, "/reportups/exhibitadd");
		assertEquals("橙汁 7|薯片 4|", goodsCounts(stored));

		DisplayDetailActivity d = Robolectric.buildActivity(DisplayDetailActivity.class, new Intent(intent)
				.putExtra("id", stored.getString("id"))).setup().get();
		StartTestSupport.waitFor(() -> texts(d.getListView()).contains("薯片"));
		d.getTabButtonAdapter().performTabButtonClick(d.getTabButtonAdapter().findTabButtonInfo(R.string.modify), 0, null);
		DisplayFillActivity m = Robolectric.buildActivity(DisplayFillActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		assertTrue(texts(m.getListView()), showsBothCounts(m));
		assertEquals("橙汁 7|薯片 4|", goodsCounts(submitted(m, "/reportedit/exhibitedit")));
	}

	/** Whether the form shows 橙汁 with 7 and 薯片 with 4. */
	private static boolean showsBothCounts(DisplayFillActivity f) {
		String shown = texts(f.getListView());
		return shown.contains("橙汁  |数量|-|7|+|7|") && shown.contains("薯片  |数量|-|4|+|4|");
	}

	/** The record the stand-in kept when the form was submitted to the path. */
	private static JSONObject submitted(DisplayFillActivity f, String path) throws Exception {
		final Event[] done = new Event[1];
		AndroidEventManager.getInstance().addEventListenerOnce(path, e -> done[0] = e);
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> f.isFinishing());
		return done[0].findReturnParam(JSONObject.class).getJSONObject("data");
	}

	/** Each kept goods row's name and count. */
	private static String goodsCounts(JSONObject record) throws Exception {
		StringBuilder sb = new StringBuilder();
		org.json.JSONArray rows = new org.json.JSONArray(record.getString("mer_list"));
		for (int i = 0; i < rows.length(); i++) {
			sb.append(rows.getJSONObject(i).optString("merchandise")).append(' ').append(rows.getJSONObject(i).optString("mer_number")).append('|');
		}
		return sb.toString();
	}

	/** The goods' row in the form gets one period of the count, on the date (ms; 0: none yet). */
	private static void countAndDate(DisplayFillActivity f, String goods, int count, long date) {
		for (FieldsItem fi : f.getAllFieldsItem()) {
			if (fi.getId().endsWith("-deadline") && String.valueOf(fi.getName()).contains(goods)) {
				String group = InfoItemGroupAdapter.InfoItemGroup.parseGroupId(fi.getId());
				DataContext dc = new DataContext(String.valueOf(count), String.valueOf(count));
				dc.setValue("time_limit", new ArrayList<GoodsTimeLimit>(Arrays.asList(new GoodsTimeLimit("1", count, date))));
				f.setDataContextUpdateUI(group + "-mer_number", dc);
				f.setDataContextUpdateUI(group + "-deadline", dc);
			}
		}
	}

	private static String texts(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			sb.append(WorkReportStatisticTest.texts(lv.getAdapter().getView(i, null, lv)));
		}
		return sb.toString();
	}

	// a display stored with two pictures draws them on its detail, and a picture tapped there opens them to look at
	@Test
	public void theDetailDrawsTheStoredPicturesAndOpensThem() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), DisplayFillActivity.class).putExtra("fun_id", "22");
		DisplayFillActivity f = Robolectric.buildActivity(DisplayFillActivity.class, intent).setup().get();
		f.setDataContextUpdateUI("cli_id", new DataContext("502", "物美便利店（海淀店）"));
		ClientVisitTest.takePicture(f, ClientVisitTest.plus(OssObjectTaskTest.row(f, "pics")));
		ClientVisitTest.takePicture(f, ClientVisitTest.plus(OssObjectTaskTest.row(f, "pics")));
		JSONObject stored = submitted(f, "/reportups/exhibitadd");
		final DisplayDetailActivity d = Robolectric.buildActivity(DisplayDetailActivity.class, new Intent(intent)
				.putExtra("id", stored.getString("id"))).setup().get();
		StartTestSupport.waitFor(() -> texts(d.getListView()).contains("陈列面积"));
		final ImageView iv = (ImageView) ClientManageTest.lastImage(OssObjectTaskTest.row(d, "pics"));
		StartTestSupport.waitFor(() -> iv.getDrawable() != null);
		((View) iv.getParent()).performClick();
		Intent look = StartTestSupport.nextStarted();
		JSONArray pics = new JSONArray(stored.getString("pics"));
		assertEquals(pics.getString(1), look.getStringExtra("pic"));
		assertEquals(Arrays.asList(pics.getString(0), pics.getString(1)), look.getSerializableExtra("pics"));
	}
}

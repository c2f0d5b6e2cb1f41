package com.garbenor.waiqing.ui.report.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.ui.report.goods.GoodsTimeLimit;
import com.garbenor.waiqing.ui.workreport.WorkReportStatisticTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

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
 * A display (shelf execution) report (job 8.7): its form, with the goods rows the function gives
 * it, submits the client's display area, cost and pictures (/reportups/exhibitadd), which its
 * detail answers (/reportdetail/exhibitdetail).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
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

	// 8.7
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

	// 8.7: two goods, each with its own count and date, and the area: the detail shows each as stored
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
		String[][] rows = {{"802", "12", "1700049600000"}, {"803", "8", "1700136000000"}};
		for (String[] row : rows) {
			DataContext dc = new DataContext(row[1], row[1]);
			dc.setValue("time_limit", new ArrayList<GoodsTimeLimit>(Arrays.asList(
					new GoodsTimeLimit("1", Integer.parseInt(row[1]), Long.parseLong(row[2])))));
			f.setDataContextUpdateUI(row[0] + "-mer_number", dc);
			f.setDataContextUpdateUI(row[0] + "-deadline", dc);
		}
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

	private static String texts(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			sb.append(WorkReportStatisticTest.texts(lv.getAdapter().getView(i, null, lv)));
		}
		return sb.toString();
	}
}

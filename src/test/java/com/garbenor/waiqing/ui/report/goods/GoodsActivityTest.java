package com.garbenor.waiqing.ui.report.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.EventCode;
import com.garbenor.core.NameObject;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.http.PostFileRunner;
import com.garbenor.waiqing.model.BaseUser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Goods: the catalogue by type (/report/goods), and the goods picker: the client's
 * prices, the chosen goods returned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class, qualifiers = "zh-rCN")
public class GoodsActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.loginBareApp();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	private static List<BaseUser> level(GoodsActivity a, int index) throws Exception {
		StartTestSupport.waitFor(() -> a.getLevel(index) != null && a.getLevel(index).mAdapter.getAllItem().size() > 0);
		return a.getLevel(index).mAdapter.getAllItem();
	}

	private static String texts(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			collect(lv.getAdapter().getView(i, null, lv), sb);
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('|');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	@Test
	public void catalogueListsTypesThenTheirGoods() throws Exception {
		GoodsActivity a = Robolectric.buildActivity(GoodsActivity.class, new Intent().putExtra("fun_id", "30")).setup().get();
		List<BaseUser> types = level(a, 0);
		assertEquals(2, types.size());
		assertEquals("饮料", types.get(0).getName());
		assertTrue(types.get(0).isDept());

		a.pushExcuteCodeEvent("11");
		List<BaseUser> goods = level(a, 1);
		assertEquals(2, goods.size());
		assertEquals("矿泉水", goods.get(0).getName());
		assertEquals(36, ((Goods) goods.get(0)).getGoodsPrice(), 0.001);

		// a goods opens its detail: its sections of name / value rows (/report/goodsinfo)
		WQApplication.registerFunctionInfo(0, 0, 0, new GoodsFunctionConfiguration("30", GoodsActivity.class));
		a.onItemClick(a.getLevel(1).mListView, null, 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("801", detail.getStringExtra("id"));
		GoodsDetailActivity d = Robolectric.buildActivity(GoodsDetailActivity.class, detail).setup().get();
		StartTestSupport.waitFor(() -> texts(d.getListView()).contains("550ml*24"));
		String texts = texts(d.getListView());
		assertTrue(texts, texts.contains("矿泉水") && texts.contains("饮料") && texts.contains("￥36"));
	}

	@Test
	public void pickerReturnsChosenGoodsAtTheClientsPrice() throws Exception {
		Intent intent = new Intent().putExtras(GoodsActivity.buildLaunchBundle("502", "", 0, new HashMap<String, String>(), "", "1", 0));
		GoodsActivity a = Robolectric.buildActivity(GoodsActivity.class, intent).setup().get();
		List<BaseUser> root = level(a, 0);
		// the common goods and the recently chosen come first
		assertEquals(4, root.size());
		assertEquals("常用商品", root.get(0).getName());

		a.pushExcuteCodeEvent("11");
		Goods water = (Goods) level(a, 1).get(0);
		assertEquals(33, water.getGoodsPrice(), 0.001);
		a.addAllChoose(java.util.Collections.singletonList(water));
		a.onClick(a.findViewById(com.garbenor.waiqing_core.R.id.btnOK));

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		DataContext result = (DataContext) shadowOf(a).getResultIntent().getSerializableExtra("result");
		assertEquals("801", result.getId());
		assertEquals(1, result.getItems(Goods.class).size());
	}

	// the common goods failing to load show none
	@Test
	public void commonGoodsThatFailToLoadShowNone() throws Exception {
		StubServer.get().route("/report/mer/commonList", r -> {
			throw new StubServer.ApiError(50000, "服务器错误");
		});
		Intent intent = new Intent().putExtras(GoodsActivity.buildLaunchBundle("502", "", 0, new HashMap<String, String>(), "", "1", 0));
		GoodsActivity a = Robolectric.buildActivity(GoodsActivity.class, intent).setup().get();
		level(a, 0);
		a.onItemClick(a.getLevel(0).mListView, null, 0, 0);
		StartTestSupport.waitFor(() -> a.getLevel(1) != null);
		assertEquals(0, a.getLevel(1).mAdapter.getAllItem().size());
	}

	// pictures chosen for a goods, an entry without a file among them, send only the uploaded ones
	@Test
	public void picturesAddedToAGoodsSendOnlyTheUploadedOnes() throws Exception {
		File file = new File(XApplication.getApplication().getCacheDir(), "goods.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		AndroidEventManager.getInstance().registerEventRunner(EventCode.HTTP_PostFile, new PostFileRunner());
		GoodsDetailActivity d = Robolectric.buildActivity(GoodsDetailActivity.class, new Intent().putExtra("id", "801")).setup().get();
		d.onTitleRightButtonClicked(null);
		Intent choose = shadowOf(d).getNextStartedActivityForResult().intent;
		ArrayList<NameObject> pics = new ArrayList<NameObject>(Arrays.asList(new NameObject(""), new NameObject(file.getPath())));
		shadowOf(d).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("pics", pics));
		JsonObject goods = StubServer.get().store().collection("goods").stream().filter(g -> "801".equals(g.get("id").getAsString())).findFirst().get();
		StartTestSupport.waitFor(() -> goods.has("add_pics"));
		JsonArray added = JsonParser.parseString(goods.get("add_pics").getAsString()).getAsJsonArray();
		assertEquals(1, added.size());
		assertTrue(added.get(0).getAsString().startsWith("http"));
	}
}

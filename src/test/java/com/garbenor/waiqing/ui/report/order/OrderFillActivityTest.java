package com.garbenor.waiqing.ui.report.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.ui.a.draft.DraftFillTest;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsFillActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * Submitting an order (fun 12): the client and two goods rows chosen on the order's form,
 * the next step opens the confirm screen with the order's money, which sends the order
 * (/reportups/orderadd) and closes with the form; without the client (a required field) the form goes no further.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFillActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	private static Goods goods(String id, String name, String price) {
		Goods g = new Goods(id, name);
		g.price = price;
		return g;
	}

	private static OrderFillActivity form(ActivityController<OrderFillActivity> c) {
		OrderFillActivity f = c.get();
		f.setDataContextUpdateUI("cli_id", new DataContext("501", "华联超市（朝阳店）"));
		return f;
	}

	@Test
	public void anOrderOfTwoGoodsRowsIsConfirmedAndSent() throws Exception {
		ActivityController<OrderFillActivity> fc = Robolectric.buildActivity(OrderFillActivity.class,
				new Intent().putExtra("fun_id", "12")).setup();
		OrderFillActivity f = form(fc);
		((InfoItemGroupFieldsItem) f.getFieldsItem("data")).requestAdd();
		Intent pick = shadowOf(f).getNextStartedActivity();
		ArrayList<Goods> chosen = new ArrayList<Goods>();
		chosen.add(goods("801", "矿泉水", "36"));
		chosen.add(goods("803", "薯片", "45.5"));
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", new DataContext("801,803", "", chosen)));

		assertTrue(f.requestSubmit());
		Intent next = shadowOf(f).getNextStartedActivity();
		assertEquals(OrderConfirmActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<OrderConfirmActivity> cc = Robolectric.buildActivity(OrderConfirmActivity.class, next).setup();
		OrderConfirmActivity c = cc.get();
		// the confirm screen's fields come with the function's custom fields
		StartTestSupport.waitFor(() -> c.getDataContext("total_price") != null);
		assertEquals("81.5", c.getDataContext("total_price").getId());
		// the order goes to the approver chosen on the confirm screen
		c.getIdPlugins("approve_id", ApprovalFieldsFillActivityPlugin.class).iterator().next()
				.onLaunchActivityResult(new Intent().putExtra("result", new DataContext("10001", "管理员")));
		assertTrue(c.requestSubmit());
		AndroidEventManager.getInstance().registerEventRunner("/reportlist/ordercfylist", new SimpleRunner("/reportlist/ordercfylist"));
		final JSONArray[] orders = new JSONArray[1];
		StartTestSupport.waitFor(() -> {
			Event list = AndroidEventManager.getInstance().runEvent("/reportlist/ordercfylist", new HashMap<String, String>());
			orders[0] = ((JSONObject) list.getReturnParamAtIndex(0)).getJSONArray("list");
			return orders[0].length() > 0;
		});
		assertEquals(1, orders[0].length());
		assertEquals("2", orders[0].getJSONObject(0).getString("total_num"));
		assertEquals("501", orders[0].getJSONObject(0).getString("cli_id"));
		assertEquals("81.50", orders[0].getJSONObject(0).getString("total_price"));
		// the order stored, the confirm screen closes with the order form (no second 提交)
		StartTestSupport.waitFor(f::isFinishing);
		assertTrue(c.isFinishing());
		cc.pause().stop().destroy();
		fc.pause().stop().destroy();
	}

	@Test
	public void withoutAClientTheOrderGoesNoFurther() throws Exception {
		ActivityController<OrderFillActivity> fc = Robolectric.buildActivity(OrderFillActivity.class,
				new Intent().putExtra("fun_id", "12")).setup();
		OrderFillActivity f = fc.get();
		assertFalse(f.requestSubmit());
		assertNull(shadowOf(f).getNextStartedActivity());
		fc.pause().stop().destroy();
	}

	// a modified order goes on to the confirm step under its own id, with its warehouse,
	// consignee and approver
	@Test
	public void aModifiedOrderKeepsItsIdAndItsConfirmValues() throws Exception {
		JSONObject add = (JSONObject) StartTestSupport.post("/reportups/orderadd", "cli_id", "501",
				"data", "[{\"mer_id\":\"801\",\"amount\":\"2\",\"sin_price\":\"36\",\"price\":\"72\"}]", "war_id", "1", "war_name", "北京总仓",
				"consignee", "李四", "consignee_address", "朝阳路1号", "consignee_phone", "13800000000",
				"approve_id", "10001").getReturnParamAtIndex(0);
		String id = add.getJSONObject("data").getString("id");
		ActivityController<OrderDetailActivity> dc = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent().putExtra("id", id).putExtra("fun_id", "12")).setup();
		OrderDetailActivity d = dc.get();
		StartTestSupport.waitFor(() -> d.getApprovalItem() != null);
		d.launchFillActivity();
		ActivityController<OrderFillActivity> fc = Robolectric.buildActivity(OrderFillActivity.class,
				shadowOf(d).getNextStartedActivity()).setup();
		OrderFillActivity f = fc.get();
		assertEquals("华联超市（朝阳店）", f.getDataContext("cli_id").showString);
		assertTrue(f.requestSubmit());
		Intent next = shadowOf(f).getNextStartedActivity();
		assertEquals(id, ((OrderCfy) next.getSerializableExtra("data")).getId());
		ActivityController<OrderConfirmActivity> cc = Robolectric.buildActivity(OrderConfirmActivity.class, next).setup();
		OrderConfirmActivity c = cc.get();
		StartTestSupport.waitFor(() -> c.getDataContext("total_price") != null);
		assertEquals("1", c.getDataContextId("war_id"));
		assertTrue(c.getDataContext("consignee_info").showString.contains("李四"));
		assertEquals("10001", c.getDataContextId("approve_id"));
		assertEquals("张经理", c.getDataContext("approve_id").showString);
		cc.pause().stop().destroy();
		fc.pause().stop().destroy();
		dc.pause().stop().destroy();
	}

	/** Fun 12 given the company's 收货人 (input, required when must) and 送货时段 (select 上午/下午). */
	private static void giveConsigneeFields(boolean must) {
		JsonArray list = ((JsonObject) ReflectionHelpers.getField(StubServer.get().store(), "seed")).getAsJsonObject("fields").getAsJsonObject("12").getAsJsonArray("list");
		list.add(JsonParser.parseString("{\"name\": \"ext_1\", \"alias\": \"收货人\", \"type\": \"input\", \"is_must\": " + must + ", \"is_use\": true, \"is_system\": false}"));
		list.add(JsonParser.parseString("{\"name\": \"ext_2\", \"alias\": \"送货时段\", \"type\": \"select\", \"content\": "
				+ "\"[{\\\"id\\\": \\\"1\\\", \\\"name\\\": \\\"上午\\\"}, {\\\"id\\\": \\\"2\\\", \\\"name\\\": \\\"下午\\\"}]\", \"is_must\": false, \"is_use\": true, \"is_system\": false}"));
	}

	/** The form's 下一步 taken: the confirm screen it opens shows the consignee given and 送货时段 上午. */
	private static OrderConfirmActivity confirmShows(OrderFillActivity f, String consignee) throws Exception {
		assertTrue(f.requestSubmit());
		OrderConfirmActivity c = StartTestSupport.open(Robolectric.buildActivity(OrderConfirmActivity.class, shadowOf(f).getNextStartedActivity()));
		StartTestSupport.waitFor(() -> c.findInfoItem("ext_2") != null);
		assertEquals(consignee, c.getDataContextShowString("ext_1"));
		assertEquals("上午", c.getDataContextShowString("ext_2"));
		return c;
	}

	// the company's fields given on the confirm screen (收货人, 送货时段) show there again after
	// 上一步 and 下一步, and after the order's draft is continued, and are sent
	@Test
	public void theConfirmKeepsItsCompanyFields() throws Exception {
		giveConsigneeFields(true);
		ActivityController<OrderFillActivity> fc = Robolectric.buildActivity(OrderFillActivity.class, new Intent().putExtra("fun_id", "12"));
		StartTestSupport.open(fc);
		OrderFillActivity f = form(fc);
		DraftFillTest.addGoods(f, goods("801", "矿泉水", "36"));
		assertTrue(f.requestSubmit());
		Intent next = shadowOf(f).getNextStartedActivity();
		OrderConfirmActivity c = StartTestSupport.open(Robolectric.buildActivity(OrderConfirmActivity.class, next));
		StartTestSupport.waitFor(() -> c.findInfoItem("ext_2") != null);
		c.setDataContextUpdateUI("ext_1", new DataContext("王店长", "王店长"));
		c.setDataContextUpdateUI("ext_2", new DataContext("1", "上午"));
		c.onXBackPressed();
		shadowOf(f).receiveResult(next, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		confirmShows(f, "王店长");
		DraftFillTest.saveDraft(f);
		OrderActivity orders = StartTestSupport.open(Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("fun_id", "12")));
		orders.onItemClick(null, DraftFillTest.draftRow(orders.getListView(), Order.class), null);
		OrderFillActivity b = StartTestSupport.open(Robolectric.buildActivity(OrderFillActivity.class, shadowOf(orders).getNextStartedActivity()));
		OrderConfirmActivity d = confirmShows(b, "王店长");
		d.getIdPlugins("approve_id", ApprovalFieldsFillActivityPlugin.class).iterator().next()
				.onLaunchActivityResult(new Intent().putExtra("result", new DataContext("10001", "管理员")));
		assertTrue(d.requestSubmit());
		StartTestSupport.waitFor(b::isFinishing);
		JSONObject stored = ((JSONObject) StartTestSupport.post("/reportlist/ordercfylist").getReturnParamAtIndex(0)).getJSONArray("list").getJSONObject(0);
		assertEquals("王店长", stored.getString("ext_1"));
		assertEquals("1", stored.getString("ext_2"));
	}

	// an order stored with the company's fields (收货人 孙店长, 送货时段 上午), tapped in the order list, shows
	// them on its detail, and its 修改's next step shows the option's name
	@Test
	public void anOrdersDetailAndItsModifyShowItsCompanyFields() throws Exception {
		giveConsigneeFields(false);
		StartTestSupport.post("/reportups/orderadd", "cli_id", "501", "data", "[{\"mer_id\":\"801\",\"amount\":\"2\",\"sin_price\":\"36\",\"price\":\"72\"}]",
				"ext_1", "孙店长", "ext_2", "1", "approve_id", "10001");
		OrderActivity orders = StartTestSupport.open(Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("fun_id", "12")));
		StartTestSupport.waitFor(() -> orders.getListView().getAdapter() != null && orders.getListView().getAdapter().getItem(0) instanceof OrderCfy);
		orders.onItemClick(null, orders.getListView().getAdapter().getItem(0), null);
		OrderDetailActivity d = StartTestSupport.open(Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(orders).getNextStartedActivity()));
		StartTestSupport.waitFor(() -> d.getApprovalItem() != null && d.findInfoItem("ext_2") != null);
		assertEquals("孙店长", d.getDataContextShowString("ext_1"));
		assertEquals("上午", d.getDataContextShowString("ext_2"));
		d.getTabButtonAdapter().performTabButtonClick(d.getTabButtonAdapter().findTabButtonInfo(com.garbenor.waiqing_core.R.string.modify), 0, null);
		OrderFillActivity f = StartTestSupport.open(Robolectric.buildActivity(OrderFillActivity.class, shadowOf(d).getNextStartedActivity()));
		confirmShows(f, "孙店长");
	}
}

package com.garbenor.waiqing.ui.report.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsFillActivityPlugin;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;

import java.util.HashMap;

import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.payment.PaymentFillActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/**
 * An order's detail: its goods rows, the approver passes it (/report/approveorder), and
 * the delivery person chosen on the deliver screen is sent (/distribution/deliveryup/deliverygoods);
 * the detail shows each state.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {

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

	@Test
	public void theApproverPassesTheOrderAndADeliveryManIsSent() throws Exception {
		AndroidEventManager.getInstance().registerEventRunner("/reportups/orderadd", new SimpleRunner("/reportups/orderadd"));
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("cli_id", "501");
		values.put("data", "[{\"mer_id\":\"801\",\"merchandise\":\"矿泉水\",\"amount\":\"2\",\"sin_price\":\"36\",\"price\":\"72\"}]");
		values.put("approve_id", "10001");
		Event add = AndroidEventManager.getInstance().runEvent("/reportups/orderadd", values);
		String id = add.findReturnParam(JSONObject.class).getJSONObject("data").getString("id");

		ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent().putExtra("id", id).putExtra("fun_id", "12")).setup();
		OrderDetailActivity a = c.get();
		StartTestSupport.waitFor(() -> a.getApprovalItem() != null);
		assertEquals("2", a.getDataContext("801-amount").getId());
		TabButtonAdapter tabs = a.getTabButtonAdapter();
		TabButtonAdapter.TabButtonInfo pass = tabs.findTabButtonInfo("pass");
		assertTrue(pass.isVisible());
		OrderCfy shown = (OrderCfy) a.getApprovalItem();
		tabs.performTabButtonClick(pass, 0, null);
		// passed, and the detail loaded again: the approve runner marks the shown record passed
		// before the reload starts, and a deliver ending while the reload runs refreshes nothing
		StartTestSupport.waitFor(() -> a.getApprovalItem() != shown
				&& "1".equals(((OrderCfy) a.getApprovalItem()).status));
		// the client is shown; the passed order can be shipped and paid
		assertEquals("华联超市（朝阳店）", a.getDataContext("cli_id").showString);
		assertTrue(tabs.findTabButtonInfo(a.getString(R.string.report_order_deliver)).isVisible());
		TabButtonAdapter.TabButtonInfo pay = tabs.findTabButtonInfo(a.getString(R.string.report_repatment));
		assertTrue(pay.isVisible());

		OrderUtils.launchOrderDeliverActivity(a, id, "10001");
		Intent deliver = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDeliverChooseActivity.class.getName(), deliver.getComponent().getClassName());
		shadowOf(a).receiveResult(deliver, Activity.RESULT_OK,
				new Intent(deliver).putExtra("result", new DataContext("10003", "王五")));
		StartTestSupport.waitFor(() -> "3".equals(((OrderCfy) a.getApprovalItem()).delivery_status));
		assertEquals("10003", ((OrderCfy) a.getApprovalItem()).delivery_id);
		// a payment started from the order is the order's
		tabs.performTabButtonClick(pay, 0, null);
		Intent payment = shadowOf(a).getNextStartedActivity();
		ActivityController<PaymentFillActivity> pc = Robolectric.buildActivity(PaymentFillActivity.class, payment).setup();
		pc.get().setDataContext("cli_id", new DataContext("501", "华联超市（朝阳店）"));
		pc.get().setDataContext("money", new DataContext("30", "30"));
		assertTrue(pc.get().requestSubmit());
		StartTestSupport.waitFor(() -> "30".equals(((JSONObject) StartTestSupport.post("/reportdetail/ordercfydet", "id", id)
				.getReturnParamAtIndex(0)).optString("pay_money")));
		pc.pause().stop().destroy();
		c.pause().stop().destroy();
	}

	// an order sent from the confirm screen, with its consignee and approver
	@Test
	public void anOrderFromTheConfirmScreenShowsItsConsigneeAndTheApproverPasses() throws Exception {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("cli_id", "501");
		values.put("data_group", "1");
		values.put("data", "[{\"mer_id\":\"801\",\"amount\":\"2\",\"price\":\"72\"}]");
		ActivityController<OrderConfirmActivity> cc = Robolectric.buildActivity(OrderConfirmActivity.class,
				new Intent().putExtra("fun_id", "12").putExtra("data", new OrderCfy(new JSONObject(values)))).setup();
		OrderConfirmActivity f = cc.get();
		StartTestSupport.waitFor(() -> f.getDataContext("total_price") != null);
		f.setDataContext("consignee_info", new ConsigneeDataContextCreator().createDataContext(
				new Propertys(new JSONObject("{\"consignee\":\"李四\",\"consignee_address\":\"朝阳路1号\",\"consignee_phone\":\"13800000000\"}"))));
		f.getIdPlugins("approve_id", ApprovalFieldsFillActivityPlugin.class).iterator().next()
				.onLaunchActivityResult(new Intent().putExtra("result", new DataContext("10001", "管理员")));
		assertTrue(f.requestSubmit());
		final String[] id = new String[1];
		StartTestSupport.waitFor(() -> {
			JSONArray list = ((JSONObject) StartTestSupport.post("/reportlist/ordercfylist").getReturnParamAtIndex(0)).getJSONArray("list");
			id[0] = list.length() > 0 ? list.getJSONObject(0).getString("id") : null;
			return id[0] != null;
		});
		ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent().putExtra("id", id[0]).putExtra("fun_id", "12")).setup();
		OrderDetailActivity a = c.get();
		StartTestSupport.waitFor(() -> a.getApprovalItem() != null);
		assertNotNull(a.findInfoItem("consignee_info"));
		assertTrue(a.getDataContext("consignee_info").showString.contains("李四"));
		assertTrue(a.getTabButtonAdapter().findTabButtonInfo("pass").isVisible());
		c.pause().stop().destroy();
		cc.pause().stop().destroy();
	}

	// under a function (9012) that names no creator of goods rows, the goods' amounts show under "amount"
	@Test
	public void anOrderUnderAFunctionWithoutGoodsRowsCreatorShowsItsGoods() throws Exception {
		AndroidEventManager.getInstance().registerEventRunner("/reportups/orderadd", new SimpleRunner("/reportups/orderadd"));
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("cli_id", "501");
		values.put("data", "[{\"mer_id\":\"801\",\"amount\":\"2\",\"sin_price\":\"36\",\"price\":\"72\"}]");
		String id = AndroidEventManager.getInstance().runEvent("/reportups/orderadd", values)
				.findReturnParam(JSONObject.class).getJSONObject("data").getString("id");
		ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent().putExtra("id", id).putExtra("fun_id", "9012")).setup();
		StartTestSupport.waitFor(() -> c.get().getDataContext("801-amount") != null);
		assertEquals("2", c.get().getDataContext("801-amount").getId());
		c.pause().stop().destroy();
	}
}

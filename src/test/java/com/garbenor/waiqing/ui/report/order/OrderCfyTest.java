package com.garbenor.waiqing.ui.report.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.Encrypter;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin;
import com.garbenor.waiqing.ui.approval.ApprovalInfo;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * An order through its life as the order detail reads it (OrderCfy): submitted
 * with two goods rows (its total computed), approved, shipped, partly paid and
 * confirmed on arrival, which ends its timeline; an approver's refusal (the app's approval runner)
 * stops it; a submission without a client is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class OrderCfyTest {

	@Before
	public void setUp() throws Exception {
		XApplication.SetHttpBaseUrl(StubServer.start(0));
		HashMap<String, String> login = new HashMap<String, String>();
		login.put("account", "admin");
		login.put("pwd", Encrypter.encryptByMD5("123456"));
		assertTrue(post("/index/login", login).isSuccess());
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	private static Event post(String url, HashMap<String, String> values) {
		AndroidEventManager.getInstance().registerEventRunner(url, new SimpleRunner(url));
		return AndroidEventManager.getInstance().runEvent(url, values);
	}

	private static HashMap<String, String> id(String id) {
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("id", id);
		return v;
	}

	private static OrderCfy detail(String id) throws Exception {
		Event e = post("/reportdetail/ordercfydet", id(id));
		assertTrue(e.isSuccess());
		return new OrderCfy((JSONObject) e.getReturnParamAtIndex(0));
	}

	@Test
	public void orderWithTwoGoodsRowsGoesFromApprovalToArrival() throws Exception {
		HashMap<String, String> order = new HashMap<String, String>();
		order.put("cli_id", "501");
		order.put("data", "[{\"mer_id\":\"801\",\"price\":\"36\",\"num\":\"2\"},{\"mer_id\":\"803\",\"price\":\"45.5\",\"num\":\"1\"}]");
		Event added = post("/reportups/orderadd", order);
		assertTrue(added.isSuccess());
		String id = ((JSONObject) added.getReturnParamAtIndex(0)).getString("id");

		OrderCfy o = detail(id);
		assertEquals("华联超市（朝阳店）", o.name);
		assertEquals("2", o.total_num);
		assertEquals("117.50", o.total_price);
		assertEquals("2", o.status);

		assertTrue(post("/report/approveorder", id(id)).isSuccess());
		assertFalse("approved once only", post("/report/approveorder", id(id)).isSuccess());
		assertTrue(post("/distribution/deliveryup/deliverygoods", id(id)).isSuccess());
		o = detail(id);
		assertEquals("1", o.status);
		assertEquals("3", o.delivery_status);
		assertEquals("10001", o.delivery_id);

		HashMap<String, String> pay = new HashMap<String, String>();
		pay.put("order_id", id);
		pay.put("money", "50");
		assertTrue(post("/payment/record/add", pay).isSuccess());
		assertEquals(67.5, detail(id).getUnpayMoney(), 0.001);

		assertTrue(post("/distribution/deliveryup/arrivalsureadd", id(id)).isSuccess());
		o = detail(id);
		assertEquals("1", o.delivery_status);
		ApprovalInfo last = o.getProcessDetail().getLastApprovalInfo();
		assertTrue(OrderCfy.isDeliveryStatus(last));
		assertEquals(OrderCfy.fixDeliveryStatus("1"), last.status);
	}

	@Test
	public void approverRefusesAnOrderWithTheApprovalRunner() throws Exception {
		HashMap<String, String> order = new HashMap<String, String>();
		order.put("cli_id", "501");
		order.put("data", "[{\"mer_id\":\"801\",\"price\":\"36\",\"num\":\"1\"}]");
		String id = ((JSONObject) post("/reportups/orderadd", order).getReturnParamAtIndex(0)).getString("id");
		OrderCfy o = detail(id);

		AndroidEventManager.getInstance().registerEventRunner("/report/approveorder",
				new ApprovalFieldsDetailActivityPlugin.AgreeRunner("/report/approveorder"));
		HashMap<String, String> refuse = id(id);
		refuse.put("type", "0");
		refuse.put("approve_remark", "价格不对");
		assertTrue(AndroidEventManager.getInstance().runEvent("/report/approveorder", refuse, o).isSuccess());
		o = detail(id);
		assertEquals("3", o.status);
		assertFalse("a refused order is not shipped", post("/distribution/deliveryup/deliverygoods", id(id)).isSuccess());
	}

	@Test
	public void orderWithoutClientIsRefused() throws Exception {
		HashMap<String, String> order = new HashMap<String, String>();
		order.put("data", "[{\"mer_id\":\"801\",\"price\":\"36\",\"num\":\"1\"}]");
		Event e = post("/reportups/orderadd", order);
		assertFalse(e.isSuccess());
		assertEquals("请选择客户", e.getFailException().getMessage());
	}
}

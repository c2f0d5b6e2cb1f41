package com.garbenor.waiqing.ui.report.returns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/**
 * Returns approval: a returns report sent to an approver shows its goods and, to
 * the approver, the pass button, which approves it (/report/approvereturn) and the detail shows it
 * approved.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnsDetailActivityTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void theApproverPassesAReturnsReport() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		AndroidEventManager.getInstance().registerEventRunner("/reportups/returnadd", new SimpleRunner("/reportups/returnadd"));
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("cli_id", "501");
		values.put("data", "[{\"mer_id\":\"801\",\"merchandise\":\"矿泉水\",\"mer_num\":\"3\"}]");
		values.put("approve_id", "10001");
		Event add = AndroidEventManager.getInstance().runEvent("/reportups/returnadd", values);
		String id = add.findReturnParam(JSONObject.class).getJSONObject("data").getString("id");

		ActivityController<ReturnsDetailActivity> c = Robolectric.buildActivity(ReturnsDetailActivity.class,
				new Intent().putExtra("id", id).putExtra("fun_id", "15")).setup();
		ReturnsDetailActivity a = c.get();
		StartTestSupport.waitFor(() -> a.getApprovalItem() != null);
		assertEquals("3", a.getDataContext("801-mer_num").getId());
		TabButtonAdapter tabs = a.getTabButtonAdapter();
		TabButtonAdapter.TabButtonInfo pass = tabs.findTabButtonInfo("pass");
		assertTrue(pass.isVisible());

		tabs.performTabButtonClick(pass, 0, null);
		StartTestSupport.waitFor(() -> "1".equals(((Returns) a.getApprovalItem()).status));
		assertEquals(false, tabs.findTabButtonInfo("pass").isVisible());
		c.pause().stop().destroy();
	}
}

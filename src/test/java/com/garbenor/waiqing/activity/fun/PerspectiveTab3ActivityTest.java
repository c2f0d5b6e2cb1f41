package com.garbenor.waiqing.activity.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;

import java.util.List;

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
 * The report functions' home entries: each function's first screen lists
 * its records, a row opens the record's detail and the add button the function's form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class PerspectiveTab3ActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void eachReportFunctionListsItsRecords() throws Exception {
		String goods = "[{\"mer_id\":\"801\",\"mer_number\":\"3\",\"amount\":\"3\",\"num\":\"3\"}]";
		String[][] funs = {
				{"12", "/reportups/orderadd", "ui.report.order.OrderDetailActivity"},
				{"13", "/reportups/storageadd", "ui.report.storage.StorageDetailActivity"},
				{"14", "/reportups/daysaleadd", "ui.report.sale.SaleDetailActivity"},
				{"15", "/reportups/returnadd", "ui.report.returns.ReturnsDetailActivity"},
				{"17", "/reportups/dateadd", "ui.report.date.DateDetailActivity"},
				{"22", "/reportups/exhibitadd", "ui.report.display.DisplayDetailActivity"},
				{"23", "/reportups/competeadd", "ui.report.compete.CompeteDetailActivity"},
				{"103", "/reportups/orderadd", "ui.report.order.OrderDetailActivity"},
				{"18", "/photo/add", "ui.photo.PhotoDetailActivity"}};
		for (String[] fun : funs) {
			String id = ((JSONObject) StartTestSupport.post(fun[1], "cli_id", "501", "data", goods, "mer_list", goods,
					"remark", "r" + fun[0]).getReturnParamAtIndex(0)).getString("id");
			Intent intent = new Intent(WQApplication.getApplication(), PerspectiveTab3Activity.class).putExtra("fun_id", fun[0]);
			PerspectiveTab3Activity tab = StartTestSupport.open(Robolectric.buildActivity(PerspectiveTab3Activity.class, intent));
			StartTestSupport.waitFor(() -> tab.getCurrentActivity() instanceof ListItemActivity);
			ListItemActivity<?> list = (ListItemActivity<?>) tab.getCurrentActivity();
			StartTestSupport.waitFor(() -> list.getSetAdapter().getCount() > 0);
			list.onItemClick(null, list.getSetAdapter().getItem(0), null);
			Intent detail = StartTestSupport.nextStarted();
			assertEquals(fun[0], "com.garbenor.waiqing." + fun[2], detail.getComponent().getClassName());
			assertEquals(fun[0], id, detail.getStringExtra("id"));

			// the terminal orders are made from a terminal client: their list has no add button
			FunctionConfiguration fc = FunctionManager.getFunctionConfiguration(fun[0]);
			List<TabButtonAdapter.TabButtonInfo> add = list.getTabButtonAdapter().getVisibleItems();
			assertEquals(fun[0], "103".equals(fun[0]) ? 0 : 1, add.size());
			if (add.size() > 0) {
				list.onTabButtonClicked(add.get(0));
				Intent fill = StartTestSupport.nextStarted();
				assertEquals(fun[0], fc.getFillActivityClass().getName(), fill.getComponent().getClassName());
			}
		}
	}
}

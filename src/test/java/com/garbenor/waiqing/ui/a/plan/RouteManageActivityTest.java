package com.garbenor.waiqing.ui.a.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionPlanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Managing routes: the plan screen's route tab opens the routes (/Patrol/RouteList); a
 * route saved with its executor and clients (/Patrol/AltRoute) is listed with them, and deleted
 * (/Patrol/RouteDel) it leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class RouteManageActivityTest {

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

	private static Route first(ListAdapter rows) {
		return rows.getCount() > 0 && rows.getItem(0) instanceof Route ? (Route) rows.getItem(0) : null;
	}

	@Test
	public void aSavedRouteIsListedWithItsClientsAndDeleted() throws Exception {
		ShopInspectionPlanActivity plan = StartTestSupport.open(Robolectric.buildActivity(ShopInspectionPlanActivity.class,
				new Intent().putExtra("fun_id", "25").putExtra("plan_type", 3)));
		plan.onTabButtonClicked(null, new TabButtonAdapter.TabButtonInfo(R.string.plan_route_manage, 0));
		Intent manage = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(manage, RouteManageActivity.class));
		final RouteManageActivity routes = StartTestSupport.open(Robolectric.buildActivity(RouteManageActivity.class, manage));
		final ListAdapter rows = routes.getListView().getAdapter();

		AddRouteActivity add = StartTestSupport.open(Robolectric.buildActivity(AddRouteActivity.class,
				new Intent(WQApplication.getApplication(), AddRouteActivity.class)));
		add.setDataContextUpdateUI("name", new DataContext("朝阳线", "朝阳线"));
		add.setDataContextUpdateUI("uid", new DataContext("10001", "张经理"));
		add.setDataContextUpdateUI("client", new DataContext("501,503", "华联超市（朝阳店）,京客隆（东城店）"));
		assertTrue(add.requestSubmit());
		StartTestSupport.waitFor(() -> first(rows) != null);
		Route r = first(rows);
		assertEquals("朝阳线", r.route_name);
		assertEquals(2, r.cli_num);
		assertTrue(r.canDelete());

		routes.pushEvent("/Patrol/RouteDel", new Object[] {r.getId()});
		StartTestSupport.waitFor(() -> first(rows) == null);
	}
}

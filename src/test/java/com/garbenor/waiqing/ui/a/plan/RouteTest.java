/*
 * saveRoute fills AddRouteActivity with a name, a user and two clients, submits, waits for the
 * form to finish itself, and returns the id of the first record in the stub server's patrol_routes
 * store. Both tests start from that route. The first opens RouteDetailActivity by id and checks
 * the loaded Route and its data contexts. The second loads the route through a /Patrol/RouteInfo
 * runner registered here and hands it to AddRouteToPlanDayActivity. It then checks the user that
 * activity sends, puts the route on a day three days ahead, and asks /Patrol/HasPlan about that
 * day.
 */
package com.garbenor.waiqing.ui.a.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.choose.ChooseCalendarMultiTimeActivityPlugin;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Routes (ui.a.plan): a route saved on its form (name, the user who runs it, its clients as the plan
 * client chooser answers them) reads back on its detail, and is put into the plan days of that user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class RouteTest {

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

	/** Saves a route of 李四 with clients 501 and 503 on the route form; its id. */
	static String saveRoute() throws Exception {
		ActivityController<AddRouteActivity> c = Robolectric.buildActivity(AddRouteActivity.class).setup();
		AddRouteActivity a = c.get();
		a.setDataContext("name", new DataContext("早线", "早线"));
		a.setDataContext("uid", new DataContext("10002", "李四"));
		DataContext clients = new DataContext("501,503", "华联超市（朝阳店）,客户503");
		// Clients are given the way the plan chooser answers them: ids and names in the strings,
		// and a Company list in object.
		clients.object = new ArrayList<Company>(Arrays.asList(new Company("501"), new Company("503")));
		a.setDataContext("client", clients);
		assertTrue(a.requestSubmit());
		// The form finishes itself once the save succeeds, which is the signal that the route is
		// stored.
		StartTestSupport.waitFor(() -> a.isFinishing());
		c.pause().stop().destroy();
		// Takes the first stored route, which is the one just saved as long as the store held no
		// route before.
		return StubServer.get().store().collection("patrol_routes").get(0).get("id").getAsString();
	}

	@Test
	public void aSavedRouteReadsBackWithItsClientsAndUser() throws Exception {
		String id = saveRoute();
		ActivityController<RouteDetailActivity> c = Robolectric.buildActivity(RouteDetailActivity.class,
				new Intent().putExtra("id", id)).setup();
		RouteDetailActivity d = c.get();
		// The detail loads asynchronously; getItem stays null until it does.
		StartTestSupport.waitFor(() -> d.getItem() != null);
		Route r = (Route) d.getItem();
		assertEquals(id, r.getId());
		assertEquals("早线", r.route_name);
		assertEquals(2, r.cli_num);
		assertEquals("李四", d.getDataContext("uid").showString);
		DataContext clients = d.getDataContext("client");
		assertEquals("501,503", clients.getId());
		// The detail rebuilds the Company list in object in the same order as the ids, so index 0
		// is client 501.
		assertEquals("华联超市（朝阳店）", ((Company) ((ArrayList<?>) clients.object).get(0)).getName());
		c.pause().stop().destroy();
	}

	@Test
	public void aRouteGoesIntoThePlanDaysOfItsUser() throws Exception {
		String id = saveRoute();
		AndroidEventManager em = AndroidEventManager.getInstance();
		// The runner sends the id under "route_id"; runEvent returns the finished Event, so its
		// Route is read at once.
		em.registerEventRunner("/Patrol/RouteInfo", new SimpleGetDetailRunner("/Patrol/RouteInfo", Route.class).setIdHttpKey("route_id"));
		Route route = em.runEvent("/Patrol/RouteInfo", id).findReturnParam(Route.class);
		Intent it = new Intent().putExtra("data", route);
		// Passes the route id as an HTTP value that the activity's requests send.
		ActivityValueTransfer.addHttpMapValue(it, "route_id", id);
		ActivityController<AddRouteToPlanDayActivity> c = Robolectric.buildActivity(AddRouteToPlanDayActivity.class, it).setup();
		AddRouteToPlanDayActivity a = c.get();
		// the calendar asks for the plan days of the user who runs the route
		HashMap<String, String> values = WUtils.buildHttpValuesByPlugin(a);
		assertEquals("10002", values.get("uid"));
		// Now plus 3 × 86,400,000 ms is three days ahead, cut to that day's midnight in seconds;
		// set takes milliseconds, hence the × 1000.
		long day = WUtils.getDayZeroClockSecond(System.currentTimeMillis() + 3 * 86400000L);
		WUtils.getSinglePlugin(a, ChooseCalendarMultiTimeActivityPlugin.class).set(Arrays.asList(day * 1000), null, null);
		assertTrue(a.requestSubmit());
		StartTestSupport.waitFor(() -> a.isFinishing());
		c.pause().stop().destroy();

		em.registerEventRunner("/Patrol/HasPlan", new GetHasPlanHttpRunner());
		// Reuses values, which hold uid 10002, with start and end on the same day, so HasPlan
		// covers exactly that one day for the route's user.
		values.put("start_time", String.valueOf(day));
		values.put("end_time", String.valueOf(day));
		Event e = em.runEvent("/Patrol/HasPlan", values);
		HasPlan plan = e.findReturnParam(HasPlan.class);
		assertNotNull(plan);
		// The plan days come back as seconds in strings, so the one planned day matches
		// String.valueOf(day).
		assertEquals(Arrays.asList(String.valueOf(day)), plan.day_list);
	}
}

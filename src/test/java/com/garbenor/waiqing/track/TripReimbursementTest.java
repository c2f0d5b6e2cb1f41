package com.garbenor.waiqing.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.track.activity.TrackFreeApplyFillActivity;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.approval.ApplyItem;

import org.json.JSONObject;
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
 * A trip's reimbursement: 李四's ended trip is listed and opened, applied for
 * from its detail with a linked request and his approver, and passed by 张经理.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class TripReimbursementTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	/** Logs in as the app does: the session and the user's modules. */
	private static void login(String account, String pwd) {
		StartTestSupport.tearDown();
		assertTrue(StartTestSupport.login(account, pwd).isSuccess());
		IMKernel.getInstance().initialUserModule(XApplication.GetLocalUser(), false);
	}

	/** A trip started and ended as the trip screen and service do; its id. */
	private static String endedTrip() throws Exception {
		String id = TripStopTest.run(TrackURLs.RecordAdd, new HttpMapValueBuilder().put("subject_id", "1").put("record_type", "1")
				.put("start_lat", "39.9087").put("start_lng", "116.4605")).getJSONObject("data").getString("id");
		TripStopTest.run(TrackURLs.RecordAdd, new HttpMapValueBuilder().put("id", id).put("end_lat", "39.9187").put("end_lng", "116.4605")
				.put("end_time", String.valueOf(System.currentTimeMillis() / 1000)));
		return id;
	}

	/** The trip detail's first cost row (once its two rows came) tapped at its button; the cost form it opens. */
	private static TrackCostActivity costForm(TrackDetailActivity d, int button) throws Exception {
		androidx.recyclerview.widget.RecyclerView costs = d.findViewById(R.id.ryVi_cost);
		StartTestSupport.waitFor(() -> costs.getAdapter() != null && costs.getAdapter().getItemCount() == 2);
		@SuppressWarnings("unchecked")
		androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> rows =
				(androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>) costs.getAdapter();
		androidx.recyclerview.widget.RecyclerView.ViewHolder row = rows.createViewHolder(costs, rows.getItemViewType(0));
		rows.bindViewHolder(row, 0);
		row.itemView.findViewById(button).performClick();
		Intent costNext = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(costNext, TrackCostActivity.class));
		return Robolectric.buildActivity(TrackCostActivity.class, costNext).setup().get();
	}

	/** Runs the request as the app pushes it (the trip's place is named on the event's thread). */

	@Test
	public void aTripIsListedAppliedForAndApproved() throws Exception {
		// the company's trips are reimbursed (function 109, bought)
		StubServer.get().store().bought.add("109");
		login("lisi", "lisi888");
		String id = endedTrip();
		// its points (as the service uploads them) came to 1110 m
		StubServer.get().store().collection("track_records").forEach(t -> t.addProperty("total_distance", 1110));

		ActivityController<TrackActivity> list = Robolectric.buildActivity(TrackActivity.class, new Intent().putExtra("fun_id", "110")).setup();
		ListView lv = list.get().getListView();
		StartTestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount()
				&& lv.getAdapter().getItem(lv.getHeaderViewsCount()) instanceof Track);
		Track trip = (Track) lv.getAdapter().getItem(lv.getHeaderViewsCount());
		assertEquals(id, trip.getId());

		ActivityController<TrackDetailActivity> d = Robolectric.buildActivity(TrackDetailActivity.class,
				new Intent().putExtra("id", id).putExtra("fun_id", "110")).setup();
		View apply = d.get().findViewById(R.id.free_apply);
		StartTestSupport.waitFor(() -> apply.getVisibility() == View.VISIBLE);
		// a cost row of each of the company's cost types; the first one (过路费) is added
		final TrackCostActivity cost = costForm(d.get(), R.id.tv_add);
		cost.setDataContext("money", new DataContext("12.5", "12.5"));
		assertTrue(cost.requestSubmit());
		StartTestSupport.waitFor(cost::isFinishing);
		JSONObject toll = TripStopTest.run(TrackURLs.RecordDetail, new HttpMapValueBuilder().put("id", id))
				.getJSONObject("data").getJSONArray("cost_record_list").getJSONObject(0);
		assertEquals("过路费", toll.getString("name"));
		assertEquals(12.5, toll.getDouble("money"), 0.001);
		apply.performClick();
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, TrackFreeApplyFillActivity.class));
		ActivityController<TrackFreeApplyFillActivity> f = Robolectric.buildActivity(TrackFreeApplyFillActivity.class, next).setup();
		TrackFreeApplyFillActivity fill = f.get();
		// the form's rows come with its custom fields, and the trip joins the form with its row
		ListView form = fill.getListView();
		StartTestSupport.waitFor(() -> java.util.stream.IntStream.range(0, form.getCount())
				.anyMatch(i -> form.getItemAtPosition(i) instanceof Track));
		DataContext relation = new DataContext("0", "无");
		relation.setItem("2");
		fill.setDataContext("relation_apply_id", relation);
		fill.setDataContext("approval_id", new DataContext("10001", "张经理"));
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());
		JSONObject applied = TripStopTest.run(TrackURLs.RecordDetail, new HttpMapValueBuilder().put("id", id)).getJSONObject("data");
		assertEquals(2, applied.getInt("status"));

		login("admin", "123456");
		ActivityController<TrackExpenseDetailActivity> e = Robolectric.buildActivity(TrackExpenseDetailActivity.class, new Intent()
				.putExtra("fun_id", "109").putExtra("id", applied.getString("driving_reimbursement_id"))).setup();
		TabButtonAdapter tabs = e.get().getTabButtonAdapter();
		StartTestSupport.waitFor(() -> tabs.findTabButtonInfo("pass") != null && tabs.findTabButtonInfo("pass").isVisible());
		tabs.performTabButtonClick(tabs.findTabButtonInfo("pass"), 0, null);
		StartTestSupport.waitFor(() -> "1".equals(((ApplyItem) e.get().getItem()).status));
		// the list shows the application's kilometres
		assertTrue(applied.toString(), applied.getDouble("total_distance") > 100);
		ActivityController<TrackExpenseActivity> el = Robolectric.buildActivity(TrackExpenseActivity.class, new Intent().putExtra("fun_id", "109")).setup();
		android.widget.ListAdapter listed = el.get().getListView().getAdapter();
		final TrackExpense[] expense = new TrackExpense[1];
		StartTestSupport.waitFor(() -> {
			for (int i = 0; i < listed.getCount(); i++) {
				expense[0] = listed.getItem(i) instanceof TrackExpense ? (TrackExpense) listed.getItem(i) : expense[0];
			}
			return expense[0] != null;
		});
		assertEquals(applied.getDouble("total_distance") / 1000, expense[0].total_distance, 0.01);
		el.pause().stop().destroy();
		e.pause().stop().destroy();
		f.pause().stop().destroy();
		d.pause().stop().destroy();
		list.pause().stop().destroy();
	}

	// the apply form's 添加出车 lists a trip never applied for without 已报销
	@Test
	public void thePickerLabelsNoTripReimbursed() throws Exception {
		StubServer.get().store().bought.add("109");
		login("lisi", "lisi888");
		endedTrip();
		ActivityController<TrackFreeApplyFillActivity> f = Robolectric.buildActivity(TrackFreeApplyFillActivity.class,
				new Intent().putExtra("fun_id", "109")).setup();
		// the form's rows are built once the company's fields of 109 have come
		StartTestSupport.waitFor(() -> f.get().findInfoItem("approval_id") != null);
		TabButtonAdapter tabs = f.get().getTabButtonAdapter();
		tabs.performTabButtonClick(tabs.findTabButtonInfo(R.string.track_add_track), 0, null);
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, TrackActivity.class));
		ActivityController<TrackActivity> picker = Robolectric.buildActivity(TrackActivity.class, next).setup();
		ListView lv = picker.get().getListView();
		StartTestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount()
				&& lv.getAdapter().getItem(lv.getHeaderViewsCount()) instanceof Track);
		assertEquals(1, ((Track) lv.getAdapter().getItem(lv.getHeaderViewsCount())).status);
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertTrue(row.findViewById(R.id.t_submit_flag).getVisibility() != View.VISIBLE);
		picker.pause().stop().destroy();
		f.pause().stop().destroy();
	}

	// the company's own fields of the trip costs (function 301) are asked on a cost's form and shown
	// when it is reopened; those of the applications (109) are shown on the application's detail
	@Test
	public void theCompanysFieldsOfCostsAndApplicationsAreKept() throws Exception {
		StubServer.get().store().bought.add("109");
		com.google.gson.JsonObject fields = ((com.google.gson.JsonObject) org.robolectric.util.ReflectionHelpers.getField(StubServer.get().store(), "seed")).getAsJsonObject("fields");
		fields.add("301", com.google.gson.JsonParser.parseString("{\"servertime\": 1766000000, \"list\": ["
				+ "{\"name\": \"ext_1\", \"alias\": \"费用说明\", \"type\": \"textarea\", \"is_must\": true, \"is_use\": true, \"is_system\": false}, "
				+ "{\"name\": \"ext_2\", \"alias\": \"票据照片\", \"type\": \"pic\", \"is_must\": false, \"is_use\": true, \"is_system\": false}, "
				+ "{\"name\": \"ext_3\", \"alias\": \"发生日期\", \"type\": \"date\", \"is_must\": false, \"is_use\": true, \"is_system\": false}]}"));
		fields.add("109", com.google.gson.JsonParser.parseString("{\"servertime\": 1766000000, \"list\": ["
				+ "{\"name\": \"cost_money\", \"alias\": \"总金额\", \"type\": \"text\", \"is_must\": false, \"is_use\": true, \"is_system\": true}, "
				+ "{\"name\": \"ext_1\", \"alias\": \"出车事由\", \"type\": \"textarea\", \"is_must\": false, \"is_use\": true, \"is_system\": false}]}"));
		login("lisi", "lisi888");
		String id = endedTrip();
		Intent trip = new Intent().putExtra("id", id).putExtra("fun_id", "110");
		ActivityController<TrackDetailActivity> d = Robolectric.buildActivity(TrackDetailActivity.class, trip).setup();
		TrackCostActivity cost = costForm(d.get(), R.id.tv_add);
		StartTestSupport.waitFor(() -> cost.findInfoItem("ext_3") != null);
		// 费用说明 is asked for
		cost.setDataContext("money", new DataContext("8", "8"));
		assertFalse(cost.requestSubmit());
		cost.setDataContext("ext_1", new DataContext("高速过路", "高速过路"));
		assertTrue(cost.requestSubmit());
		StartTestSupport.waitFor(cost::isFinishing);
		ActivityController<TrackDetailActivity> again = Robolectric.buildActivity(TrackDetailActivity.class, trip).setup();
		TrackCostActivity reopened = costForm(again.get(), R.id.iv_edit);
		StartTestSupport.waitFor(() -> reopened.findInfoItem("ext_1") != null);
		assertEquals("高速过路", reopened.findInfoItem("ext_1").mInfo);
		reopened.finish();
		// applied for from the trip; its screens are closed (they would reload the trip once it is applied for)
		again.get().findViewById(R.id.free_apply).performClick();
		again.pause().stop().destroy();
		d.pause().stop().destroy();
		ActivityController<TrackFreeApplyFillActivity> f = Robolectric.buildActivity(TrackFreeApplyFillActivity.class, StartTestSupport.nextStarted()).setup();
		ListView form = f.get().getListView();
		StartTestSupport.waitFor(() -> f.get().findInfoItem("ext_1") != null && java.util.stream.IntStream.range(0, form.getCount())
				.anyMatch(i -> form.getItemAtPosition(i) instanceof Track));
		f.get().setDataContext("approval_id", new DataContext("10001", "张经理"));
		f.get().setDataContext("ext_1", new DataContext("拜访客户", "拜访客户"));
		assertTrue(f.get().requestSubmit());
		StartTestSupport.waitFor(() -> f.get().isFinishing());
		String apply = TripStopTest.run(TrackURLs.RecordDetail, new HttpMapValueBuilder().put("id", id)).getJSONObject("data").getString("driving_reimbursement_id");
		ActivityController<TrackExpenseDetailActivity> e = Robolectric.buildActivity(TrackExpenseDetailActivity.class,
				new Intent().putExtra("fun_id", "109").putExtra("id", apply)).setup();
		StartTestSupport.waitFor(() -> e.get().findInfoItem("ext_1") != null && "拜访客户".equals(e.get().findInfoItem("ext_1").mInfo));
		e.pause().stop().destroy();
		f.pause().stop().destroy();
	}
}

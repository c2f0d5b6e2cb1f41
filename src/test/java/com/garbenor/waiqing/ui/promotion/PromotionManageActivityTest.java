package com.garbenor.waiqing.ui.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.draft.DraftFillTest;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionManageActivity;
import com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionManageFillActivity;
import com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionManageFillSummaryActivity;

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
 * Promotion management: the promotions (/sales/promotion) are listed; the person in
 * charge of an ended one fills its summary (/sales/promotionsumma), which then shows in its row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class PromotionManageActivityTest {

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
	public void listsPromotionsAndTheSummaryFilledShowsInTheRow() throws Exception {
		PromotionManageActivity a = openList();
		final ListAdapter adapter = a.getListView().getAdapter();
		StartTestSupport.waitFor(() -> adapter.getCount() >= 1 && adapter.getItem(0) instanceof Promotion);
		View row = adapter.getView(0, null, a.getListView());
		assertTrue(((TextView) row.findViewById(R.id.tvName)).getText().toString().endsWith("夏季饮料买赠"));
		assertEquals("the ended promotion asks its person in charge for a summary",
				View.VISIBLE, row.findViewById(R.id.tvFillSummary).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.viewSummary).getVisibility());

		row.findViewById(R.id.tvFillSummary).performClick();
		Intent fill = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(fill, PromotionManageFillSummaryActivity.class));
		PromotionManageFillSummaryActivity f = Robolectric.buildActivity(PromotionManageFillSummaryActivity.class, fill).setup().get();
		assertFalse("the amounts are required", f.requestSubmit());
		f.setDataContext("sale_price", new DataContext("12000", "12000"));
		f.setDataContext("promotion_price", new DataContext("800", "800"));
		f.setDataContext("summary", new DataContext("销量翻倍", "销量翻倍"));
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> f.isFinishing());

		Promotion p = (Promotion) adapter.getItem(0);
		assertTrue(p.mSummary.has_fill);
		row = adapter.getView(0, null, a.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.viewSummary).getVisibility());
		assertEquals("¥12000", ((TextView) row.findViewById(R.id.tvTotalSales)).getText().toString());
		// the server keeps it: the list asked again shows it
		AndroidEventManager.getInstance().registerEventRunner("/sales/promotion",
				new SimpleGetListRunner<Promotion>("/sales/promotion", Promotion.class));
		List<?> again = (List<?>) AndroidEventManager.getInstance().runEvent("/sales/promotion", new HashMap<String, String>()).getReturnParamAtIndex(0);
		assertEquals("800", ((Promotion) again.get(0)).mSummary.promotion_price);
	}

	// a summary saved as a draft shows on its promotion and continues with its values
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aSummaryDraftShowsOnItsPromotionAndContinues() throws Exception {
		PromotionManageActivity a = openList();
		final ListAdapter adapter = a.getListView().getAdapter();
		StartTestSupport.waitFor(() -> adapter.getCount() >= 1 && adapter.getItem(0) instanceof Promotion);
		adapter.getView(0, null, a.getListView()).findViewById(R.id.tvFillSummary).performClick();
		PromotionManageFillSummaryActivity f = Robolectric.buildActivity(PromotionManageFillSummaryActivity.class, StartTestSupport.nextStarted()).setup().get();
		f.setDataContext("sale_price", new DataContext("12000", "12000"));
		f.setDataContext("sale_info", new DataContext("买二赠一", "买二赠一"));
		DraftFillTest.saveDraft(f);

		View row = adapter.getView(0, null, a.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.viewSummary).getVisibility());
		assertEquals("¥12000", ((TextView) row.findViewById(R.id.tvTotalSales)).getText().toString());
		row.findViewById(R.id.tvModifySummary).performClick();
		PromotionManageFillSummaryActivity b = Robolectric.buildActivity(PromotionManageFillSummaryActivity.class, StartTestSupport.nextStarted()).setup().get();
		assertEquals("买二赠一", b.getDataContext("sale_info").showString);
		b.setDataContext("promotion_price", new DataContext("800", "800"));
		assertTrue(b.requestSubmit());
		StartTestSupport.waitFor(() -> b.isFinishing());
		assertTrue(((Promotion) adapter.getItem(0)).mSummary.has_fill);
	}

	@Test
	public void aSummaryWaitsForThePromotionsEnd() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		AndroidEventManager.getInstance().registerEventRunner("/sales/promotionadd", new com.garbenor.core.http.impl.SimpleRunner("/sales/promotionadd"));
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("name", "年货节");
		values.put("start_time", String.valueOf(now - 86400));
		values.put("end_time", String.valueOf(now + 10 * 86400));
		values.put("uid", "10001");
		values.put("charge_uid", "10001");
		assertTrue(AndroidEventManager.getInstance().runEvent("/sales/promotionadd", values).isSuccess());

		PromotionManageActivity a = openList();
		final ListAdapter adapter = a.getListView().getAdapter();
		StartTestSupport.waitFor(() -> adapter.getCount() >= 2 && adapter.getItem(0) instanceof Promotion);
		int at = 0;
		while (!"年货节".equals(((Promotion) adapter.getItem(at)).name)) {
			at++;
		}
		assertEquals("in progress", 2, ((Promotion) adapter.getItem(at)).status);
		View row = adapter.getView(at, null, a.getListView());
		row.findViewById(R.id.tvFillSummary).performClick();
		assertEquals("no summary form while the promotion runs", null, org.robolectric.Shadows.shadowOf(a).getNextStartedActivity());
		android.app.AlertDialog told = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.promotion_not_finish),
				org.robolectric.Shadows.shadowOf(told).getMessage().toString());
	}

	// its creator's 修改 opens with the promotion's values and stores the change under its id
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aPromotionsModifyOpensWithItsValuesAndStoresTheChange() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		String pic = "http://127.0.0.1/p.jpg";
		String id = new org.json.JSONObject(StartTestSupport.post("/sales/promotionadd", "name", "年货节", "budget", "3000",
				"explain", "满百减十", "pics", "[\"" + pic + "\"]", "start_time", String.valueOf(now - 86400),
				"end_time", String.valueOf(now + 10 * 86400), "charge_uid", "10001").getReturnParamAtIndex(0).toString())
				.getJSONObject("data").getString("id");
		PromotionManageActivity a = openList();
		final ListAdapter adapter = a.getListView().getAdapter();
		StartTestSupport.waitFor(() -> adapter.getCount() >= 2 && adapter.getItem(0) instanceof Promotion);
		adapter.getView(0, null, a.getListView()).findViewById(R.id.tvModifyPromotion).performClick();
		PromotionManageFillActivity f = Robolectric.buildActivity(PromotionManageFillActivity.class, StartTestSupport.nextStarted()).setup().get();
		assertEquals("年货节", f.getDataContext("name").showString);
		assertEquals("3000", f.getDataContext("budget").showString);
		assertEquals("满百减十", f.getDataContext("explain").showString);
		assertEquals(java.util.Collections.singletonList(pic), PhotoFieldsItem.getPhotos(f.getDataContext("pics")));
		f.setDataContext("budget", new DataContext("8000", "8000"));
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> f.isFinishing());

		AndroidEventManager.getInstance().registerEventRunner("/sales/promotion",
				new SimpleGetListRunner<Promotion>("/sales/promotion", Promotion.class));
		List<?> again = (List<?>) AndroidEventManager.getInstance().runEvent("/sales/promotion", new HashMap<String, String>()).getReturnParamAtIndex(0);
		assertEquals("one promotion, changed", 2, again.size());
		Promotion p = (Promotion) again.get(0);
		assertEquals(id, p.getId());
		assertEquals("8000", p.budget);
		assertEquals(now - 86400, p.start_time);
		StartTestSupport.waitFor(() -> "8000".equals(((Promotion) adapter.getItem(0)).budget));
	}

	// a promotion added through the screen is listed with its adder in charge of it and as its creator
	@Test
	@Config(qualifiers = "zh-rCN")
	public void aNewPromotionShowsItsAdderAsInChargeAndCreator() throws Exception {
		PromotionManageActivity a = openList();
		com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter tabs = a.getTabButtonAdapter();
		tabs.performTabButtonClick(tabs.getVisibleItems().get(0), 0, null);
		PromotionManageFillActivity f = Robolectric.buildActivity(PromotionManageFillActivity.class, StartTestSupport.nextStarted()).setup().get();
		f.setDataContext("name", new DataContext("年货节", "年货节"));
		f.setDataContext("budget", new DataContext("3000", "3000"));
		for (String id : new String[] {"time-start", "time-end"}) {
			f.onItemClick(null, f.findInfoItem(id), null);
			((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		}
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> f.isFinishing());

		// the list opened again
		PromotionManageActivity b = openList();
		final ListAdapter adapter = b.getListView().getAdapter();
		StartTestSupport.waitFor(() -> adapter.getCount() >= 2 && adapter.getItem(1) instanceof Promotion);
		int at = "年货节".equals(((Promotion) adapter.getItem(0)).name) ? 0 : 1;
		View row = adapter.getView(at, null, b.getListView());
		assertEquals("负责人：张经理", ((TextView) row.findViewById(R.id.tvChargePerson)).getText().toString());
		assertEquals("创建人：张经理", ((TextView) row.findViewById(R.id.tvCreatePerson)).getText().toString());
	}

	/** 促销管理 (fun 38) opened, its list asked for. */
	static PromotionManageActivity openList() {
		Intent intent = new Intent(XApplication.getApplication(), PromotionManageActivity.class).putExtra("fun_id", "38");
		return Robolectric.buildActivity(PromotionManageActivity.class, intent).setup().get();
	}
}

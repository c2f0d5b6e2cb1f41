package com.garbenor.waiqing.ui.a.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.ui.report.order.Order;
import com.garbenor.waiqing.ui.clientvisit.PlanVisitAddActivity;
import com.garbenor.waiqing.ui.report.arrival.ArrivalOkActivity;
import com.garbenor.waiqing.ui.report.order.OrderActivity;
import com.garbenor.waiqing.ui.report.order.OrderConfirmActivity;
import com.garbenor.waiqing.ui.report.order.OrderFillActivity;
import com.garbenor.waiqing.ui.report.storage.Storage;
import com.garbenor.waiqing.ui.report.storage.StorageActivity;
import com.garbenor.waiqing.ui.report.storage.StorageFillActivity;
import com.garbenor.waiqing.ui.report.summary.Summary;
import com.garbenor.waiqing.ui.report.summary.SummaryActivity;
import com.garbenor.waiqing.ui.report.summary.SummaryFillActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drafts of a function that keeps them (promotions, 38): a form is saved as a draft, reopened
 * from it with its values, and submitting it uses the draft up.
 */
@RunWith(RobolectricTestRunner.class)
public class DraftFillTest {

	/** A form of the function with one text field, posting to the stub's echo page. */
	public static class PromotionFillActivity extends FillActivity {
		@Override
		protected void onAddFieldsItem() {
			setFillEventCode("/wq_web_h5/echo", null, null);
			new SimpleFieldsItem("title", "标题").setUseEdit().setCanEmpty(false)
					.setValuesDataContextCreator(new SimpleValuesDataContextCreator("title")).addToBuild(this);
		}
	}

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		com.garbenor.waiqing.function.FunctionManager.getFunctionConfiguration("38").setHasDraft(false);
		StartTestSupport.tearDown();
	}

	@Test
	public void aDraftIsSavedReopenedAndUsedUpBySubmitting() throws Exception {
		// promotions keep drafts (CommonModulesPlugin, not yet in the build, registers them so)
		com.garbenor.waiqing.function.FunctionManager.getFunctionConfiguration("38").setHasDraft(true);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PromotionFillActivity.class).putExtra("fun_id", "38");
		PromotionFillActivity a = Robolectric.buildActivity(PromotionFillActivity.class, i).setup().get();
		a.setDataContext("title", new DataContext("端午促销", "端午促销"));
		saveDraft(a);
		DraftHandler drafts = a.getDraftHandler();
		List<BaseItem> kept = drafts.readDrafts(BaseItem.class);
		assertEquals(1, kept.size());

		PromotionFillActivity b = Robolectric.buildActivity(PromotionFillActivity.class,
				new Intent(i).putExtra("draft", kept.get(0))).setup().get();
		assertEquals("端午促销", b.getDataContext("title").showString);
		assertNotNull(b.getTabButtonAdapter().findTabButtonInfo("draft_delete"));
		assertTrue(b.requestSubmit());
		StartTestSupport.waitFor(() -> b.isSubmitSuccess());
		assertEquals(0, drafts.readDrafts(BaseItem.class).size());
	}

	// the visit summary list offers a saved draft, with the button sending all drafts
	@Test
	public void aSavedSummaryDraftIsListed() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SummaryFillActivity.class).putExtra("fun_id", "29");
		SummaryFillActivity a = Robolectric.buildActivity(SummaryFillActivity.class, i).setup().get();
		a.setDataContext("cli_id", new DataContext("501", "华联超市（朝阳店）"));
		saveDraft(a);
		SummaryActivity list = Robolectric.buildActivity(SummaryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("fun_id", "29")).setup().get();
		assertEquals(1, list.getPlugins(DraftAllUploadListActivityPlugin.class).size());
		draftRow(list.getListView(), Summary.class);
	}
	// a storage report's draft is listed at its time and reopens from the list with its
	// client's and goods' names
	@Test
	public void aReportDraftReopensFromItsListWithItsNames() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StorageFillActivity.class).putExtra("fun_id", "13");
		StorageFillActivity a = Robolectric.buildActivity(StorageFillActivity.class, i).setup().get();
		a.setDataContextUpdateUI("cli_id", new DataContext("501", "华联超市（朝阳店）"));
		addGoods(a, new Goods("801", "矿泉水"));
		long saved = System.currentTimeMillis() / 1000;
		saveDraft(a);
		StorageActivity list = Robolectric.buildActivity(StorageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), StorageActivity.class).putExtra("fun_id", "13")).setup().get();
		Storage draft = draftRow(list.getListView(), Storage.class);
		assertTrue(Math.abs(draft.time - saved) < 60);
		list.onItemClick(null, draft, null);
		StorageFillActivity b = Robolectric.buildActivity(StorageFillActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("华联超市（朝阳店）", b.getDataContext("cli_id").showString);
		assertTrue(namesGoods(b, "矿泉水"));
		b.getDraftHandler().deleteDraft(Storage.class, draft.getId());
	}

	// an order's draft reopens from its list with its goods row named
	@Test
	public void anOrderDraftReopensWithItsGoodsNamed() throws Exception {
		Goods water = new Goods("801", "矿泉水");
		water.price = "60";
		saveDraft(orderOf(water));
		OrderActivity list = Robolectric.buildActivity(OrderActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("fun_id", "12")).setup().get();
		Order draft = draftRow(list.getListView(), Order.class);
		list.onItemClick(null, draft, null);
		OrderFillActivity b = Robolectric.buildActivity(OrderFillActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertTrue(namesGoods(b, "矿泉水"));
		b.getDraftHandler().deleteDraft(Order.class, draft.getId());
	}

	// the order's confirm and arrival forms and the visit plan's form read no draft back,
	// so offer no 存草稿
	@Test
	public void formsReadingNoDraftOfferNone() throws Exception {
		OrderFillActivity a = orderOf(new Goods("801", "矿泉水"));
		assertTrue(a.requestSubmit());
		for (FillActivity f : new FillActivity[] {
				Robolectric.buildActivity(OrderConfirmActivity.class, shadowOf(a).getNextStartedActivity()).setup().get(),
				Robolectric.buildActivity(ArrivalOkActivity.class, new Intent(a.getIntent()).putExtra("id", "10023")).setup().get(),
				Robolectric.buildActivity(PlanVisitAddActivity.class, new Intent().putExtra("fun_id", "8")).setup().get() }) {
			assertNull(f.getTabButtonAdapter().findTabButtonInfo(R.string.draft_save));
		}
	}

	/** fun 12's order form for 华联超市 with the goods row. */
	private static OrderFillActivity orderOf(Goods goods) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderFillActivity.class).putExtra("fun_id", "12");
		OrderFillActivity a = Robolectric.buildActivity(OrderFillActivity.class, i).setup().get();
		a.setDataContextUpdateUI("cli_id", new DataContext("501", "华联超市（朝阳店）"));
		addGoods(a, goods);
		return a;
	}

	/** A report list's draft row of the kind, once the list shows it. */
	@SuppressWarnings("unchecked")
	public static <T extends Report> T draftRow(android.widget.ListView list, Class<T> kind) throws Exception {
		final Report[] draft = new Report[1];
		StartTestSupport.waitFor(() -> {
			android.widget.ListAdapter rows = list.getAdapter();
			for (int n = 0; rows != null && n < rows.getCount(); n++) {
				if (kind.isInstance(rows.getItem(n)) && ((Report) rows.getItem(n)).isDraft()) {
					draft[0] = (Report) rows.getItem(n);
				}
			}
			return draft[0] != null;
		});
		return (T) draft[0];
	}

	/** The form's 存草稿 tapped. */
	public static void saveDraft(FillActivity a) {
		a.getTabButtonAdapter().performTabButtonClick(a.getTabButtonAdapter().findTabButtonInfo(R.string.draft_save), 0, null);
	}

	/** The goods added as a row of the report form (under its creator's key), as its goods picker answers. */
	public static void addGoods(FillActivity a, Goods goods) {
		((InfoItemGroupFieldsItem) a.getFieldsItem(((ReportFillActivity) a).getReportInfoItemGroupCreator().getSubDataskey())).requestAdd();
		ArrayList<Goods> chosen = new ArrayList<Goods>();
		chosen.add(goods);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("result", new DataContext(goods.getId(), "", chosen)));
	}

	/** Whether a row of the form names the goods. */
	private static boolean namesGoods(FillActivity a, String goods) {
		for (FieldsItem fi : a.getAllFieldsItem()) {
			if (String.valueOf(fi.getName()).contains(goods)) {
				return true;
			}
		}
		return false;
	}
}

package com.garbenor.waiqing.ui.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.promotion.promotioninspection.PromotionInspectionActivity;
import com.garbenor.waiqing.ui.promotion.promotioninspection.PromotionInspectionLookPhotosActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Promotion inspection (fun 39): the function's screen lists the promotions to inspect
 * (/sales/promotion); an inspection's photos are shown with their kind (activity, shelf row, end
 * socket) before the page count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class PromotionInspectionTest {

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
	public void listsThePromotionsAndNamesEachPhotosKind() throws Exception {
		assertEquals(PromotionInspectionActivity.class, FunctionManager.getFunctionConfiguration("39").getTabActivityClass());
		Intent intent = new Intent(WQApplication.getApplication(), PromotionInspectionActivity.class).putExtra("fun_id", "39");
		PromotionInspectionActivity a = StartTestSupport.open(Robolectric.buildActivity(PromotionInspectionActivity.class, intent));
		final ListAdapter rows = a.getListView().getAdapter();
		StartTestSupport.waitFor(() -> rows.getCount() >= 1 && rows.getItem(0) instanceof Promotion);
		assertEquals("1101", ((Promotion) rows.getItem(0)).getId());

		PromotionInspectionLookPhotosActivity.launch(a, Arrays.asList("a.png", "b.png"), null, Arrays.asList("c.png"), "a.png");
		Intent photos = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(photos, PromotionInspectionLookPhotosActivity.class));
		PromotionInspectionLookPhotosActivity p = StartTestSupport.open(Robolectric.buildActivity(PromotionInspectionLookPhotosActivity.class, photos));
		p.onPageSelected(2);
		assertEquals("端架(3/3)", p.getTextViewTitle().getText().toString());
		p.onPageSelected(1);
		assertEquals("促销活动(2/3)", p.getTextViewTitle().getText().toString());
	}
}

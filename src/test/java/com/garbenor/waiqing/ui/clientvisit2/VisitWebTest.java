package com.garbenor.waiqing.ui.clientvisit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.jsbridge.BridgePage;
import com.garbenor.jsbridge.BridgeWebView;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter.TabButtonInfo;
import com.garbenor.waiqing.ui.report.order.OrderFillActivity;
import com.garbenor.waiqing.ui.report.storage.StorageFillActivity;
import com.garbenor.web.XWebViewActivity;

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
 * The H5 visit (fun 112): its visit page, and the bridge functions the page calls to pick clients
 * for a plan and to start a business report of the visited client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class VisitWebTest {

	private String mBase;

	@Before
	public void setUp() throws Exception {
		mBase = StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	static BridgeWebView webView(View v) {
		if (v instanceof BridgeWebView) {
			return (BridgeWebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			BridgeWebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	public static View text(View v, String prefix) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = text(((ViewGroup) v).getChildAt(i), prefix);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void theFunctionsFormIsTheClientsVisitPage() throws Exception {
		assertEquals(ClientVisitByWebActivity.class, FunctionManager.getFunctionConfiguration("112").getFillActivityClass());
		ActivityController<ClientVisitByWebActivity> c = Robolectric.buildActivity(ClientVisitByWebActivity.class,
				new Intent().putExtra("fun_id", "112").putExtra("cli_id", "502")).setup();
		String url = loaded(c.get(), "/visit/502");
		// the H5 site's visit page of the client, opened with the user's token
		assertTrue(url, url.contains("wq_token="));
		c.pause().stop().destroy();
	}

	/** The H5 page the screen loaded: at the H5 host (waiqing.h5), with the path, and served as a page. */
	String loaded(android.app.Activity a, String path) throws Exception {
		String url = shadowOf((android.webkit.WebView) webView(a.getWindow().getDecorView()).getView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith(mBase + "/wq_web_h5" + path + "?"));
		assertTrue(new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8").contains("<html>"));
		return url;
	}

	// the plan calendar and the inspection records load at the H5 host, and their bridge calls run
	@Test
	public void thePlanAndInspectionPagesLoadAndCallTheApp() throws Exception {
		ActivityController<PlanVisitByWebActivity> p = Robolectric.buildActivity(PlanVisitByWebActivity.class,
				new Intent().putExtra("fun_id", "113")).setup();
		loaded(p.get(), "/visit-plan");
		p.pause().stop().destroy();
		ActivityController<com.garbenor.waiqing.xunjian.XunJianActivity> c = Robolectric.buildActivity(
				com.garbenor.waiqing.xunjian.XunJianActivity.class, new Intent().putExtra("fun_id", "116")).setup();
		loaded(c.get(), "/verb-schedule/record");
		new BridgePage(mBase, webView(c.get().getWindow().getDecorView()), "xb_wq_clientvisit_order_add",
				"{\"client_id\":\"502\",\"client_name\":\"物美便利店（海淀店）\",\"new_visit_id\":\"801\"}");
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), OrderFillActivity.class));
		c.pause().stop().destroy();
	}

	@Test
	public void aColdVisitStartsFromThePlanCalendar() throws Exception {
		ActivityController<PlanVisitActivity> c = Robolectric.buildActivity(PlanVisitActivity.class,
				new Intent().putExtra("fun_id", "112")).setup();
		PlanVisitActivity a = c.get();
		String cold = a.getString(com.garbenor.waiqing.ui.common_module.R.string.visit_cold);
		// offered once the server names a cold visit process
		StartTestSupport.waitFor(() -> text(a.getWindow().getDecorView(), cold) != null);
		((View) text(a.getWindow().getDecorView(), cold).getParent()).performClick();
		Intent it = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(it, XWebViewActivity.class));
		// the cold visit page loads at the H5 host
		ActivityController<XWebViewActivity> w = Robolectric.buildActivity(XWebViewActivity.class, it).setup();
		loaded(w.get(), "/visit/cold");
		w.pause().stop().destroy();
		c.pause().stop().destroy();
	}

	@Test
	public void thePagePicksClientsForAPlan() throws Exception {
		ActivityController<XWebViewActivity> c = Robolectric.buildActivity(XWebViewActivity.class,
				new Intent().putExtra(XWebViewActivity.Extra_Url, mBase + "/files/bridge.html")).setup();
		XWebViewActivity web = c.get();
		BridgePage page = new BridgePage(mBase, webView(web.getWindow().getDecorView()), "xb_wq_clientvisit_select_client",
				"{\"multichoose\":true,\"uid\":\"10002\",\"data\":[]}");
		Intent it = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(it, SelectClientActivity.class));
		ActivityController<SelectClientActivity> sc = Robolectric.buildActivity(SelectClientActivity.class, it).setup();
		SelectClientActivity choose = sc.get();
		ListView lv = choose.getListView();
		StartTestSupport.waitFor(() -> client(lv, "503") >= 0);
		int pos = client(lv, "503");
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		text(choose.getWindow().getDecorView(), choose.getString(com.garbenor.waiqing.ui.common_module.R.string.ok) + "(1)").performClick();
		assertTrue(choose.isFinishing());
		shadowOf(web).receiveResult(it, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		StartTestSupport.waitFor(() -> page.answer() != null);
		JSONObject chosen = new JSONObject(page.answer()).getJSONArray("data").getJSONObject(0);
		assertEquals("503", chosen.getString("id"));
		sc.pause().stop().destroy();
		c.pause().stop().destroy();
		StubServer.stop();
	}

	@Test
	public void backingOutOfTheClientChooserAnswersNoClient() throws Exception {
		ActivityController<XWebViewActivity> c = Robolectric.buildActivity(XWebViewActivity.class,
				new Intent().putExtra(XWebViewActivity.Extra_Url, mBase + "/files/bridge.html")).setup();
		BridgePage page = new BridgePage(mBase, webView(c.get().getWindow().getDecorView()), "xb_wq_clientvisit_select_client",
				"{\"data\":[]}");
		shadowOf(c.get()).receiveResult(StartTestSupport.nextStarted(), Activity.RESULT_CANCELED, null);
		StartTestSupport.waitFor(() -> page.answer() != null);
		assertEquals(0, new JSONObject(page.answer()).getJSONArray("data").length());
		c.pause().stop().destroy();
	}

	public static int client(ListView lv, String id) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof Company && id.equals(((Company) lv.getAdapter().getItem(i)).getId())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void thePageStartsAnOrderOfTheVisitedClient() throws Exception {
		// in a new session (after a logout) too
		WQApplication.logout();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		ActivityController<XWebViewActivity> c = Robolectric.buildActivity(XWebViewActivity.class,
				new Intent().putExtra(XWebViewActivity.Extra_Url, mBase + "/files/bridge.html")).setup();
		new BridgePage(mBase, webView(c.get().getWindow().getDecorView()), "xb_wq_clientvisit_order_add",
				"{\"client_id\":\"502\",\"client_name\":\"物美便利店（海淀店）\",\"new_visit_id\":\"801\"}");
		Intent it = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(it, OrderFillActivity.class));
		assertEquals("12", it.getStringExtra("fun_id"));
		assertEquals("502", ((PatrolParams) it.getSerializableExtra(PatrolParams.Extra_Intent)).cli_id);
		c.pause().stop().destroy();
	}

	// a report started from the visit page offers no draft; the same form from its function does
	@Test
	public void thePagesStorageReportOffersNoDraft() throws Exception {
		ActivityController<XWebViewActivity> c = Robolectric.buildActivity(XWebViewActivity.class,
				new Intent().putExtra(XWebViewActivity.Extra_Url, mBase + "/files/bridge.html")).setup();
		new BridgePage(mBase, webView(c.get().getWindow().getDecorView()), "xb_wq_clientvisit_storage_add",
				"{\"client_id\":\"502\",\"client_name\":\"物美便利店（海淀店）\",\"new_visit_id\":\"801\"}");
		assertFalse(offersDraft(StartTestSupport.nextStarted()));
		assertTrue(offersDraft(new Intent(c.get(), StorageFillActivity.class).putExtra("fun_id", "13")));
		c.pause().stop().destroy();
	}

	static boolean offersDraft(Intent it) {
		ActivityController<StorageFillActivity> f = Robolectric.buildActivity(StorageFillActivity.class, it).setup();
		boolean offered = false;
		for (TabButtonInfo b : f.get().getTabButtonAdapter().getVisibleItems()) {
			offered |= b.getName().equals(f.get().getString(com.garbenor.waiqing.ui.common_module.R.string.draft_save));
		}
		f.pause().stop().destroy();
		return offered;
	}
}

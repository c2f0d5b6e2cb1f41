package com.garbenor.waiqing.ui.shopinspection;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.clientmanage.analysis.ClientAnalyzeeListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** Inspection coverage: the chart's cover link opens the clients with their visits (/patrol/patrol/cover). */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ShopInspectionCoverTest {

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

	// the chart page whose address the server's path gives (Http_GetWebViewUrl) loads from the server
	@Test
	public void analysisPageLoads() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), ShopInspectionAnalysisActivity.class).putExtra("fun_id", "25");
		ShopInspectionAnalysisActivity a = Robolectric.buildActivity(ShopInspectionAnalysisActivity.class, intent).setup().get();
		org.robolectric.shadows.ShadowWebView web = org.robolectric.Shadows.shadowOf((android.webkit.WebView) a.findViewById(com.garbenor.waiqing_core.R.id.wb));
		StartTestSupport.waitFor(() -> web.getLastLoadedUrl() != null);
		java.net.URL url = new java.net.URL(web.getLastLoadedUrl());
		assertTrue(url.toString(), url.getPath().endsWith("/web/chart/patrol") && url.getQuery().contains("fun_id=25"));
		assertTrue(new String(url.openStream().readAllBytes(), "UTF-8").contains("<html>"));
	}

	@Test
	public void coverLinkListsTheClients() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), ShopInspectionRecordActivity.class).putExtra("fun_id", "25");
		ShopInspectionRecordActivity a = Robolectric.buildActivity(ShopInspectionRecordActivity.class, intent).setup().get();
		assertTrue(((ShopInspectionFunctionConfiguration) FunctionManager.getFunctionConfiguration("25"))
				.onOverrideUrlLoading(a, "xbwq://navigate.native.cli_patrol_cover?uid=10001&uname=admin"));
		Intent list = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(list, ClientAnalyzeeListActivity.class));
		ClientAnalyzeeListActivity l = Robolectric.buildActivity(ClientAnalyzeeListActivity.class, list).setup().get();
		final ListAdapter rows = l.getListView().getAdapter();
		StartTestSupport.waitFor(() -> rows.getCount() >= 2 && rows.getItem(1) != null);
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof com.garbenor.waiqing.activity.fun.BaseItem) {
				ids.add(((com.garbenor.waiqing.activity.fun.BaseItem) rows.getItem(i)).getId());
			}
		}
		assertTrue(ids.toString(), ids.contains("501") && ids.contains("502"));
	}
}

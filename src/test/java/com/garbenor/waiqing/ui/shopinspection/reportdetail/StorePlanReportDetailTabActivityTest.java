package com.garbenor.waiqing.ui.shopinspection.reportdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.locus.TeamLocationTest;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * A store's report detail: the modules of its inspection flow (/patrol/set/showModules)
 * fill the title's menu and the first one's list is shown, as its function's part of fun 26.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class StorePlanReportDetailTabActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		TeamLocationTest.hostChildScreens();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void theFlowsModulesAreListedAndTheFirstOnesListShown() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), StorePlanReportDetailTabActivity.class)
				.putExtra("cli_id", "501").putExtra("patrol_setting_id", "1").putExtra("fun_id", "26");
		ActivityController<StorePlanReportDetailTabActivity> c = Robolectric.buildActivity(StorePlanReportDetailTabActivity.class, intent).setup();
		final StorePlanReportDetailTabActivity a = c.get();
		StartTestSupport.waitFor(() -> a.getCurrentActivity() != null);
		assertEquals(FunUtils.getFunName("26") + "(" + FunUtils.getFunName("12", null) + ")",
				((TextView) a.getBaseScreen().getTextViewTitle()).getText().toString());
		Activity list = a.getCurrentActivity();
		assertEquals("12", list.getIntent().getStringExtra("fun_id"));
		assertEquals("26", list.getIntent().getStringExtra("parent_fun_id"));
		assertEquals("501", list.getIntent().getStringExtra("cli_id"));
		c.pause().stop().destroy();
	}

	// a flow whose modules are none the detail knows shows no modules, and no find button
	@Test
	public void aFlowOfUnknownModulesShowsNoFindButton() throws Exception {
		StubServer.get().store().collection("patrol_sets").get(0).add("modules", JsonParser.parseString("[{\"id\": \"99\", \"name\": \"新模块\"}]"));
		Intent intent = new Intent(WQApplication.getApplication(), StorePlanReportDetailTabActivity.class)
				.putExtra("cli_id", "501").putExtra("patrol_setting_id", "1").putExtra("fun_id", "26");
		final StorePlanReportDetailTabActivity a = Robolectric.buildActivity(StorePlanReportDetailTabActivity.class, intent).setup().get();
		final View find = ReflectionHelpers.getField(a.getFindStyle(), "mListFindButton");
		StartTestSupport.waitFor(() -> find.getVisibility() == View.VISIBLE || !a.getBaseScreen().getTextViewTitle().isClickable());
		assertEquals(View.GONE, find.getVisibility());
	}
}

package com.garbenor.waiqing.ui.approval.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalSearchActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * The generic approval: 李四 submits a request to 张经理, who finds it with the
 * approval search, opens it and passes it; the request is then passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ApprovalCommonTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	static ApplyItem found(ApprovalSearchActivity s) {
		ListAdapter a = s.getListView().getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof ApplyItem) {
				return (ApplyItem) a.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void aRequestIsSubmittedFoundAndPassedByItsApprover() throws Exception {
		ApprovalCommonFillActivity fill = lisisForm();
		// titled as the list's add button that opens it
		assertEquals("通用审批填写", fill.getTextViewTitle().getText().toString());
		fill.setDataContext("approval_id", new DataContext("10001", "张经理"));
		// the function's fields: its reason must be filled
		assertTrue(!fill.requestSubmit());
		assertEquals("请填写申请事由", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		fill.setDataContext("ext_1", new DataContext("外出采购", "外出采购"));
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());

		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		ApprovalSearchActivity s = Robolectric.buildActivity(ApprovalSearchActivity.class,
				new Intent().putExtra("fun_id", "106").putExtra("title", "搜索")).setup().get();
		((EditText) s.findViewById(com.garbenor.waiqing_core.R.id.etSearch)).setText("李四");
		s.findViewById(com.garbenor.waiqing_core.R.id.btnSearch).performClick();
		StartTestSupport.waitFor(() -> found(s) != null);
		ApplyItem item = found(s);
		assertEquals("李四", item.uname);
		assertEquals("2", item.status);
		assertEquals("通用审批", item.getTypeContent());
		// listed by the day it was sent
		assertEquals(new java.text.SimpleDateFormat("MM月dd日").format(new java.util.Date()), item.getApplyInfo().replaceAll("~.*", ""));

		// its detail (the function's registration waits on CommonModulesPlugin, not yet built: opened directly)
		ApprovalCommonDetailActivity d = Robolectric.buildActivity(ApprovalCommonDetailActivity.class,
				new Intent().putExtra("fun_id", "106").putExtra("id", item.getId())).setup().get();
		TabButtonAdapter tabs = d.getTabButtonAdapter();
		StartTestSupport.waitFor(() -> tabs.findTabButtonInfo("pass") != null && tabs.findTabButtonInfo("pass").isVisible());
		// the reason the request was sent with
		StartTestSupport.waitFor(() -> d.findInfoItem("ext_1") != null && "外出采购".equals(d.findInfoItem("ext_1").mInfo));
		tabs.performTabButtonClick(tabs.findTabButtonInfo("pass"), 0, null);
		StartTestSupport.waitFor(() -> "1".equals(((ApplyItem) d.getItem()).status));
		assertTrue(!tabs.findTabButtonInfo("pass").isVisible());
	}

	/** 李四 logged in: the request form, with the function's fields (its reason, ext_1). */
	static ApprovalCommonFillActivity lisisForm() throws Exception {
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		ApprovalCommonFillActivity fill = Robolectric.buildActivity(ApprovalCommonFillActivity.class,
				new Intent().putExtra("fun_id", "106")).setup().get();
		StartTestSupport.waitFor(() -> fill.getFieldsItem("ext_1") != null);
		return fill;
	}

	/** The request last sent with this reason. */
	static JsonObject sent(String reason) {
		JsonObject a = null;
		for (JsonObject o : StubServer.get().store().collection("approvals")) {
			a = o.has("ext_1") && reason.equals(o.get("ext_1").getAsString()) ? o : a;
		}
		return a;
	}

	// the user it is copied to (抄送人) is named on its detail and kept by a modify
	@Test
	public void theCopiedUserIsNamedOnTheDetailAndSentAgainByAModify() throws Exception {
		ApprovalCommonFillActivity fill = lisisForm();
		fill.setDataContext("ext_1", new DataContext("外出采购", "外出采购"));
		fill.setDataContext("cc_to", new DataContext("10003", "王五"));
		fill.setDataContext("approval_id", new DataContext("10001", "张经理"));
		assertTrue(fill.requestSubmit());
		StartTestSupport.waitFor(() -> fill.isFinishing());
		JsonObject a = sent("外出采购");

		ApprovalCommonDetailActivity d = Robolectric.buildActivity(ApprovalCommonDetailActivity.class,
				new Intent().putExtra("fun_id", "106").putExtra("id", a.get("id").getAsString())).setup().get();
		StartTestSupport.waitFor(() -> d.findInfoItem("ext_1") != null && "外出采购".equals(d.findInfoItem("ext_1").mInfo));
		assertEquals("王五", d.findInfoItem("cc_to").mInfo);

		d.launchFillActivity();
		Intent modify = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(modify, ApprovalCommonFillActivity.class));
		ApprovalCommonFillActivity m = Robolectric.buildActivity(ApprovalCommonFillActivity.class, modify).setup().get();
		StartTestSupport.waitFor(() -> m.getDataContext("ext_1") != null && "外出采购".equals(m.getDataContext("ext_1").getId()));
		assertEquals("10003", m.getDataContext("cc_to").getId());
		m.setDataContext("ext_1", new DataContext("外出采购文具", "外出采购文具"));
		assertTrue(m.requestSubmit());
		StartTestSupport.waitFor(() -> m.isFinishing());
		assertEquals("10003", sent("外出采购文具").get("cc_to").getAsString());
	}
}

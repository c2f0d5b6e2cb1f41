package com.garbenor.waiqing.xunjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.function.FunctionManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Inspection schedules in H5 (fun 116): the function's card opens the schedule and the
 * record pages; opened without a page, the screen shows the records.
 */
@RunWith(RobolectricTestRunner.class)
public class XunJianActivityTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	private static android.webkit.WebView webView(android.view.View v) {
		if (v instanceof android.webkit.WebView) {
			return (android.webkit.WebView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.webkit.WebView w = webView(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@Test
	public void cardOpensTheScheduleAndRecordPages() throws Exception {
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
		List<FunctionCardButtonInfo> buttons = new ArrayList<FunctionCardButtonInfo>();
		new XunJianFunctionConfiguration.FunIdPlugin().onCreateFunctionCardButtonInfo("116", home, buttons);
		assertEquals(2, buttons.size());
		buttons.get(0).mOnClickListener.onClick(null);
		Intent schedule = shadowOf(home).getNextStartedActivity();
		assertTrue(schedule.getStringExtra("url").endsWith("/verb-schedule"));
		buttons.get(1).mOnClickListener.onClick(null);
		assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("url").endsWith("/verb-schedule/record"));

		org.robolectric.android.controller.ActivityController<XunJianActivity> screen = Robolectric.buildActivity(XunJianActivity.class).setup();
		XunJianActivity records = screen.get();
		shadowOf(Looper.getMainLooper()).idle();
		String loaded = shadowOf(webView(records.getWindow().getDecorView())).getLastLoadedUrl();
		assertTrue(loaded, loaded.startsWith(com.garbenor.web.XWebViewActivity.getHost() + "/verb-schedule/record"));
		// the page's screen leaves no listener behind
		screen.pause().stop().destroy();
	}
}

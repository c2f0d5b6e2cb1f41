package com.garbenor.waiqing.function.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;
import com.google.gson.JsonObject;
import com.linearlistview.LinearListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** A form's template is chosen from the function's templates in use, before the form opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class TempletListActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void listsTheTemplatesInUseAndReturnsTheChosenOne() throws Exception {
		// the client function, whose forms take a template of type 1
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TempletListActivity.class);
		intent.putExtra("fun_id", "9");
		TempletListActivity a = Robolectric.buildActivity(TempletListActivity.class, intent).setup().get();
		StartTestSupport.waitFor(() -> a.findViewById(R.id.viewActivityBg).getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();

		LinearListView list = (LinearListView) a.findViewById(R.id.llv);
		// the disabled template of the type is left out
		assertEquals(2, list.getChildCount());
		View display = list.getChildAt(1);
		assertEquals("陈列检查模板", ((TextView) display.findViewById(R.id.tvName)).getText().toString());
		display.performClick();
		a.findViewById(R.id.btnOK).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		DataContext chosen = WUtils.getReturnDataContext(shadowOf(a).getResultIntent());
		assertEquals("4", chosen.getId());
		assertTrue(a.isFinishing());
	}

	/** A photo draft (114) whose template matches none of those in use leaves the list to choose from. */
	@Test
	public void aDraftWhoseTemplateIsGoneLeavesTheChoice() throws Exception {
		assertTrue(StartTestSupport.login("wangwu", "wangwu888").isSuccess());
		JsonObject second = new JsonObject();
		second.addProperty("name", "门店拍照模板");
		second.addProperty("type_id", "6");
		second.addProperty("status", 1);
		second.addProperty("num", 0);
		StubServer.get().store().add("templets", second);
		try {
			Bundle datas = new Bundle();
			datas.putString("templateId", "3");
			datas.putSerializable("draft", "draft");
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), TempletListActivity.class);
			intent.putExtra("fun_id", "114");
			intent.putExtra("datas", datas);
			TempletListActivity a = Robolectric.buildActivity(TempletListActivity.class, intent).setup().get();
			LinearListView list = (LinearListView) a.findViewById(R.id.llv);
			StartTestSupport.waitFor(() -> list.getChildCount() == 2);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, a.findViewById(R.id.viewActivityBg).getVisibility());
		} finally {
			StubServer.get().store().collection("templets").remove(second);
		}
	}
}

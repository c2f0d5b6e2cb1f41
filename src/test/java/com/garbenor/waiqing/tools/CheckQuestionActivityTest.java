package com.garbenor.waiqing.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing_core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Self-diagnosis: the network row asks the stub server for the company's API server
 * (it answers, so no A06) while the voice host's name does not resolve (A01); the permission rows
 * each get their own result (the camera one granted).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class CheckQuestionActivityTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void theCheckReportsTheNetworkCodesAndEachPermission() throws Exception {
		StartTestSupport.useStubServer();
		WQSharedPreferenceDefine.setStringValue("com_name", StartTestSupport.Company);
		shadowOf(WQApplication.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<CheckQuestionActivity> c = Robolectric.buildActivity(CheckQuestionActivity.class).setup();
		final CheckQuestionActivity a = c.get();
		a.findViewById(R.id.activity_check_question_tv_check).performClick();
		// a second between the checks: about seven seconds
		for (long end = System.currentTimeMillis() + 30000; done(a) == false && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();

		CheckData network = a.mNetworkAdapter.getAllItem().get(0);
		assertEquals("1", network.checkResult);
		assertTrue(network.checkShowResultStr, network.checkShowResultStr.contains("A01"));
		assertFalse(network.checkShowResultStr, network.checkShowResultStr.contains("A06"));
		// storage, camera, record, overlay, GPS (no MIUI rows here)
		assertEquals(5, a.mConfigAdapter.getCount());
		CheckData camera = a.mConfigAdapter.getAllItem().get(1);
		assertEquals("0", camera.checkResult);
		assertEquals(a.getString(R.string.tools_permission_has_been_set), camera.checkShowResultStr);
		assertEquals("1", a.mConfigAdapter.getAllItem().get(2).checkResult);
		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_check_question_ll_error).getVisibility());
		c.pause().stop().destroy();
	}

	private static boolean done(CheckQuestionActivity a) {
		return a.findViewById(R.id.activity_check_question_ll_error).getVisibility() == View.VISIBLE
				|| a.findViewById(R.id.activity_check_question_ll_complete).getVisibility() == View.VISIBLE;
	}
}

package com.garbenor.waiqing.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.HashMap;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.shopinspection.Record;
import com.garbenor.waiqing.ui.shopinspection.StoreSignActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/**
 * The offline store plan: with today's plan downloaded, the offline functions'
 * inspection row opens the plan kept on the phone (the screen asks no server for it), whose sign
 * button opens a store's sign screen, going on to its inspection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class OfflineStorePlanActivityTest {

	private ActivityController<OfflineFunctionActivity> mFunctions;
	private ActivityController<OfflineStorePlanActivity> mPlan;
	private ActivityController<StoreSignActivity> mSign;

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		StubServer.get().store().bought.add("25");
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		OfflineManager.getInstance().deleteDownloadData("/offline/downpatrol");
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : new ActivityController<?>[] {mFunctions, mPlan, mSign}) {
			if (c != null) {
				c.pause().stop().destroy();
			}
		}
		// the phone's store outlives a test
		OfflineManager.getInstance().deleteDownloadData("/offline/downpatrol");
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	@Test
	public void todaysStoresAreOpenedOfflineToSignIn() throws Exception {
		assertTrue(AndroidEventManager.getInstance().runEvent(OfflineManager.Event_Download, "/offline/downpatrol").isSuccess());

		mFunctions = Robolectric.buildActivity(OfflineFunctionActivity.class).setup();
		ViewGroup rows = (ViewGroup) mFunctions.get().findViewById(R.id.layoutItems);
		View inspection = null;
		for (int i = 0; i < rows.getChildCount(); i++) {
			if ("25".equals(((FunctionInfo) rows.getChildAt(i).getTag()).getId())) {
				inspection = rows.getChildAt(i);
			}
		}
		inspection.performClick();
		Intent intent = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(intent, OfflineStorePlanActivity.class));
		mPlan = Robolectric.buildActivity(OfflineStorePlanActivity.class, intent).setup();
		final OfflineStorePlanActivity plan = mPlan.get();
		final ListAdapter list = plan.getListView().getAdapter();
		final Record[] store = new Record[1];
		StartTestSupport.waitFor(() -> {
			for (int i = 0; i < list.getCount(); i++) {
				if (list.getItem(i) instanceof Record && "701".equals(((Record) list.getItem(i)).getId())) {
					store[0] = (Record) list.getItem(i);
				}
			}
			return store[0] != null;
		});

		plan.onChildViewClicked(null, store[0], R.id.btRegister, null);
		Intent sign = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(sign, StoreSignActivity.class));
		assertTrue("the inspection follows the sign", sign.getBooleanExtra("jump", false));
		PatrolParams params = (PatrolParams) sign.getSerializableExtra("patrol");
		assertEquals("701", params.patrol_cli_id);
		assertEquals("501", params.cli_id);
		// 确定签到 with no photo keeps the sign on the phone
		mSign = Robolectric.buildActivity(StoreSignActivity.class, sign).setup();
		mSign.get().findViewById(R.id.btnOK).performClick();
		StartTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(mSign.get().getString(R.string.offline_save_success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A kept report of another day waits for upload; deleted, the screen no longer holds it as kept. */
	@Test
	public void aDeletedWaitingReportIsNoLongerKept() throws Exception {
		mPlan = Robolectric.buildActivity(OfflineStorePlanActivity.class, new Intent(WQApplication.getApplication(), OfflineStorePlanActivity.class)
				.putExtras(FunUtils.buildOfflineBundle(WQApplication.getFunctionInfo("25")))).setup();
		HashMap<String, String> values = new HashMap<String, String>();
		// a sign of another day in a store out of the plan: its time in seconds is its id
		values.put("time", "1700000000");
		values.put("pat_cli_id", "1700000000");
		OfflineManager.getInstance().saveUploadData("25", "1700000000", values);
		StartTestSupport.waitFor(() -> mPlan.get().getSetAdapter().getCount() == 1);
		Record waiting = mPlan.get().getSetAdapter().getAllItem().get(0);
		OfflineManager.getInstance().deleteUploadData("25", "1700000000", null);
		StartTestSupport.waitFor(() -> mPlan.get().getSetAdapter().getCount() == 0);
		assertNull(mPlan.get().getPlugins(OfflineListItemActivityPlugin.class).iterator().next().getOfflineUploadData(waiting));
	}
}

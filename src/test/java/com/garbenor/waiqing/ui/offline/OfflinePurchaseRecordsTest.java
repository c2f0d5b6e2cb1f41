package com.garbenor.waiqing.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ClientPurchaseRecordsActivity;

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
 * Purchase records offline: the clients chosen on the chooser have their records
 * downloaded (/offline/downclientorder, cli_ids), which the offline record screen lists from the
 * phone (its own request, /report/clistock, answered there).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class OfflinePurchaseRecordsTest {

	private ActivityController<ChooseOfflinePurchaseClientActivity> mChooser;
	private ActivityController<LookOfflineClientPurchaseRecordActivity> mRecords;

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		// the chooser lists the user's own clients: 502 is made the admin's
		for (com.google.gson.JsonObject c : StubServer.get().store().collection("clients")) {
			if ("502".equals(c.get("id").getAsString())) {
				c.addProperty("uid", "10001");
			}
		}
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : new ActivityController<?>[] {mChooser, mRecords}) {
			if (c != null) {
				c.pause().stop().destroy();
			}
		}
		// the phone's store outlives a test
		OfflineManager.getInstance().deleteDownloadData("/offline/downclientorder");
		OfflineManager.getInstance().saveChoosePurchaseClient(null);
		StartTestSupport.tearDown();
		StubServer.stop();
	}

	private static Object find(ListAdapter rows, Class<?> type, String id) {
		for (int i = 0; i < rows.getCount(); i++) {
			Object o = rows.getItem(i);
			if (type.isInstance(o) && id.equals(((com.garbenor.core.IDObject) o).getId())) {
				return o;
			}
		}
		return null;
	}

	@Test
	public void theChosenClientsRecordsAreListedOffline() throws Exception {
		mChooser = Robolectric.buildActivity(ChooseOfflinePurchaseClientActivity.class,
				new Intent(WQApplication.getApplication(), ChooseOfflinePurchaseClientActivity.class)).setup();
		final ChooseOfflinePurchaseClientActivity c = mChooser.get();
		final ListAdapter clients = c.getListView().getAdapter();
		StartTestSupport.waitFor(() -> find(clients, Company.class, "502") != null);
		c.toggleSelectItem((Company) find(clients, Company.class, "502"));
		c.findViewById(R.id.btnOK).performClick();
		assertTrue(c.isFinishing());
		assertEquals("502", ChooseOfflinePurchaseClientActivity.readChoosePurchaseClient());

		assertTrue(AndroidEventManager.getInstance().runEvent(OfflineManager.Event_Download, "/offline/downclientorder").isSuccess());
		// the server would list client 501 too: the screen's request is answered from the phone
		mRecords = Robolectric.buildActivity(LookOfflineClientPurchaseRecordActivity.class,
				new Intent(WQApplication.getApplication(), LookOfflineClientPurchaseRecordActivity.class).putExtra("fun_id", "33")).setup();
		final ListAdapter records = mRecords.get().getListView().getAdapter();
		StartTestSupport.waitFor(() -> find(records, ClientPurchaseRecordsActivity.PurchaseRecord.class, "502") != null);
		assertTrue("only the chosen client", find(records, ClientPurchaseRecordsActivity.PurchaseRecord.class, "501") == null);
	}
	/** The offline data screen's row of the download url. */
	private static View row(OfflineActivity a, String url) {
		ViewGroup items = (ViewGroup) a.findViewById(com.garbenor.waiqing_core.R.id.layoutItems);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (url.equals(items.getChildAt(i).findViewById(com.garbenor.waiqing_core.R.id.btUpdate).getTag())) {
				return items.getChildAt(i);
			}
		}
		return null;
	}

	// from the offline data screen: the clients chosen for 进货记录 have their records
	// downloaded, and the row opens them
	@Test
	public void theOfflineDataScreenDownloadsTheChosenClientsRecordsAndOpensThem() throws Exception {
		ActivityController<OfflineActivity> oc = Robolectric.buildActivity(OfflineActivity.class,
				new Intent(WQApplication.getApplication(), OfflineActivity.class).putExtra("fun_id", "33")).setup();
		OfflineActivity o = oc.get();
		View row = row(o, "/offline/downclientorder");
		row.findViewById(com.garbenor.waiqing_core.R.id.btUpdate).performClick();
		Intent choose = shadowOf(o).getNextStartedActivity();
		mChooser = Robolectric.buildActivity(ChooseOfflinePurchaseClientActivity.class, choose).setup();
		final ChooseOfflinePurchaseClientActivity c = mChooser.get();
		final ListAdapter clients = c.getListView().getAdapter();
		StartTestSupport.waitFor(() -> find(clients, Company.class, "502") != null);
		c.toggleSelectItem((Company) find(clients, Company.class, "502"));
		c.findViewById(R.id.btnOK).performClick();
		oc.pause();
		shadowOf(o).receiveResult(choose, Activity.RESULT_OK, null);
		oc.resume();
		TextView time = (TextView) row.findViewById(com.garbenor.waiqing_core.R.id.tvTime);
		StartTestSupport.waitFor(() -> !o.getString(com.garbenor.waiqing_core.R.string.offline_not_download).equals(time.getText().toString()));
		row.findViewById(R.id.btManage).performClick();
		Intent look = shadowOf(o).getNextStartedActivity();
		assertEquals(LookOfflineClientPurchaseRecordActivity.class.getName(), look.getComponent().getClassName());
		oc.pause().stop().destroy();
	}
}

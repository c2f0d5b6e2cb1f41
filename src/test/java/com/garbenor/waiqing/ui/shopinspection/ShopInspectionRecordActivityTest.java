package com.garbenor.waiqing.ui.shopinspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.plan.PlanSearchActivity;
import com.garbenor.waiqing.ui.common_module.R;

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
 * Inspection records: the record list shows the server's records (/patrol/Patrol/NewRecordList); its
 * search (/Patrol/SearchList) finds a store by name and opens the store's history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ShopInspectionRecordActivityTest {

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

	private static boolean shows(ListAdapter a, String cliId) {
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			if (o instanceof ShopInspectionRecord && cliId.equals(((ShopInspectionRecord) o).cli_id)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void listsTheRecords() throws Exception {
		JsonObject rec = new JsonObject();
		rec.addProperty("cli_id", "501");
		rec.addProperty("cli_name", "华联超市（朝阳店）");
		rec.addProperty("uid", "10001");
		rec.addProperty("time", System.currentTimeMillis() / 1000);
		StubServer.get().store().add("patrol_records", rec);
		Intent intent = new Intent(WQApplication.getApplication(), ShopInspectionRecordActivity.class).putExtra("fun_id", "25");
		final ShopInspectionRecordActivity a = Robolectric.buildActivity(ShopInspectionRecordActivity.class, intent).setup().get();
		StartTestSupport.waitFor(() -> shows(a.getEndlessAdapter(), "501"));
	}

	// a store signed in and out online, its module checked against the sign-in, is listed; its client's history opens
	@Test
	public void listsAStoreSignedOutOnline() throws Exception {
		assertFalse(StartTestSupport.post("/patrol/set/checkReport", "pat_cli_id", "702", "data_id", "12").isSuccess());
		assertTrue(StartTestSupport.post("/Patrol/Sign", "pat_cli_id", "702", "type", "1").isSuccess());
		assertTrue(StartTestSupport.post("/patrol/set/checkReport", "pat_cli_id", "702", "data_id", "12").isSuccess());
		assertTrue(StartTestSupport.post("/Patrol/Sign", "pat_cli_id", "702", "type", "2").isSuccess());
		Intent intent = new Intent(WQApplication.getApplication(), ShopInspectionRecordActivity.class).putExtra("fun_id", "25");
		final ShopInspectionRecordActivity a = Robolectric.buildActivity(ShopInspectionRecordActivity.class, intent).setup().get();
		StartTestSupport.waitFor(() -> shows(a.getEndlessAdapter(), "502"));
		// the search finds the store by its name (/Patrol/SearchList); the store found opens its history
		a.onTitleRightButtonClicked(null);
		Intent search = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(search, PlanSearchActivity.class));
		PlanSearchActivity s = Robolectric.buildActivity(PlanSearchActivity.class, search).setup().get();
		EditText et = (EditText) s.findViewById(R.id.etSearch);
		et.setText("物美");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView lv = s.getListView();
		StartTestSupport.waitFor(() -> store(lv) >= 0);
		int pos = store(lv);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Intent history = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(history, ShopInspectionRecordClientActivity.class));
		assertEquals("502", history.getStringExtra("id"));
		assertTrue(Robolectric.buildActivity(ShopInspectionRecordClientActivity.class, history).setup().get().getListView() != null);
	}

	static int store(ListView lv) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof PlanSearchActivity.Client) {
				return i;
			}
		}
		return -1;
	}
}

/*
 * Fills the display form with client, area, cost and one picture, and catches the add event once
 * to read the new report's id from its data object. It then runs the detail request directly with
 * that id and checks that the client name, area and cost come back as sent. The form must also use
 * DisplayInfoItemGroupCreator for its goods rows.
 */
package com.garbenor.waiqing.ui.report.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * A display (shelf execution) report (job 8.7): its form, with the goods rows the function gives
 * it, submits the client's display area, cost and pictures (/reportups/exhibitadd), which its
 * detail answers (/reportdetail/exhibitdetail).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class DisplayFillActivityTest {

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
		StubServer.stop();
	}

	// 8.7
	@Test
	public void displayReportIsKeptWithItsAreaCostAndPictures() throws Exception {
		Intent intent = new Intent(WQApplication.getApplication(), DisplayFillActivity.class).putExtra("fun_id", "22");
		final DisplayFillActivity f = Robolectric.buildActivity(DisplayFillActivity.class, intent).setup().get();
		// Checked before any field is set, to show the function gives this form the display group
		// creator.
		assertTrue(f.getReportInfoItemGroupCreator() instanceof DisplayInfoItemGroupCreator);
		f.setDataContextUpdateUI("cli_id", new DataContext("502", "物美便利店（海淀店）"));
		f.setDataContextUpdateUI("area", new DataContext("12", "12"));
		f.setDataContextUpdateUI("cost", new DataContext("300", "300"));
		f.setDataContextUpdateUI("pics", PhotoFieldsItem.buildFindResult(Arrays.asList(mBase + "/files/1/shelf.jpg")));
		// The lambda can only capture effectively final locals, so a one-element array carries the
		// event out; the listener is registered before the submit so the answer cannot be missed.
		final Event[] added = new Event[1];
		AndroidEventManager.getInstance().addEventListenerOnce("/reportups/exhibitadd", e -> added[0] = e);
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> f.isFinishing());
		assertTrue(added[0].isSuccess());
		// findReturnParam picks the return parameter by its type, and the new id sits under
		// "data".
		String id = added[0].findReturnParam(JSONObject.class).getJSONObject("data").getString("id");

		// The test registers a plain runner for the detail path and runs it itself, reading the
		// report from the answer's "data".
		AndroidEventManager.getInstance().registerEventRunner("/reportdetail/exhibitdetail", new SimpleRunner("/reportdetail/exhibitdetail"));
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("id", id);
		JSONObject detail = ((JSONObject) AndroidEventManager.getInstance().runEvent("/reportdetail/exhibitdetail", v)
				.getReturnParamAtIndex(0)).getJSONObject("data");
		assertEquals("物美便利店（海淀店）", detail.getString("cli_name"));
		assertEquals("12", detail.getString("area"));
		assertEquals("300", detail.getString("cost"));
	}
}

package com.garbenor.waiqing.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.garbenor.core.NameObject;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.gson.JsonObject;

import stubs.server.ImApi;

/**
 * Complaint: the reasons come from the server; a reason opens the form, whose
 * explanation is sent with the reason as the complaint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class ChatComplaintTest {

	private String mBase;

	@Before
	public void setUp() throws Exception {
		mBase = StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void aReasonOpensTheFormAndTheComplaintIsSent() throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		ChatComplaintReasonActivity a = Robolectric.buildActivity(ChatComplaintReasonActivity.class).setup().get();
		final ListView lv = a.getListView();
		StartTestSupport.waitFor(() -> position(lv, "骚扰广告") >= 0);
		int pos = position(lv, "骚扰广告");
		lv.performItemClick(null, pos, pos);
		Intent next = StartTestSupport.nextStarted();
		assertTrue(StartTestSupport.isOf(next, ChatComplaintFillActivity.class));
		assertEquals("3", next.getStringExtra("type_id"));

		ChatComplaintFillActivity f = Robolectric.buildActivity(ChatComplaintFillActivity.class, next).setup().get();
		f.setDataContext("explain", new DataContext("一直发广告", "一直发广告"));
		// the screenshot, already on the server
		f.setDataContext("pics", PhotoFieldsItem.buildFindResult(Arrays.asList(mBase + "/files/1/shot.jpg")));
		assertTrue(f.requestSubmit());
		StartTestSupport.waitFor(() -> ImApi.records("complaints").size() == 1);
		JsonObject c = ImApi.records("complaints").get(0).getAsJsonObject();
		assertEquals("3", c.get("type_id").getAsString());
		assertEquals("一直发广告", c.get("explain").getAsString());
	}

	private static int position(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof NameObject && name.equals(((NameObject) o).getName())) {
				return i;
			}
		}
		return -1;
	}
}

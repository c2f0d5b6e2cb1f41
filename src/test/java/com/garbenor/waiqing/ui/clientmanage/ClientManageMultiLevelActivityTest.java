package com.garbenor.waiqing.ui.clientmanage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.model.BaseUser;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * Picking a client attribute: the chooser lists what the URL of its extras answers
 * (the client types, /client/clienteleAttr/gettype) and returns the tapped one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class ClientManageMultiLevelActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.loginBareApp();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void typesAreListedAndTheTappedOneReturned() throws Exception {
		Intent intent = new Intent().putExtra(ClientManageMultiLevelActivity.Extra_Url, "/client/clienteleAttr/gettype")
				.putExtra(ClientManageMultiLevelActivity.Extra_Key, "type_id");
		ClientManageMultiLevelActivity a = Robolectric.buildActivity(ClientManageMultiLevelActivity.class, intent).setup().get();
		StartTestSupport.waitFor(() -> a.getLevel(0) != null && a.getLevel(0).mListView.getCount() > 0);
		List<BaseUser> types = a.getLevel(0).mAdapter.getAllItem();
		assertEquals(3, types.size());
		assertEquals("便利店", types.get(1).getName());

		ListView lv = a.getLevel(0).mListView;
		int pos = 0;
		while (pos < lv.getCount() && lv.getItemAtPosition(pos) != types.get(1)) {
			pos++;
		}
		lv.performItemClick(null, pos, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		DataContext result = (DataContext) shadowOf(a).getResultIntent().getSerializableExtra("result");
		assertEquals("2", result.getId());
		assertEquals("便利店", result.showString);
	}
}

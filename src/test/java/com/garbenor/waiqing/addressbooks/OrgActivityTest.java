package com.garbenor.waiqing.addressbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
 * Picking a user: the organisation chooser opens the company's departments level by level
 * (/message/branch) and returns the person tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class OrgActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.loginBareApp();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	static void tap(ListView lv, Object item) {
		int pos = 0;
		while (pos < lv.getCount() && lv.getItemAtPosition(pos) != item) {
			pos++;
		}
		lv.performItemClick(null, pos, 0);
	}

	@Test
	public void departmentsOpenLevelByLevelAndThePersonTappedIsReturned() throws Exception {
		OrgActivity a = Robolectric.buildActivity(OrgActivity.class, new Intent().putExtra("choose", true)).setup().get();
		StartTestSupport.waitFor(() -> a.getLevel(0) != null && a.getLevel(0).mListView.getCount() > 0);
		BaseUser top = a.getLevel(0).mAdapter.getAllItem().get(0);
		assertEquals("总部", top.getName());
		assertTrue(top.isDept());

		tap(a.getLevel(0).mListView, top);
		StartTestSupport.waitFor(() -> a.getLevel(1) != null && a.getLevel(1).mAdapter.getAllItem().size() == 3);
		List<BaseUser> level = a.getLevel(1).mAdapter.getAllItem();
		assertEquals("销售一部", level.get(0).getName());
		assertEquals("张经理", level.get(2).getName());
		tap(a.getLevel(1).mListView, level.get(2));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		DataContext result = (DataContext) shadowOf(a).getResultIntent().getSerializableExtra("result");
		assertEquals("10001", result.getId());
	}
}

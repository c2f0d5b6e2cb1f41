package com.garbenor.waiqing.ui.report.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.SearchPlugin;
import com.garbenor.waiqing.utils.WUtils;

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
 * Assigning delivery people: the active users as delivery men
 * (/distribution/deliveryman/deliverymanlist), the order's current one chosen, the choice returned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class OrderDeliverChooseActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.loginBareApp();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void currentDeliveryManIsChosenAndReturned() throws Exception {
		Intent intent = new Intent().putExtra("uid", "10002").putExtra("delivery_id", "10003");
		OrderDeliverChooseActivity a = Robolectric.buildActivity(OrderDeliverChooseActivity.class, intent).setup().get();
		StartTestSupport.waitFor(() -> a.getLevel(0) != null && a.getLevel(0).mAdapter.getAllItem().size() > 0);
		List<BaseUser> men = a.getLevel(0).mAdapter.getAllItem();
		assertEquals(3, men.size());
		assertEquals(1, a.getChooseItemCount());
		assertEquals("10003", a.getChooseItems().iterator().next().getId());

		a.onClick(a.findViewById(com.garbenor.waiqing_core.R.id.btnOK));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		DataContext result = (DataContext) shadowOf(a).getResultIntent().getSerializableExtra("result");
		assertEquals("10003", result.getId());
		assertEquals("王五", result.showString);
	}

	@Test
	public void withOneAllowedAnotherChoiceReplacesTheCurrent() throws Exception {
		Intent intent = new Intent().putExtra("delivery_id", "10003").putExtra(OrderDeliverChooseActivity.Extra_MaxCount, 1);
		OrderDeliverChooseActivity a = Robolectric.buildActivity(OrderDeliverChooseActivity.class, intent).setup().get();
		StartTestSupport.waitFor(() -> a.getChooseItemCount() == 1);
		BaseUser lisi = a.getLevel(0).mAdapter.getAllItem().get(1);
		a.addAllChoose(java.util.Collections.singletonList(lisi));
		assertEquals(1, a.getChooseItemCount());
		assertEquals("10002", a.getChooseItems().iterator().next().getId());
	}

	@Test
	public void searchListsTheDeliveryMenNamed() throws Exception {
		OrderDeliverChooseActivity a = Robolectric.buildActivity(OrderDeliverChooseActivity.class, new Intent()).setup().get();
		((EditText) a.findViewById(com.garbenor.waiqing_core.R.id.etSearch)).setText("王五");
		a.findViewById(com.garbenor.waiqing_core.R.id.btnSearch).performClick();
		BaseUserAdapter found = WUtils.getSinglePlugin(a, SearchPlugin.class).getSearchAdapter();
		StartTestSupport.waitFor(() -> found.getAllItem().size() > 0);
		assertEquals(1, found.getAllItem().size());
		assertEquals("10003", found.getAllItem().get(0).getId());
	}
}

package com.garbenor.waiqing.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing_core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone setup assistant on a Huawei phone: the Huawei item list, and the help link
 * shown on the row the stub server has a document for (/loc/phoneSet/getAndroidAuthUrl), on no other.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckSetHelperActivityTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void theHuaweiItemsShowTheServersHelpLinks() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
		StartTestSupport.useStubServer();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		final CheckSetHelperActivity a = Robolectric.buildActivity(CheckSetHelperActivity.class).setup().get();
		StartTestSupport.waitFor(() -> helpShown(a, "huaweiAutoManagement") != null && helpShown(a, "huaweiAutoManagement"));
		assertFalse(a.isFinishing());
		assertFalse(helpShown(a, "BatteryOptimization"));
	}

	private static Boolean helpShown(CheckSetHelperActivity a, String code) {
		for (BaseAdapter section : a.sectionAdapter.getAllSectionAdapter()) {
			if (section instanceof SetAdapter) {
				SetAdapter set = (SetAdapter) section;
				for (int i = 0; i < set.getCount(); i++) {
					if (code.equals(((SetAdapter.SetItem) set.getItem(i)).code)) {
						View row = set.getView(i, null, new FrameLayout(a));
						return row.findViewById(R.id.item_list_view_check_question_tv_setting).getVisibility() == View.VISIBLE;
					}
				}
			}
		}
		return null;
	}
}

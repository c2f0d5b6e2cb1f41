package com.garbenor.waiqing.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * The walk of the home functions: every function the home screen lists (all bought by the test) opens a screen of
 * the program that the manifest declares, started as the home screen starts it (with their
 * card buttons beside them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class HomeFunctionsWalkTest {

	@After
	public void tearDown() {
		StubServer.get().store().bought.clear();
		StartTestSupport.tearDown();
	}

	@Test
	public void everyListedFunctionOpensItsScreen() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		com.garbenor.waiqing.ui.locus.TeamLocationTest.hostChildScreens();
		for (String id : new String[] {"1", "2", "3", "104", "107", "108", "9", "8", "112", "113", "25", "12", "18", "114", "109", "106", "35", "36", "37", "111", "13", "14", "15", "17", "22", "23", "103", "4", "5", "110"}) {
			StubServer.get().store().bought.add(id);
		}
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout functions = (LinearLayout) a.findViewById(R.id.llFunctions);
		StartTestSupport.waitFor(() -> functions.getChildCount() > 0 || a.findViewById(R.id.tvNoFunction).getVisibility() == View.VISIBLE);
		List<String> failed = new ArrayList<String>();
		int rows = 0;
		for (int i = 0; i < functions.getChildCount(); i++) {
			Object tag = functions.getChildAt(i).getTag();
			if (!(tag instanceof LoginResult.FunItem)) {
				continue;
			}
			rows++;
			String fun = ((LoginResult.FunItem) tag).fun_id + " " + ((LoginResult.FunItem) tag).name;
			functions.getChildAt(i).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				failed.add(fun + ": opens nothing");
				continue;
			}
			try {
				// a phone starts only what the manifest declares
				a.getPackageManager().getActivityInfo(next.getComponent(), 0);
				@SuppressWarnings("unchecked")
				ActivityController<? extends Activity> c = Robolectric.buildActivity(
						(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
				shadowOf(Looper.getMainLooper()).idle();
				c.pause().stop().destroy();
			} catch (Throwable e) {
				failed.add(fun + ": " + next.getComponent().getShortClassName() + " " + e);
			}
		}
		// the seed's tree less 111 (its registered class is no screen: the face function lives on
		// the more tab)
		assertEquals(failed.toString(), 29, rows);
		assertEquals(new ArrayList<String>(), failed);
	}
}

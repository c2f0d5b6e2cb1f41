/*
 * Logs in, opens the template list for function "9", and waits until the screen's background view
 * is shown. It then drains the main looper so the loaded rows are laid out. The test checks that
 * two templates are listed, selects the second by its name, and confirms with btnOK. Finally it
 * reads the chosen template back from the result intent through WUtils.getReturnDataContext: the
 * screen must finish with RESULT_OK and template id "4".
 */
package com.garbenor.waiqing.function.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;
import com.linearlistview.LinearListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 2.7: a form's template is chosen from the function's templates in use, before the form opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class TempletListActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void listsTheTemplatesInUseAndReturnsTheChosenOne() throws Exception {
		// the client function, whose forms take a template of type 1
		assertTrue(StartTestSupport.login("lisi", "lisi888").isSuccess());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TempletListActivity.class);
		intent.putExtra("fun_id", "9");
		TempletListActivity a = Robolectric.buildActivity(TempletListActivity.class, intent).setup().get();
		// The background turning visible marks the end of the load. idle() then runs the queued
		// main-thread work, so the rows exist before they are counted.
		StartTestSupport.waitFor(() -> a.findViewById(R.id.viewActivityBg).getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();

		LinearListView list = (LinearListView) a.findViewById(R.id.llv);
		// the disabled template of the type is left out
		assertEquals(2, list.getChildCount());
		// Index 1 is the second row. Its name is checked before the click, so a change in row
		// order fails here rather than at the id check.
		View display = list.getChildAt(1);
		assertEquals("陈列检查模板", ((TextView) display.findViewById(R.id.tvName)).getText().toString());
		// The row is selected first and then confirmed with btnOK; the result is read only after
		// both.
		display.performClick();
		a.findViewById(R.id.btnOK).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result intent carries the chosen template as a DataContext whose id is the
		// template's own.
		DataContext chosen = WUtils.getReturnDataContext(shadowOf(a).getResultIntent());
		assertEquals("4", chosen.getId());
		assertTrue(a.isFinishing());
	}
}

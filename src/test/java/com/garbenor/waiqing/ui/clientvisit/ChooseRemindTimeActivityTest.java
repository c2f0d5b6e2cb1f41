package com.garbenor.waiqing.ui.clientvisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.ui.common_module.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The reminder time of a planned visit, picked on the calendar and the time wheel;
 * only a time to come is taken, and an existing reminder can be cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseRemindTimeActivityTest {

	private static ChooseRemindTimeActivity open(long time) {
		Intent it = new Intent(XApplication.getApplication(), ChooseRemindTimeActivity.class);
		it.putExtra("time", time);
		return Robolectric.buildActivity(ChooseRemindTimeActivity.class, it).setup().get();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static void finishButton(Activity a) {
		find(a.getWindow().getDecorView(), a.getString(R.string.finish)).performClick();
	}

	@Test
	public void aTimeToComeIsTakenAndAnExistingOneCanBeCleared() {
		// a reminder two days on, at a whole minute: the screen offers it and takes it back as it is
		long time = (XApplication.getFixSystemTime() / 60000 + 2 * 24 * 60) * 60000;
		ChooseRemindTimeActivity a = open(time);
		View clear = a.findViewById(R.id.tvClear);
		assertEquals(View.VISIBLE, clear.getVisibility());
		finishButton(a);
		ShadowActivity sa = shadowOf(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertEquals(time, sa.getResultIntent().getLongExtra("result", 0));

		a = open(time);
		a.findViewById(R.id.tvClear).performClick();
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("clear", false));
	}

	@Test
	public void aTimeThatHasPassedIsNotTaken() {
		// a day that has passed (it is not even offered on the calendar, whose days start today)
		long past = XApplication.getFixSystemTime() - 2 * 24 * 60 * 60000L;
		ChooseRemindTimeActivity a = open(past);
		finishButton(a);
		assertFalse(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}

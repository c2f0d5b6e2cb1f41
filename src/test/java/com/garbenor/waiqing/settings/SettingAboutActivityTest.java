package com.garbenor.waiqing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.garbenor.waiqing.ui.a.web.WebViewActivity;
import com.garbenor.waiqing_core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * About (job 18.3): the screen shows the app's version and opens the privacy policy page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingAboutActivityTest {

	// 18.3
	@Test
	public void showsTheVersionAndOpensThePrivacyPolicy() {
		SettingAboutActivity a = Robolectric.buildActivity(SettingAboutActivity.class).setup().get();
		String info = ((TextView) a.findViewById(R.id.tvAboutInfo)).getText().toString();
		assertTrue(info, info.startsWith(a.getString(R.string.setting_about_info)) && info.length() > a.getString(R.string.setting_about_info).length());
		a.findViewById(R.id.tvPrivacyPolicy).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
	}
}

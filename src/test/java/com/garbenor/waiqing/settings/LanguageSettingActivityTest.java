/*
 * Picks English on the language screen and saves it with the title bar's right button. It then
 * checks the stored preference, the current locale and the label shown by a freshly built general
 * settings screen. The save opens a dialog asking to log in again; declining it with the negative
 * button keeps the language, finishes the language screen and leaves the IM kernel able to log in.
 * Setup uses the stub server and accepts the privacy policy, and tearDown sets both the locale and
 * the stored "language" back to simplified Chinese.
 */
package com.garbenor.waiqing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.garbenor.core.locale.LocaleManager;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing_core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * General settings' language (job 18.2): the chosen language is kept and shown, and the app asks
 * to log in again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class LanguageSettingActivityTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	@After
	public void tearDown() {
		LocaleManager.setCurrent(LanguageSettingActivity.LANGUAGE_ZH_CN);
		WQSharedPreferenceDefine.setStringValue("language", LanguageSettingActivity.LANGUAGE_ZH_CN);
		StartTestSupport.tearDown();
	}

	// 18.2
	@Test
	public void anotherLanguageIsKeptAndEndsTheSession() throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		LanguageSettingActivity a = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
		a.findViewById(R.id.flLanguageEn).performClick();
		// The title bar's right button saves the chosen language, which is why the preference and
		// the locale are only checked after it.
		a.getBaseScreen().getViewTitleRight().performClick();
		assertEquals(LanguageSettingActivity.LANGUAGE_EN, WQSharedPreferenceDefine.getStringValue("language", ""));
		assertEquals(LanguageSettingActivity.LANGUAGE_EN, LocaleManager.getCurrentCode());

		GeneralSettingActivity g = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
		assertEquals("English", ((TextView) g.findViewById(R.id.tvCurrentLanguage)).getText().toString());

		// asked to log in again; not now: the language stays, the screen closes
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The latest dialog is the re-login prompt, and it must still be open when the negative
		// button is clicked.
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work posted by the click, after which the screen reports
		// that it is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertTrue(IMKernel.canLogin());
	}
}

package com.garbenor.waiqing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * General settings' language: the chosen language is kept and shown, and the app asks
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

	@Test
	public void anotherLanguageIsKeptAndEndsTheSession() throws Exception {
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		LanguageSettingActivity a = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
		a.findViewById(R.id.flLanguageEs).performClick();
		a.getBaseScreen().getViewTitleRight().performClick();
		assertEquals(LanguageSettingActivity.LANGUAGE_ES, WQSharedPreferenceDefine.getStringValue("language", ""));
		assertEquals(LanguageSettingActivity.LANGUAGE_ES, LocaleManager.getCurrentCode());

		// the next screen is in that language
		GeneralSettingActivity g = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
		assertEquals("Español", ((TextView) g.findViewById(R.id.tvCurrentLanguage)).getText().toString());
		assertEquals("Idioma", g.getString(R.string.setting_general_language));
		// and so is the app after a restart: the application made anew takes the stored language
		LocaleManager.setCurrent(null);
		WQApplication restarted = new WQApplication();
		ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext",
				ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		assertEquals("Idioma", restarted.getString(R.string.setting_general_language));

		// asked to log in again; not now: the language stays, the screen closes
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertTrue(IMKernel.canLogin());
	}
}

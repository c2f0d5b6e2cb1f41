package com.garbenor.waiqing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.settings.SettingActivity;
import com.garbenor.waiqing_core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ends of a session: a deleted account and the settings' log out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class SessionEndTest {

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
	}

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Test
	public void aDeletedAccountIsLoggedOutToldAndSentToTheLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AccountDeleteActivity.launch(app);
		assertFalse(IMKernel.canLogin());
		AccountDeleteActivity a = Robolectric.buildActivity(AccountDeleteActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.account_delete_dialog_msg), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartTestSupport.isOf(shadowOf(a).getNextStartedActivity(), LoginActivity.class));
		assertTrue(a.isFinishing());
	}

	@Test
	public void settingsLogOutEndsTheSessionAndOpensTheLogin() throws Exception {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView lv = s.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if ("LoginOut".equals(lv.getAdapter().getItem(i))) {
				lv.performItemClick(null, i, i);
			}
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), LoginActivity.class));
		assertFalse(IMKernel.canLogin());
		assertTrue(s.isFinishing());
	}
}

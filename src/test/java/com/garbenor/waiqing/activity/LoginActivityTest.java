package com.garbenor.waiqing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_core.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class LoginActivityTest {

	@After
	public void tearDown() {
		StartTestSupport.tearDown();
	}

	@Before
	public void setUp() throws Exception {
		StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
	}

	private LoginActivity fill(String user, String pwd) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.etCompany)).setText(StartTestSupport.Company);
		((EditText) a.findViewById(R.id.etUser)).setText(user);
		((EditText) a.findViewById(R.id.etPwd)).setText(pwd);
		// the terms must be agreed before the login button works
		assertFalse(a.findViewById(R.id.btnOK).isEnabled());
		a.findViewById(R.id.img_agree).performClick();
		assertTrue(a.findViewById(R.id.btnOK).isEnabled());
		a.findViewById(R.id.btnOK).performClick();
		return a;
	}

	// 1.3, 1.6
	@Test
	public void wrongPasswordShowsTheServersError() throws Exception {
		fill("admin", "654321");
		StartTestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
				return message != null && "用户名或密码错误".contentEquals(message.getText());
			}
		});
		assertFalse(IMKernel.canLogin());
	}

	// 1.3, 1.6, 1.7
	@Test
	public void goodPasswordPassesTheFaceGateToMainActivity() throws Exception {
		LoginActivity a = fill("admin", "123456");
		// the face setting is off, so the gate lets the login through
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), MainActivity.class));
		assertTrue(a.isFinishing());
	}
}

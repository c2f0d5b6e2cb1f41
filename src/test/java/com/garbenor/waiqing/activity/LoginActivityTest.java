package com.garbenor.waiqing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQChannelManager;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
		return fill(StartTestSupport.Company, user, pwd);
	}

	private LoginActivity fill(String company, String user, String pwd) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.etCompany)).setText(company);
		((EditText) a.findViewById(R.id.etUser)).setText(user);
		((EditText) a.findViewById(R.id.etPwd)).setText(pwd);
		// the terms must be agreed before the login button works
		assertFalse(a.findViewById(R.id.btnOK).isEnabled());
		a.findViewById(R.id.img_agree).performClick();
		assertTrue(a.findViewById(R.id.btnOK).isEnabled());
		a.findViewById(R.id.btnOK).performClick();
		return a;
	}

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

	@Test
	public void unknownCompanyShowsTheServersAnswer() throws Exception {
		fill("无此公司", "admin", "123456");
		StartTestSupport.waitFor(() -> "企业不存在，请确认企业名称是否正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(IMKernel.canLogin());
	}

	@Test
	public void goodPasswordPassesTheFaceGateToMainActivity() throws Exception {
		LoginActivity a = fill("admin", "123456");
		// the face setting is off, so the gate lets the login through
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), MainActivity.class));
		assertTrue(a.isFinishing());
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void anotherChannelRelaunchesItsLoginWithItsServers() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		try {
			((View) findText(a.getWindow().getDecorView(), "企业版").getParent()).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.quanguo).performClick();
			assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), LoginWithQuanGuoYiDongActivity.class));
			assertEquals("http://gs.server.example/xz", URLUtils.getHttpPerfix(0));
		} finally {
			WQChannelManager.instance().setChannelType(WQChannelManager.ChannelType.QiYe);
		}
	}

	@Test
	public void debugBuildsCycleTheTestAccountsAndFiveLogoTapsSwitchTheServer() throws Exception {
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		try {
			File file = new File(Environment.getExternalStorageDirectory(), "xbmods/logininfos.txt");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), ("{\"list\":[{\"company\":\"测试公司\",\"name\":\"admin\",\"pwd\":\"123456\"},"
					+ "{\"company\":\"测试公司\",\"name\":\"lisi\",\"pwd\":\"lisi888\"}]}").getBytes("UTF-8"));
			LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
			a.findViewById(R.id.tvCompany).performClick();
			assertEquals("lisi", ((EditText) a.findViewById(R.id.etUser)).getText().toString());
			a.findViewById(R.id.tvCompany).performClick();
			assertEquals("123456", ((EditText) a.findViewById(R.id.etPwd)).getText().toString());

			int server = URLUtils.getServerType();
			for (int i = 0; i < 5; i++) {
				a.findViewById(R.id.viewLogo).performClick();
			}
			assertEquals(server + 1, URLUtils.getServerType());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已切换到"));
		} finally {
			// the package's info outlives the test's application
			RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		}
	}

	@Test
	public void theECloudsCodeLogsItsAccountIn() throws Exception {
		com.google.gson.JsonObject code = new com.google.gson.JsonObject();
		code.addProperty("code", "c2012");
		code.addProperty("account", "lisi");
		stubs.server.StubServer.get().store().add("ecloud_codes", code);
		org.robolectric.android.controller.ActivityController<LoginWithQuanGuoYiDongActivity> c =
				Robolectric.buildActivity(LoginWithQuanGuoYiDongActivity.class).setup();
		android.webkit.WebView wv = (android.webkit.WebView) c.get().findViewById(R.id.wb);
		// the OAuth page's redirect with the code
		org.robolectric.Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "saascloudapp005://oauth?code=c2012&state=2012");
		assertTrue(StartTestSupport.isOf(StartTestSupport.nextStarted(), MainActivity.class));
		assertEquals("lisi", com.garbenor.waiqing.WQSharedPreferenceDefine.getStringValue("httpuser", ""));
		c.destroy();
	}
}

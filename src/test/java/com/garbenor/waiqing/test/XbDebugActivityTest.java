package com.garbenor.waiqing.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing_core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class XbDebugActivityTest {

	/** The proxy is stored only when the port is valid (the HTTP provider reads it); clear empties it. */
	@Test
	public void proxyIsSavedOnlyWithValidPortAndCleared() {
		XbDebugActivity a = Robolectric.buildActivity(XbDebugActivity.class).setup().get();
		((EditText) a.findViewById(R.id.etProxyIp)).setText("127.0.0.1");
		((EditText) a.findViewById(R.id.etProxyPort)).setText("70000");
		a.findViewById(R.id.btnProxySave).performClick();
		assertEquals("端口范围为1-65535", ShadowToast.getTextOfLatestToast());
		assertEquals("", SharedPreferenceDefine.getStringValue("proxy_ip", ""));

		((EditText) a.findViewById(R.id.etProxyPort)).setText(" 8888 ");
		a.findViewById(R.id.btnProxySave).performClick();
		assertEquals("127.0.0.1", SharedPreferenceDefine.getStringValue("proxy_ip", ""));
		assertEquals("8888", SharedPreferenceDefine.getStringValue("proxy_port", ""));

		a.findViewById(R.id.btnProxyClear).performClick();
		assertEquals("", SharedPreferenceDefine.getStringValue("proxy_port", "x"));
	}
}

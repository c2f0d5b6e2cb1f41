package com.garbenor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garbenor.waiqing.test.XbDebugActivity;
import com.garbenor.waiqing_core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The X5 core can't load here. The debug screen's X5 install opens the TBS debug page
 * in the system web view; a page group that needs X5 tries the core bundled in the assets (none
 * in this build) and says the core failed, keeping its page closed.
 */
@RunWith(RobolectricTestRunner.class)
public class X5InstallTest {

	@Test
	public void withoutTheCoreTheSystemWebViewServes() throws Exception {
		XbDebugActivity debug = Robolectric.buildActivity(XbDebugActivity.class).setup().get();
		debug.findViewById(R.id.btnX5Install).performClick();
		Intent install = shadowOf(debug).getNextStartedActivity();
		assertEquals(X5InstallActivity.class.getName(), install.getComponent().getClassName());
		X5InstallActivity x5 = Robolectric.buildActivity(X5InstallActivity.class, install).setup().get();
		assertTrue(shadowOf((android.webkit.WebView) x5.mWebView.getView()).getLastLoadedUrl().startsWith("http://debugtbs.qq.com"));

		Intent i = new Intent(RuntimeEnvironment.getApplication(), X5WebLoadActivityGroup.class)
				.putExtras(X5WebLoadActivityGroup.buildBundle(XWebViewActivity.class));
		X5WebLoadActivityGroup group = Robolectric.buildActivity(X5WebLoadActivityGroup.class, i).setup().get();
		long end = System.currentTimeMillis() + 10000;
		while (!"x5内核初始化失败".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("x5内核初始化失败", ShadowToast.getTextOfLatestToast());
		assertNull(group.getCurrentActivity());
	}
}

package com.garbenor.waiqing.ui.a.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Links a plain web page opens: an app plugin takes its native deep links, tel:
 * opens the dialer only while the screen handles it, other links go to the screen's client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class WebViewActivityPluginTest {

	@Test
	public void deepLinksTelAndPlainLinks() {
		BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
		WebView wv = new WebView(a);
		final String[] handled = new String[1];
		WebUrlOverridePlugin deepLinks = new WebUrlOverridePlugin() {
			@Override
			public boolean onOverrideUrlLoading(Activity activity, String url) {
				if(url.startsWith("xbwq://navigate.native.")){
					handled[0] = url;
					return true;
				}
				return false;
			}
		};
		// the app-wide managers outlive the test: the plugin goes when it ends
		XApplication.addManager(deepLinks);
		try {
			check(a, wv, handled);
		} finally {
			XApplication.removeManager(deepLinks);
		}
	}

	private static void check(BaseActivity a, WebView wv, String[] handled) {
		WebViewActivityPlugin p = new WebViewActivityPlugin(wv);
		p.setWebViewClientDelegate(new WebViewClient());
		a.registerPlugin(p);
		assertTrue(wv.getSettings().getJavaScriptEnabled());

		assertTrue(p.overrideUrlLoading("xbwq://navigate.native.track"));
		assertEquals("xbwq://navigate.native.track", handled[0]);

		assertTrue(p.overrideUrlLoading("tel:10086"));
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());

		p.setHandleTelUrl(false);
		assertFalse(p.overrideUrlLoading("tel:10086"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(p.overrideUrlLoading("http://127.0.0.1/page.html"));
	}
}

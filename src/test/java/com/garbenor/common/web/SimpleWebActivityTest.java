package com.garbenor.common.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.garbenor.core.XApplication;
import com.garbenor.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class SimpleWebActivityTest {

	/** With no web handler registered, jumpToWeb opens SimpleWebActivity, which loads the url. */
	@Test
	public void jumpToWebLoadsUrlInSimpleWebActivity() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		XApplication.getApplication().jumpToWeb(from, "http://127.0.0.1/page.html", "页面");
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(SimpleWebActivity.class.getName(), intent.getComponent().getClassName());

		SimpleWebActivity web = Robolectric.buildActivity(SimpleWebActivity.class, intent).setup().get();
		WebView wv = (WebView) web.findViewById(R.id.wb);
		assertEquals("http://127.0.0.1/page.html", shadowOf(wv).getLastLoadedUrl());
	}
}

package com.garbenor.waiqing.ui.a.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garbenor.waiqing.ui.locus.subordinatedistribute.SubordinateDistributeLocusTabActivity;
import com.garbenor.waiqing.ui.locus.UserTrackAnalysisTabActivity;
import com.garbenor.waiqing_core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A function's H5 page links to native screens (xbwq://navigate.native.*), which the app's locus module opens. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void nativeLinksOpenTheLocusScreens() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra(WebViewActivity.EXTRA_URL, "http://127.0.0.1/locus.html");
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		WebView wv = (WebView) a.findViewById(R.id.wb);
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "xbwq://navigate.native.online"));
		assertEquals(SubordinateDistributeLocusTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "xbwq://navigate.native.track"));
		Intent track = shadowOf(a).getNextStartedActivity();
		assertEquals(UserTrackAnalysisTabActivity.class.getName(), track.getComponent().getClassName());
		assertEquals(1, track.getIntExtra("page", 0));
	}
}

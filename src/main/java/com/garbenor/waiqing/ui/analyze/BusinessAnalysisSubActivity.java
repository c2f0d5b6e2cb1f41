package com.garbenor.waiqing.ui.analyze;

import com.garbenor.waiqing.ui.a.web.WebViewActivity;

/**
 * A page of the business analysis (client, visit, inspection charts...) opened from another one
 * (WebViewActivity.buildLaunchBundle). Its links to the app's own screens go to the functions'
 * WebUrlOverridePlugins, as on every web page.
 */
public class BusinessAnalysisSubActivity extends WebViewActivity {
}

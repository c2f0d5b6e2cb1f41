/*
 * Web view screen with its own layout and title, with needCheckX5 turned off.
 */
package com.garbenor.waiqing.tools;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing_core_extra.R;
import com.garbenor.web.XWebViewActivity;

public class CheckSetWebActivity extends XWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already false while the superclass's onCreate
        // runs.
        needCheckX5 = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mActivityLayoutId = R.layout.check_set_web_activity;
        ba.mTitleTextStringId = R.string.tools_set_web;
    }

}

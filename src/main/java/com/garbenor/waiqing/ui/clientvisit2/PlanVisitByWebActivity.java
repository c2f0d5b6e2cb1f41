/*
 * Opens the web view at "/visit-plan" by writing that path into the launch intent's url extra
 * before the base onCreate runs.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.os.Bundle;

import com.garbenor.web.XWebViewActivity;

public class PlanVisitByWebActivity extends XWebViewActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url","/visit-plan");
        super.onCreate(savedInstanceState);
    }
}

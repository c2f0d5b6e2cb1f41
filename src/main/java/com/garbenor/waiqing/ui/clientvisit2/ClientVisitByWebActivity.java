/*
 * Opens the web visit page for one client by putting /visit/ plus cli_id into the url extra before
 * the parent onCreate runs.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.os.Bundle;

import com.garbenor.web.XWebViewActivity;

public class ClientVisitByWebActivity extends XWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String cli_id = getIntent().getStringExtra("cli_id");
        getIntent().putExtra("url", "/visit/" + cli_id);
        super.onCreate(savedInstanceState);

    }
}

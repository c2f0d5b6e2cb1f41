package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;

/**
 * Searches the clients (SearchCompanyActivityPlugin): choosing one from a chooser or a filter
 * hands it back, else its detail opens.
 */
public class SearchCompanyActivity extends PullToRefreshActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerPlugin(new SearchCompanyActivityPlugin());
	}
}

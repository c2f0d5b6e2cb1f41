package com.garbenor.waiqing.ui.daka;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.fun.ActivityFindReceiver;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The find of an attendance statistic screen: the function's filter items (staff, status...) add
 * their values to the screen's requests, and a button of the screen's bottom tab opens the
 * function's find screen, whose result reloads the screen.
 */
public class CheckInRecordFindActivityPlugin extends ActivityFindReceiver {

	private final TabButtonAdapter mTabAdapter;

	public CheckInRecordFindActivityPlugin(TabButtonAdapter tabAdapter) {
		mTabAdapter = tabAdapter;
	}

	@Override
	protected void onAttachActivity(final BaseActivity activity) {
		super.onAttachActivity(activity);
		mTabAdapter.addItem(R.string.find, R.drawable.nav2_btn_filter, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				if (activity.getIntent().getExtras() != null) {
					bundle.putAll(activity.getIntent().getExtras());
				}
				bundle.putBoolean("find_use_settings", false);
				FunctionManager.getFunctionConfiguration(WUtils.getFunId(activity)).getFindStyle()
						.getFindActivityShower(activity).showFindActivity(bundle);
			}
		});
	}
}

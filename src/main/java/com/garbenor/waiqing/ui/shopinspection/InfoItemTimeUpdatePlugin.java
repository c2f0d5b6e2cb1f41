package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.DateFormatUtils;

/**
 * Shows the time now (the sign's time) in the info item mItemId, kept current each minute while
 * the screen is open, from when the form's rows are built (custom fields may come later than the
 * screen).
 */
public class InfoItemTimeUpdatePlugin extends ActivityPlugin<FillActivity> implements Runnable,FillActivity.InitValuePlugin{

	private final String mItemId;

	public InfoItemTimeUpdatePlugin(String itemId) {
		mItemId = itemId;
	}

	@Override
	public void onInitValue() {
		run();
	}

	@Override
	public void run() {
		InfoItemAdapter.updateInfoItem(mActivity.getInfoItemSectionAdapter(), mItemId,
				DateFormatUtils.formatBarsYMdHm(XApplication.getFixSystemTime() / 1000));
		mActivity.postDelayed(this, 60 * 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActivity.removeCallbacks(this);
	}
}

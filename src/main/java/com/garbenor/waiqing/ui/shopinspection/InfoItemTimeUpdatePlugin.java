package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.DateFormatUtils;

/**
 * Shows the time now (the sign's time) in the info item mItemId, kept current each minute while
 * the screen is open.
 */
public class InfoItemTimeUpdatePlugin extends ActivityPlugin<FillActivity> implements Runnable{

	private final String mItemId;

	public InfoItemTimeUpdatePlugin(String itemId) {
		mItemId = itemId;
	}

	@Override
	protected void onAttachActivity(FillActivity activity) {
		super.onAttachActivity(activity);
		activity.post(this);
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

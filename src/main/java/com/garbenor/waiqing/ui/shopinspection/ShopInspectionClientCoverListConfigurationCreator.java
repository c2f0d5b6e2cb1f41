/*
 * Fills the two hooks of the shared client-work cover list: the request path it loads and the
 * title it shows, taken from the activity's string resources.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.app.Activity;

import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkCoverListConfigurationCreator;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * The clients the inspections covered (/patrol/patrol/cover), opened from the inspection chart.
 */
public class ShopInspectionClientCoverListConfigurationCreator extends ClientWorkCoverListConfigurationCreator {

	@Override
	protected String getUrl() {
		// The path is kept in ShopInspectionURL, next to the function's other web paths.
		return ShopInspectionURL.ShopInpsectionCover;
	}

	@Override
	protected String getTitle(Activity activity) {
		return activity.getString(R.string.shopinspection_cover_list);
	}
}

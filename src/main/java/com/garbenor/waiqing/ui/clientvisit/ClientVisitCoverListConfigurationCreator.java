/*
 * Hands the inherited cover-list creator the visit cover path and a visit title; the parent builds
 * the list itself.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;

import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkCoverListConfigurationCreator;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * The clients the visits covered (/visit/cover), opened from the visit chart.
 */
public class ClientVisitCoverListConfigurationCreator extends ClientWorkCoverListConfigurationCreator {

	@Override
	protected String getUrl() {
		// ClientVisitURL is abstract, so an empty anonymous subclass is made just to read its
		// cover path.
		return new ClientVisitURL(){}.ClientVisitCover;
	}

	@Override
	protected String getTitle(Activity activity) {
		return activity.getString(R.string.clientvisit_cover_list);
	}
}

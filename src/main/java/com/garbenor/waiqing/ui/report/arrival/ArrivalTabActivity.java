package com.garbenor.waiqing.ui.report.arrival;

import com.garbenor.waiqing.activity.fun.PerspectiveTabActivity;

/**
 * The goods arrival function's first screen (fun 16): the deliveries awaiting arrival
 * (ArrivalWaitActivity), started with the user's rights (view type) in the function.
 */
public class ArrivalTabActivity extends PerspectiveTabActivity {

	@Override
	protected void onInitTab(boolean bLeaderPerspective) {
		initTab(ArrivalWaitActivity.class, bLeaderPerspective);
	}
}

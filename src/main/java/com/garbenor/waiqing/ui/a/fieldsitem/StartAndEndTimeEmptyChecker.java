/*
 * Treats a start/end time field as empty when either time is zero, and a null DataContext would
 * throw.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;

public class StartAndEndTimeEmptyChecker implements FillActivity.InfoItemEmptyCheckPlugin{

	@Override
	public boolean onCheckEmpty(FillActivity activity, DataContext fr) {
		return fr.start_time == 0 || fr.end_time == 0;
	}

}

package com.garbenor.common;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;

/**
 * Closes the screen (with RESULT_OK) when the event it is registered for succeeds.
 */
public class SucuessFinishActivityEventHandler implements BaseActivity.ActivityEventHandler {

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if (event.isSuccess()) {
			activity.setResult(android.app.Activity.RESULT_OK);
			activity.finish();
		}
	}
}

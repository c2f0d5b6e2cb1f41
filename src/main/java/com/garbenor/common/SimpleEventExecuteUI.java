/*
 * Shows the activity's progress dialog from construction until the event ends, and dismisses it at
 * once if the event is no longer running by then.
 */
package com.garbenor.common;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;

/**
 * Shows the activity's progress dialog while the event runs (nothing when there is no event).
 */
public class SimpleEventExecuteUI implements EventManager.OnEventListener {

	private final BaseActivity mActivity;

	private boolean mEnded;

	public SimpleEventExecuteUI(BaseActivity activity, Event event) {
		mActivity = activity;
		if (event != null) {
			activity.showXProgressDialog();
			event.addEventListener(this);
			// The event may have ended before the listener was added, so it is ended here
			// directly.
			if (!AndroidEventManager.getInstance().isEventRunning(event.getStringCode(), event.getParams())) {
				onEventRunEnd(event);
			}
		}
	}

	@Override
	public synchronized void onEventRunEnd(Event event) {
		// mEnded keeps the dialog from being dismissed twice when both the constructor and the
		// listener reach this method.
		if (mEnded) {
			return;
		}
		mEnded = true;
		event.removeEventListener(this);
		mActivity.dismissXProgressDialog();
	}
}

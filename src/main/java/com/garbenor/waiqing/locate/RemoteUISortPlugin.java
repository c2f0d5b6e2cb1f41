package com.garbenor.waiqing.locate;

import com.garbenor.core.module.AppBaseListener;

import java.util.List;

/**
 * Orders the function shortcuts of the location notification.
 */
public interface RemoteUISortPlugin extends AppBaseListener {
	void onSortRemoteUI(List<RemoteUIBuilder> builders);
}

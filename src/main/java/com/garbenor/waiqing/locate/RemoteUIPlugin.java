package com.garbenor.waiqing.locate;

import com.garbenor.core.module.AppBaseListener;

import java.util.List;

/**
 * Adds function shortcuts to the location notification.
 */
public interface RemoteUIPlugin extends AppBaseListener {
	void onAddRemoteUIBuilder(List<RemoteUIBuilder> builders);
}

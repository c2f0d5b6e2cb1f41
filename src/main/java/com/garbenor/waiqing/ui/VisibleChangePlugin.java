package com.garbenor.waiqing.ui;

import com.garbenor.core.ActivityBasePlugin;

/**
 * Told when a plugin's panel is shown or hidden.
 */
public interface VisibleChangePlugin extends ActivityBasePlugin{
	public void onVisibleChanged(Object source, boolean visible);
}

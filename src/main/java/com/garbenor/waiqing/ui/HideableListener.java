package com.garbenor.waiqing.ui;

import com.garbenor.adapter.Hideable;

/**
 * Told when a Hideable is shown or hidden.
 */
public interface HideableListener {
	public void onHideableChanged(Hideable hideable, boolean visible);
}

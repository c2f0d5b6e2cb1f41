package com.garbenor.waiqing.ui.a.viewbuilder;

import com.garbenor.core.BaseActivity;

/**
 * Makes a list screen's row part builder (null: the screen's own).
 */
public interface AdapterUpdaterCreator<T, Adapter> {
	public AdapterUpdater<T, Adapter> onCreateAdapterUpdater(BaseActivity activity);
}

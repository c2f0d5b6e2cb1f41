package com.garbenor.waiqing.settings;

import com.garbenor.waiqing.function.FunIdBasePlugin;

/**
 * A function's part of the home screen's "more" tab, told once the tab is loaded (to put its
 * unread numbers on it).
 */
public interface MoreTabBasePlugin extends FunIdBasePlugin {

	public void onMainTabLoadFinish(MoreTabLoadPlugin plugin);
}

package com.garbenor.waiqing.ui.a.viewbuilder;

/**
 * A function plugin that adds views to the rows of a function's list.
 */
public interface ViewUpdaterPlugin {
	public java.util.List<ViewUpdater> onCreateViewUpdaters(String funId);
}

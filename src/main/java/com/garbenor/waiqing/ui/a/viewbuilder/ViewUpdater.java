package com.garbenor.waiqing.ui.a.viewbuilder;

import android.view.View;
import android.view.ViewGroup;

/**
 * Builds one extra view of a list row for the row's item (null: nothing for this item), e.g. a
 * figure a function adds to another function's list; the manager's object (e.g. the list's sort)
 * may change what it shows.
 */
public interface ViewUpdater {
	public View onUpdateView(ViewUpdaterManager manager, Object item, View convertView, ViewGroup parent);
}

package com.garbenor.common.pulltorefresh;

import android.view.View;
import android.widget.AdapterView;

import com.garbenor.core.ActivityBasePlugin;

/**
 * Sees the item clicks of a PullToRefreshActivity's list before the activity; true takes the
 * click.
 */
public interface OnItemClickPlugin extends ActivityBasePlugin {

	public boolean onItemClicked(AdapterView<?> parent, Object item, View view);
}

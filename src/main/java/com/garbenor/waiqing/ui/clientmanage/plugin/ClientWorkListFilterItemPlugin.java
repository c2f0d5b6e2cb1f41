package com.garbenor.waiqing.ui.clientmanage.plugin;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;

import java.util.List;

/**
 * Registered under a client function id: filter items a work function adds to the client list.
 */
public interface ClientWorkListFilterItemPlugin {
	public List<FilterItem> useClientWorkListFilterItem(BaseActivity activity);
}

package com.garbenor.waiqing.ui.clientmanage.plugin;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.a.menu.MenuInfo;

import java.util.List;

/**
 * Registered under a client function id: sort entries a work function adds to the client list's
 * sort menu (their ids are sent as "sort").
 */
public interface ClientWorkListSortPlugin {
	public List<MenuInfo> onCreateListSortInfos(BaseActivity activity);
}

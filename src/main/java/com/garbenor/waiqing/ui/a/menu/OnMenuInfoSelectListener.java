package com.garbenor.waiqing.ui.a.menu;

/**
 * Told of the entry chosen in a menu.
 */
public interface OnMenuInfoSelectListener {
	public void onMenuInfoSelected(MenuInfo info);
}

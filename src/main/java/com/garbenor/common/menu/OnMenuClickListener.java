package com.garbenor.common.menu;

import android.app.Dialog;

public interface OnMenuClickListener {

	/**
	 * The entry was picked in the menu dialog (which closes by itself).
	 */
	public void onMenuClicked(Dialog dialog, Menu menu);
}

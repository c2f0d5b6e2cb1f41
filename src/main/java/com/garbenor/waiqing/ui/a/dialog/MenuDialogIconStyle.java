package com.garbenor.waiqing.ui.a.dialog;

/**
 * The look of a menu dialog whose entries show their icons (WQMenuDialogCreator): its title, none
 * when null.
 */
public class MenuDialogIconStyle {

	private final CharSequence mTitle;

	public MenuDialogIconStyle(CharSequence title) {
		mTitle = title;
	}

	public CharSequence getTitle() {
		return mTitle;
	}
}

package com.garbenor.common.menu;

import com.garbenor.core.XApplication;

/**
 * An entry of a menu: an id (a number, or a text id), its text (or the text's resource id) and an
 * optional icon resource (0 for none).
 */
public class Menu {

	private int mId;
	private String mStringId;
	private CharSequence mText;
	private int mTextResId;
	private int mIcon;

	public Menu(int id, int textResId) {
		mId = id;
		mStringId = String.valueOf(id);
		mTextResId = textResId;
	}

	public Menu(int id, CharSequence text) {
		mId = id;
		mStringId = String.valueOf(id);
		mText = text;
	}

	public Menu(String stringId, CharSequence text) {
		mStringId = stringId;
		try {
			mId = Integer.parseInt(stringId);
		} catch (NumberFormatException e) {
			mId = 0;
		}
		mText = text;
	}

	public int getId() {
		return mId;
	}

	public String getStringId() {
		return mStringId;
	}

	public CharSequence getText() {
		if (mText == null && mTextResId != 0) {
			mText = XApplication.getApplication().getString(mTextResId);
		}
		return mText;
	}

	public int getIcon() {
		return mIcon;
	}

	public Menu setIcon(int icon) {
		mIcon = icon;
		return this;
	}
}

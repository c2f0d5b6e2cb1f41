package com.garbenor.common.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows menus as dialogs listing their entries; by default a plain list dialog, or the dialog of
 * a MenuDialogCreator.
 */
public class MenuFactory {

	/**
	 * Makes the dialog of a menu; a pick goes to listener with the picked entry.
	 */
	public interface MenuDialogCreator {
		public Dialog createMenuDialog(Context context, List<Menu> menus, OnMenuClickListener listener);
	}

	private static MenuFactory sInstance;

	public static synchronized MenuFactory getInstance() {
		if (sInstance == null) {
			sInstance = new MenuFactory();
		}
		return sInstance;
	}

	/**
	 * A plain list dialog of the entries' texts; listener gets the index of the picked one.
	 */
	public Dialog createMenuDialog(Context context, List<Menu> menus, DialogInterface.OnClickListener listener) {
		CharSequence[] items = new CharSequence[menus.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = menus.get(i).getText();
		}
		return new AlertDialog.Builder(context).setItems(items, listener).create();
	}

	public Dialog showMenu(Context context, List<Menu> menus, DialogInterface.OnClickListener listener) {
		Dialog dialog = createMenuDialog(context, menus, listener);
		dialog.show();
		return dialog;
	}

	public Dialog showMenu(Context context, final List<Menu> menus, final OnMenuClickListener listener) {
		return showMenu(context, menus, toClickListener(menus, listener));
	}

	static DialogInterface.OnClickListener toClickListener(final List<Menu> menus, final OnMenuClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null && which >= 0 && which < menus.size()) {
					listener.onMenuClicked((Dialog) dialog, menus.get(which));
				}
			}
		};
	}

	/**
	 * Gathers a menu's entries and shows it (build).
	 */
	public static class Builder {

		private final Context mContext;
		private final List<Menu> mMenus = new ArrayList<Menu>();
		private OnMenuClickListener mListener;
		private MenuDialogCreator mCreator;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setMenuDialogCreator(MenuDialogCreator creator) {
			mCreator = creator;
			return this;
		}

		public Builder addMenu(Menu menu) {
			mMenus.add(menu);
			return this;
		}

		public Builder setOnMenuClickListener(OnMenuClickListener listener) {
			mListener = listener;
			return this;
		}

		/**
		 * Makes the dialog and shows it.
		 */
		public Dialog build() {
			Dialog dialog = mCreator == null
					? getInstance().createMenuDialog(mContext, mMenus, toClickListener(mMenus, mListener))
					: mCreator.createMenuDialog(mContext, mMenus, mListener);
			dialog.show();
			return dialog;
		}
	}
}

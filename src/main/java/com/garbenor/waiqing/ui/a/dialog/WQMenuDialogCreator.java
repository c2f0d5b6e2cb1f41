package com.garbenor.waiqing.ui.a.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garbenor.common.menu.Menu;
import com.garbenor.common.menu.MenuFactory;
import com.garbenor.common.menu.MenuItemAdapter;
import com.garbenor.common.menu.OnMenuClickListener;

import java.util.List;

/**
 * Makes a menu's dialog in the app's style: the entries with their icons (MenuItemAdapter), the
 * style's title when it has one; a pick goes to the listener with the picked entry.
 */
public class WQMenuDialogCreator implements MenuFactory.MenuDialogCreator {

	private final MenuDialogIconStyle mStyle;

	public WQMenuDialogCreator(MenuDialogIconStyle style) {
		mStyle = style;
	}

	@Override
	public Dialog createMenuDialog(Context context, final List<Menu> menus, final OnMenuClickListener listener) {
		MenuItemAdapter adapter = new MenuItemAdapter(context);
		adapter.replaceAll(menus);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (mStyle != null && mStyle.getTitle() != null) {
			builder.setTitle(mStyle.getTitle());
		}
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null && which < menus.size()) {
					listener.onMenuClicked((Dialog) dialog, menus.get(which));
				}
			}
		});
		return builder.create();
	}
}

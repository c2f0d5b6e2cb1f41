/*
 * Builds the "more" list as sections in a SectionAdapter: the user's name, then whatever the
 * bought functions' plugins add, then the settings rows. addFunctionItems walks the function tree
 * depth first, so plugins run in folder order and nested functions are reached too. A click takes
 * the row at the list position and routes it: a row that handles itself comes first, then the
 * three settings rows, matched by their id strings. Any other row, such as the user row, does
 * nothing.
 */
package com.garbenor.waiqing.activity.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.settings.GeneralSettingActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

/**
 * "More": the user, the rows the bought functions add (MoreActivityAddInfoItemPlugin), settings,
 * general settings and log out. A row that is an ItemClickInterface handles its own click.
 */
public class MoreActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * A row of the "more" screen that opens what it stands for.
	 */
	public static interface ItemClickInterface {
		/**
		 * Called with the screen, so the row can start activities or show dialogs from it.
		 */
		public void onItemClick(MoreActivity activity, InfoItemAdapter.InfoItem infoItem);
	}

	/**
	 * A section of rows of the "more" screen.
	 */
	public static class MoreAdapter extends InfoItemAdapter {
	}

	/**
	 * Holds the sections in display order; function plugins add theirs to it directly.
	 */
	private SectionAdapter mSectionAdapter;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_more;
		ba.mTitleTextStringId = R.string.more;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSectionAdapter = new SectionAdapter();
		MoreAdapter userAdapter = new MoreAdapter();
		// The user row's id is "name", which no branch of onItemClick matches, so tapping it does
		// nothing.
		userAdapter.addItem(InfoItemAdapter.InfoItem.build("name", WUtils.getSelfName()).showArrow(false));
		mSectionAdapter.addSection(userAdapter);
		// Function sections land after the user section and before the settings one, as sections
		// keep the order added.
		addFunctionItems(FunctionManager.getInstance().getFunFolders());
		MoreAdapter settingAdapter = new MoreAdapter();
		// Each settings row uses its label as both id and name; onItemClick compares the id with
		// the same strings.
		settingAdapter.addItem(InfoItemAdapter.InfoItem.build(getString(R.string.setting), getString(R.string.setting)));
		settingAdapter.addItem(InfoItemAdapter.InfoItem.build(getString(R.string.setting_general), getString(R.string.setting_general)));
		settingAdapter.addItem(InfoItemAdapter.InfoItem.build(getString(R.string.start_logout), getString(R.string.start_logout)));
		mSectionAdapter.addSection(settingAdapter);
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(mSectionAdapter);
		lv.setOnItemClickListener(this);
	}

	private void addFunctionItems(List<LoginResult.FunItem> items) {
		for (LoginResult.FunItem item : items) {
			// Each item, folder or function, runs its plugins only when its own fun id is bought;
			// its children are walked either way.
			if (FunctionManager.getInstance().isBuy(item.fun_id)) {
				for (MoreActivityAddInfoItemPlugin plugin : FunctionManager.getFunIdPlugins(item.fun_id, MoreActivityAddInfoItemPlugin.class)) {
					plugin.onConfig(mSectionAdapter, this);
				}
			}
			addFunctionItems(item.childs);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Anything at the position that is not an InfoItem is ignored.
		if (!(item instanceof InfoItemAdapter.InfoItem)) {
			return;
		}
		InfoItemAdapter.InfoItem infoItem = (InfoItemAdapter.InfoItem) item;
		// A self-handling row is checked first, so it is never caught by the label matches below
		// even if its id equals one of them.
		if (item instanceof ItemClickInterface) {
			((ItemClickInterface) item).onItemClick(this, infoItem);
		} else if (getString(R.string.setting).equals(infoItem.getId())) {
			Intent intent = new Intent();
			intent.setClassName(this, "com.garbenor.waiqing.settings.SettingActivity");
			startActivity(intent);
		} else if (getString(R.string.setting_general).equals(infoItem.getId())) {
			SystemUtils.launchActivity(this, GeneralSettingActivity.class);
		} else if (getString(R.string.start_logout).equals(infoItem.getId())) {
			showYesNoDialog(R.string.ok, R.string.cancel, getString(R.string.setting_login_out_dialog_msg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						MainActivity.logout(MoreActivity.this);
					}
				}
			});
		}
	}
}

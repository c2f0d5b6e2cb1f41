package com.garbenor.waiqing.ui.offline;

import com.garbenor.waiqing.ui.shopinspection.Record;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The inspection plan ("my stores", /offline/downpatrol) on the offline data screen; its stores
 * are kept as Records.
 */
public class StoreOfflineDataDownloadUIProvider implements OfflineDataDownloadUIProvider {

	@Override
	public boolean isShowDialogItem() {
		return true;
	}

	@Override
	public CharSequence getName() {
		return WUtils.getString(R.string.offline_my_store);
	}

	@Override
	public CharSequence getDialogName() {
		return getName();
	}

	@Override
	public Class<?> getDownloadItemClass() {
		return Record.class;
	}
}

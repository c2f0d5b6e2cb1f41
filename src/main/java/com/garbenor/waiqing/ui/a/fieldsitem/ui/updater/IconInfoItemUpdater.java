package com.garbenor.waiqing.ui.a.fieldsitem.ui.updater;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

/**
 * Shows the value with an icon beside it (e.g. the call button of a phone number); no icon while
 * the value is empty.
 */
public class IconInfoItemUpdater implements InfoItemAdapter.InfoItemUpdater {
	
	private int mIconResId;
	
	public IconInfoItemUpdater(int iconResId){
		mIconResId = iconResId;
	}

	@Override
	public boolean onUpdateInfoItem(InfoItemAdapter.InfoItem ii, DataContext fr) {
		ii.info(fr.showString)
		.arrowResId(TextUtils.isEmpty(fr.showString) ? 0 : mIconResId);
		return true;
	}
}

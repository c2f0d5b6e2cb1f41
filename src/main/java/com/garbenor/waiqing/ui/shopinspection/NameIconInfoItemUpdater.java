package com.garbenor.waiqing.ui.shopinspection;

import android.widget.TextView;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A row whose name has an icon before it (a time or a place of a sign-in): shows the value as its
 * text, a part after "#" on a line of its own, and puts the icon on the name (the row's name displayer).
 */
public class NameIconInfoItemUpdater implements InfoItemAdapter.InfoItemUpdater,InfoItemAdapter.InfoItemDisplayer{
	
	private final int mIconResId;
	
	public NameIconInfoItemUpdater(int iconResId){
		mIconResId = iconResId;
	}

	@Override
	public boolean onUpdateInfoItem(InfoItem item, DataContext dataContext) {
		// a value and its hint joined with "#" (a sign's distance out of the store's range) show on lines of their own
		item.info(dataContext.showString == null ? null : dataContext.showString.replace("#", "\n"));
		item.nameDisplayer(this);
		return true;
	}

	@Override
	public boolean displayInfo(TextView tv, CharSequence info) {
		tv.setCompoundDrawablesWithIntrinsicBounds(mIconResId, 0, 0, 0);
		tv.setCompoundDrawablePadding(WUtils.dipToPixel(6));
		tv.setText(info);
		return true;
	}
}

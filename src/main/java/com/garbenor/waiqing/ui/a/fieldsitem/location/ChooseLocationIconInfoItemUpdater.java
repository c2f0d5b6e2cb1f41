package com.garbenor.waiqing.ui.a.fieldsitem.location;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;

/**
 * A location row that is typed in: the address, with the icon that chooses the place on the map
 * beside it.
 */
public class ChooseLocationIconInfoItemUpdater implements InfoItemAdapter.InfoItemUpdater {

	@Override
	public boolean onUpdateInfoItem(InfoItemAdapter.InfoItem ii, DataContext fr) {
		ii.info(fr.showString).arrowResId(R.drawable.map_btn_location);
		return true;
	}
}

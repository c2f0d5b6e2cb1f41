package com.garbenor.waiqing.ui.a.fieldsitem.location;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing_core.R;

/**
 * A location row of a form: the address as its value and, instead of the arrow, the location icon
 * whose tap (a child view click) opens the map to choose the place (ChooseLocationFillHandler).
 */
public class ChooseLocationIconInfoItemUpdater implements InfoItemAdapter.InfoItemUpdater{

	@Override
	public boolean onUpdateInfoItem(InfoItem item, DataContext dataContext) {
		item.info(dataContext.showString);
		item.arrowResId(R.drawable.gen2_icon_adress);
		item.showArrow(true);
		return true;
	}
}

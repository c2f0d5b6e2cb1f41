/*
 * Runs after a client is chosen: when the chosen object supplies its own arrow flag, the item's
 * arrow follows it.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.company;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.infoitem.updater.InfoItemArrowProtocol;

/**
 *		客户信息选择后动态更新客户信息item的 箭头显示与隐藏
 */
public class CompanyInfoItemUpdater implements InfoItemAdapter.InfoItemUpdater{
	
	public CompanyInfoItemUpdater() {
	}

	@Override
	public boolean onUpdateInfoItem(InfoItemAdapter.InfoItem item, DataContext dc) {
		// Any other object type, or null, leaves the arrow as it was.
		if(dc.object != null && dc.object instanceof InfoItemArrowProtocol){
			InfoItemArrowProtocol irp = (InfoItemArrowProtocol)dc.object;
			item.showArrow(irp.isShowArrow());
		}
		// True only when the context id is null or empty.
		return TextUtils.isEmpty(dc.getId());
	}
}

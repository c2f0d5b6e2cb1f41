/*
 * Fills an info row from a data context: the row shows the context's display string, and the
 * main-tag marker is set only when the context's object is a Boolean that is true.
 */
package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;

public class ContactMajarInfoItemUpdater implements InfoItemAdapter.InfoItemUpdater{

	@Override
	public boolean onUpdateInfoItem(InfoItemAdapter.InfoItem item, DataContext dc) {
		
		item.info(dc.showString);
		// Any non-Boolean object, including null, clears the marker, the same as false.
		if(dc.object instanceof Boolean){
			item.arrowResId((Boolean)dc.object ? R.drawable.manage_tag_main : 0);
		}else{
			item.arrowResId(0);
		}
		
		return true;
	}

}

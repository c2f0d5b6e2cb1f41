/*
 * Activity plugin for ApprovalListActivity that, when the activity asks for read filtering, shows
 * the unread-only checkbox and refreshes the list each time the box is toggled.
 */
package com.garbenor.waiqing.activity.fun;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.ui.approval.ApprovalListActivity;
import com.garbenor.waiqing_core.R;

public class SimpleListUnreadFilterPlugin extends ActivityPlugin<ApprovalListActivity<?>> {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// If the flag is false or the view is absent, the checkbox is left as the layout defines
		// it.
		if(mActivity.getIsNeedReadFilter()){
			CheckBox cb = (CheckBox) mActivity.findViewById(R.id.cbUnreadOnly);
			if(cb != null){
				cb.setVisibility(View.VISIBLE);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// isChecked is not passed on; checking and unchecking both trigger a
						// refresh.
						mActivity.startRefresh();
					}
				});
			}
			
		}
	}

}

/*
 * Adjusts the top padding of the activity's LinearListView when a subordinate-loading animation
 * stops, leaving more room above the list when the listener reports selected users. The view is
 * looked up when the plugin attaches, so onAttachActivity must run before
 * stopLoadingProgressAnimate.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

import com.linearlistview.LinearListView;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.SearchSubordinateViewTipListener;
import com.garbenor.waiqing_core.R;

public class AutoChangeLinearListHeaderViewPlugin extends ActivityPlugin<BaseActivity>
		implements LookSubordinatePlugin.LookSubordinateViewAnimateListener{
	
	LinearListView llv;
	private SearchSubordinateViewTipListener marginListener;
	
	public AutoChangeLinearListHeaderViewPlugin setMarginListener (SearchSubordinateViewTipListener listener){
		marginListener = listener;
		return this;
	}

	@Override
    protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		llv = (LinearListView) activity.findViewById(R.id.llv);
	}
	@Override
	public void startLoadingProgressAnimate() {
		
	}

	@Override
	public void stopLoadingProgressAnimate() {
		// Without a listener the padding is left as it is. Otherwise only the top changes: 50dp
		// converted to pixels with selected users, 5dp without. Left, right and bottom keep their
		// current values.
		if(marginListener != null)
			llv.setPadding(llv.getPaddingLeft(), 
					marginListener.hasselectedusers()? SystemUtils.dipToPixel(mActivity, 50):SystemUtils.dipToPixel(mActivity, 5), 
					llv.getPaddingRight(), llv.getPaddingBottom());
	}

}

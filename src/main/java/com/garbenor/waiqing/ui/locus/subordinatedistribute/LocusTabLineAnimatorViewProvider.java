/*
 * Supplies tab geometry to the tab line indicator animator: each tab is a fixed 90dp wide, and the
 * indicator line is as wide as that tab's title text.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.ui.a.tab.TabLineIndicatorAnimator;
import com.garbenor.waiqing.utils.WUtils;

public class LocusTabLineAnimatorViewProvider implements TabLineIndicatorAnimator.TabViewProvider{
	
	private TitleTabViewPagerActivityGroup mActivity;
	
	public LocusTabLineAnimatorViewProvider(TitleTabViewPagerActivityGroup activity) {
		mActivity = activity;
	}

	@Override
	public int getTabWidth(int position) {
		return WUtils.dipToPixel(90);
	}

	@Override
	public int getLineWidth(int position) {
		TextView tv = mActivity.getTitleTextViewByIndex(position);
		// A title that has not been laid out yet reports width 0. It is then measured with mode-0
		// (unspecified) specs to get its natural text width.
		if(tv.getMeasuredWidth() == 0)
			tv.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
		return tv.getMeasuredWidth();
	}

}

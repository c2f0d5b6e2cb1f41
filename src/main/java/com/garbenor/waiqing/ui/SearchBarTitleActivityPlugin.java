/*
 * On attach, moves the search field, or the view holding it, out of the layout into the title
 * view. It then hides the title text and focuses the field. Nothing changes when there is no
 * etSearch or the title view is not a ViewGroup.
 */
package com.garbenor.waiqing.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing_core.R;

/**
 * Puts a search screen's search bar (the view holding R.id.etSearch) into its title bar, in place
 * of the title text, and focuses it.
 */
public class SearchBarTitleActivityPlugin extends ActivityPlugin<BaseActivity>{

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		View et = activity.findViewById(R.id.etSearch);
		View title = activity.getViewTitle();
		if(et == null || !(title instanceof ViewGroup)){
			return;
		}
		// The field's parent moves as the bar, unless the field sits directly in the content
		// frame; then only the field moves.
		View bar = et.getParent() instanceof View && et.getParent() != activity.findViewById(android.R.id.content) 
				? (View)et.getParent() : et;
		// A view must leave its old parent before addView, or Android throws.
		if(bar.getParent() instanceof ViewGroup){
			((ViewGroup)bar.getParent()).removeView(bar);
		}
		if(activity.getTextViewTitle() != null){
			activity.getTextViewTitle().setVisibility(View.GONE);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		// 48dp on each side, e.g. 144px at density 3.
		lp.leftMargin = lp.rightMargin = (int)(48 * activity.getResources().getDisplayMetrics().density);
		((ViewGroup)title).addView(bar, lp);
		et.requestFocus();
	}
}

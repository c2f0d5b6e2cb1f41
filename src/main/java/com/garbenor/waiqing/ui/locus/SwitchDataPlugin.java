/*
 * Adds previous-day and next-day buttons to the track activity's title bar and routes their
 * clicks, and those of a second pair in the map layout, to LocusActivity. onMapVisibleChange shows
 * one pair and hides the other, depending on whether the map is visible.
 */
package com.garbenor.waiqing.ui.locus;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.ToastManager;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class SwitchDataPlugin extends ActivityPlugin<LocusActivity> implements View.OnClickListener,XMapActivity.MapVisibleChangePlugin{

	private RelativeLayout mPre;
	private RelativeLayout mNext;
	private View mRightPreNextView;
	
	private LinearLayout mMapLLPreNext;

	@Override
	protected void onAttachActivity(LocusActivity activity) {
		super.onAttachActivity(activity);
		LinearLayout rightBtnLayout = (LinearLayout) activity.findViewById(R.id.viewRightBtn);
		// 点击前一天，后一天按钮
		mMapLLPreNext = (LinearLayout) activity.findViewById(R.id.locus_activity_map_ll_pre_next);
		// The inflated view holds the title-bar pair, whose ids end in an underscore; the map pair
		// is looked up from the activity layout.
		mRightPreNextView=LayoutInflater.from(activity).inflate(R.layout.waiqing_core_view_switch_date, null);
		mPre = (RelativeLayout) mRightPreNextView.findViewById(R.id.locus_activity_rl_pre_);
		mNext = (RelativeLayout) mRightPreNextView.findViewById(R.id.locus_activity_rl_next_);
		
		// Click listeners and the title-bar insert are set up only when the activity has the
		// right-button layout.
		if(rightBtnLayout != null){
			mPre.setOnClickListener(this);
			mNext.setOnClickListener(this);
			mRightPreNextView.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.width = WUtils.dipToPixel(56);
			params.bottomMargin = WUtils.dipToPixel(6);
			rightBtnLayout.addView(mRightPreNextView, params);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both pairs share this handler, so each check accepts the title-bar id and the map id.
		if (id == R.id.locus_activity_rl_pre_ || id == R.id.locus_activity_rl_pre) {
			mActivity.clickPreDay();
		} else if (id == R.id.locus_activity_rl_next_ || id == R.id.locus_activity_rl_next) {
			// When the current day is already chosen there is no later day, so a toast is shown
			// instead of moving forward.
			if (!mActivity.choiceIsCurrentDay()) {
				mActivity.clickNextDay();
			}else{
				ToastManager.getInstance().show(R.string.waiqing_core_no_locus_tips);
			}
		}
	}

	@Override
	public void onMapVisibleChange(boolean visible) {
		mRightPreNextView.setVisibility(visible?View.GONE:View.VISIBLE);
		mMapLLPreNext.setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Enables or disables only the title-bar button; the map pair is not touched.
	 */
	public void setPreViewEnable(boolean enable){
		if(mPre != null){
			mPre.setEnabled(enable);
		}
	}
	
	public void setNextViewEnable(boolean enable){
		if(mNext != null){
			mNext.setEnabled(enable);
		}
	}

}

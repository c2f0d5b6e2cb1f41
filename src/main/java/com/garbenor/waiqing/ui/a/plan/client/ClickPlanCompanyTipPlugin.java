/*
 * Shows one tip over the bottom of R.id.fl. A tapped client's name, with its location on a second
 * line, takes priority over the client count, and with neither the tip is hidden.
 */
package com.garbenor.waiqing.ui.a.plan.client;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The tip over the map of the plan's client chooser: the client tapped on the map (its name and
 * address), else how many clients the map shows (a number below 0 shows none).
 */
public class ClickPlanCompanyTipPlugin extends ActivityPlugin<BaseActivity>{
	
	private TextView mTextView;
	
	private Company mCurrentPlancompany;
	
	/**
	 * -1 means no count is known yet, so the tip stays hidden until setClientNumber gives 0 or
	 * more.
	 */
	private int mClientNumber = -1;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// R.id.fl is cast to FrameLayout, and the tip is pinned to its bottom edge across its full
		// width.
		FrameLayout fl = (FrameLayout) activity.findViewById(R.id.fl);
		mTextView = new TextView(activity);
		mTextView.setBackgroundColor(0xf0ffffff);
		mTextView.setTextColor(0xff333333);
		int p = WUtils.dipToPixel(10);
		mTextView.setPadding(p, p, p, p);
		mTextView.setVisibility(View.GONE);
		fl.addView(mTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}
	
	public void setClientNumber(int number){
		mClientNumber = number;
		// While a client is shown the new count is only stored; hideCompanyInfo shows it later.
		if(mCurrentPlancompany == null){
			update();
		}
	}
	
	public void showCompanyInfo(Company company){
		mCurrentPlancompany = company;
		update();
	}
	
	public void hideCompanyInfo(){
		mCurrentPlancompany = null;
		update();
	}
	
	public Company getCurrentPlancompany(){
		return mCurrentPlancompany;
	}
	
	private void update(){
		if(mCurrentPlancompany != null){
			String location = mCurrentPlancompany.location;
			// An empty location leaves just the name, with no blank second line.
			mTextView.setText(TextUtils.isEmpty(location) ? mCurrentPlancompany.getName()
					: mCurrentPlancompany.getName() + "\n" + location);
			mTextView.setVisibility(View.VISIBLE);
		}else if(mClientNumber >= 0){
			// A count of 0 still shows, formatted into the client_count string.
			mTextView.setText(mActivity.getString(R.string.client_count, String.valueOf(mClientNumber)));
			mTextView.setVisibility(View.VISIBLE);
		}else{
			mTextView.setVisibility(View.GONE);
		}
	}
}

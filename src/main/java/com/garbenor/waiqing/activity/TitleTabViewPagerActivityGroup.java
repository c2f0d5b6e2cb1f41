package com.garbenor.waiqing.activity;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * Tabs over a view pager where the tab strip is the screen's title: the strip (mTabTitle) holds the
 * back button on its left and the title's buttons on its right (WUtils.addImageButtonInRight).
 */
public class TitleTabViewPagerActivityGroup extends CommonTabViewPagerActivityGroup{

	protected ViewGroup mTabTitle;

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_viewpager_titletab;
		baseAttribute.mHasTitle = false;
	}

	@Override
	protected void onInitTabStyle() {
		super.onInitTabStyle();
		mTabTitle = (ViewGroup) mTabtitle;
		onSetTitleBackground(mTabTitle.getBackground());
		if(isAddBackView() && mViewBack == null){
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.core_title_back);
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setColorFilter(0xff333333);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WUtils.dipToPixel(48),
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
			mTabTitle.addView(iv, lp);
			mViewBack = iv;
			mViewBack.setOnClickListener(this);
		}
	}

	/**
	 * Sets the tab strip's background (the layout's by default); a screen may give its own.
	 */
	protected void onSetTitleBackground(Drawable d) {
		mTabTitle.setBackground(d);
	}

	@Override
	public void onClick(View v) {
		if(v == mViewBack){
			onBackPressed();
		}else{
			super.onClick(v);
		}
	}
}

/*
 * Three-page onboarding screen built in code rather than from a layout: a ViewPager of images
 * fills the height above a 50dp enter button, and a dot indicator sits over the bottom of the
 * content. Page changes reach the indicator through onPageSelected. The button is the only way on
 * from this screen, and it hands off to StartActivity.launchNext.
 */
package com.garbenor.waiqing.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garbenor.adapter.CommonPagerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.view.PageIndicator;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class Guide4Activity extends BaseActivity implements ViewPager.OnPageChangeListener{
	
	/**
	 * Public mutable statics; nothing in this class reads them.
	 */
	public static int GuideVersion = 1;
	public static boolean UseGuide = true;

	private CommonPagerAdapter mAdapter;
	
	private PageIndicator mPageIndicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.color.white);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		ViewPager viewpager = new ViewPager(this);
		// Height 0 with weight 1 lets the pager take all the height left after the fixed 50dp
		// button.
		ll.addView(viewpager,new LinearLayout.LayoutParams(-1, 0,1));
		
		TextView btnEnter = new TextView(this);
		btnEnter.setText(getString(R.string.login_enter_app, getString(R.string.app_name)));
		btnEnter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		btnEnter.setTextColor(Color.WHITE);
		btnEnter.setBackgroundResource(R.drawable.guide4_btn);
		btnEnter.setGravity(Gravity.CENTER);
		ll.addView(btnEnter,new LinearLayout.LayoutParams(-1, WUtils.dipToPixel(50)));
		
		btnEnter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				StartActivity.launchNext(Guide4Activity.this);
			}
		});
		
		viewpager.setOnPageChangeListener(this);
		
		// Indexed by page position with no bounds check, so it must be at least as long as resIds.
		final int colors[] = new int[]{
				0xfff5f5f5,0xfff5f5f5,0xfff5f5f5,
		};
		viewpager.setBackgroundColor(colors[0]);
		final int resIds[] = new int[]{
				R.drawable.guide4_1,R.drawable.guide4_2,R.drawable.guide4_3,
		};
	
		viewpager.setAdapter(mAdapter = new CommonPagerAdapter(){

			@Override
			public int getCount() {
				return resIds.length;
			}

			@Override
			protected View getView(View convertView, int position,
					ViewGroup parent) {
				// Views are recycled, so the scale type is set once at creation while the color
				// and image are set for every position.
				if(convertView == null){
					convertView = new ImageView(parent.getContext());
					((ImageView)convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				((ImageView)convertView).setBackgroundColor(colors[position]);
				((ImageView)convertView).setImageResource(resIds[position]);
				return convertView;
			}});
		setContentView(ll);
		
		PageIndicator indicator = new PageIndicator(this);
		// Fixed at 3 to match resIds; adding a page means changing both.
		indicator.setPageCount(3);
		indicator.setPageCurrent(0);
		indicator.setSelectColor(0xff3f8dd9);
		indicator.setNormalColor(0xffbcb8bb);
		indicator.setIndicatorSize(WUtils.dipToPixel(7));
		
		// addContentView lays the indicator over the LinearLayout instead of inside it; 64dp up
		// from the bottom places it above the 50dp button.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		lp.bottomMargin = WUtils.dipToPixel(64);
		mPageIndicator = indicator;
		addContentView(indicator, lp);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the dots in step with swipes, since the indicator has no link of its own to the
		// pager.
		mPageIndicator.setPageCurrent(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		super.onPointerCaptureChanged(hasCapture);
	}
	
}

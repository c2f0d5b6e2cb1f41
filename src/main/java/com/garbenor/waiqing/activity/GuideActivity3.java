/*
 * Shows a one-image guide above a full-width "enter" button, stacked in a vertical LinearLayout.
 * The button and a tap on the image both run the same onClick. That onClick finishes the screen
 * when the "from_about" extra is set, and otherwise calls StartActivity.launchNext. Unlike
 * GuideActivity, it extends BaseActivity and has no locale wrapping of its own.
 */
package com.garbenor.waiqing.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garbenor.adapter.CommonPagerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class GuideActivity3 extends BaseActivity implements View.OnClickListener{
	
	public static int GuideVersion = 3;
	public static boolean UseGuide = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		ViewPager viewpager = new ViewPager(this);
		// Width match_parent, height 0 and weight 1 let the pager take all the height the button
		// leaves over.
		ll.addView(viewpager,new LinearLayout.LayoutParams(-1, 0,1));
		
		TextView btnEnter = new TextView(this);
		// The app name is formatted into the login_enter_app string.
		btnEnter.setText(getString(R.string.login_enter_app, getString(R.string.app_name)));
		btnEnter.setMinimumHeight(WUtils.dipToPixel(50));
		btnEnter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		btnEnter.setTextColor(Color.WHITE);
		btnEnter.setBackgroundResource(R.drawable.guide_btn);
		btnEnter.setPadding(0, WUtils.dipToPixel(6), 0, 0);
		btnEnter.setGravity(Gravity.CENTER);
		// This call replaces all four paddings set two lines up, so the button ends with 10dp on
		// the left and none at the top.
		btnEnter.setPadding(WUtils.dipToPixel(10), 0, 0, 0);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		// The negative top margin pulls the button 2dp up over the bottom edge of the pager.
		lp.topMargin = -WUtils.dipToPixel(2);
		ll.addView(btnEnter,lp);
		
		btnEnter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Forwarding to the activity's onClick keeps the button and the image tap on one
				// code path.
				GuideActivity3.this.onClick(view);
			}
		});
		
		viewpager.setBackgroundColor(Color.WHITE);
		
		final int colors[] = getResources().getIntArray(R.array.guide_bg_color);
		final int resIds[] = new int[]{
				R.drawable.guide3,
		};
	
		viewpager.setAdapter(new CommonPagerAdapter(){

			@Override
			public int getCount() {
				return resIds.length;
			}

			@Override
			protected View getView(View convertView, int position,
					ViewGroup parent) {
				if(convertView == null){
					convertView = new ImageView(parent.getContext());
					((ImageView)convertView).setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				// With a colour array shorter than the page list, the page falls back to a white
				// background.
				if(position < colors.length){
					convertView.setBackgroundColor(colors[position]);
				}else{
					convertView.setBackgroundColor(Color.WHITE);
				}
				((ImageView)convertView).setImageResource(resIds[position]);
				// With a single image, position 0 is also the last one, so the only page is always
				// clickable.
				if(position == getCount() - 1){
					convertView.setOnClickListener(GuideActivity3.this);
				}else{
					convertView.setOnClickListener(null);
				}
				return convertView;
			}});
		
		setContentView(ll);
	}

	@Override
	public void onClick(View v) {
		if(getIntent().getBooleanExtra("from_about", false)){
			finish();
		}else{
			StartActivity.launchNext(this);
		}
	}
	
}

/*
 * Shows a full-screen, swipeable guide of two images, each on its own background colour taken from
 * a resource array. Tapping the last page either closes the guide, when it was opened with the
 * "from_about" extra, or hands control to StartActivity.launchNext. The pager adapter builds or
 * reuses one ImageView per page.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.garbenor.adapter.CommonPagerAdapter;
import com.garbenor.waiqing_core.R;

public class GuideActivity extends Activity implements View.OnClickListener{

	/** The language chosen in the settings holds here too (LocaleManager). */
	@Override
	protected void attachBaseContext(android.content.Context newBase) {
		super.attachBaseContext(com.garbenor.core.locale.LocaleManager.wrap(newBase));
	}
	
	public static int GuideVersion = 2;
	public static boolean UseGuide = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewPager viewpager = new ViewPager(this);
		viewpager.setBackgroundColor(Color.WHITE);
		
		// The colour array may hold fewer entries than there are pages, so getView checks the
		// index before reading it.
		final int colors[] = getResources().getIntArray(R.array.guide_bg_color);
		final int resIds[] = new int[]{
				R.drawable.p1_h,R.drawable.p2_h,
		};
	
		viewpager.setAdapter(new CommonPagerAdapter(){

			@Override
			public int getCount() {
				return resIds.length;
			}

			@Override
			protected View getView(View convertView, int position,
					ViewGroup parent) {
				// A view passed back for reuse keeps its scale type, and the code below resets its
				// colour, image and listener for the new position.
				if(convertView == null){
					convertView = new ImageView(parent.getContext());
					((ImageView)convertView).setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				if(position < colors.length){
					convertView.setBackgroundColor(colors[position]);
				}else{
					convertView.setBackgroundColor(Color.WHITE);
				}
				((ImageView)convertView).setImageResource(resIds[position]);
				// Only the last page (position 1 of 2 here) reacts to taps; clearing the listener
				// elsewhere stops a reused view from keeping the last page's listener.
				if(position == getCount() - 1){
					convertView.setOnClickListener(GuideActivity.this);
				}else{
					convertView.setOnClickListener(null);
				}
				return convertView;
			}});
		
		setContentView(viewpager);
	}

	@Override
	public void onClick(View v) {
		// A guide opened from the about screen just closes instead of starting the app flow again.
		if(getIntent().getBooleanExtra("from_about", false)){
			finish();
		}else{
			StartActivity.launchNext(this);
		}
	}
}

package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garbenor.waiqing_core.R;

/**
 * The single-picture guide of the "guide2" version (Guide4Activity is used instead while its
 * UseGuide is on); a tap continues startup.
 */
public class Guide2Activity extends Activity implements View.OnClickListener{

	/** The language chosen in the settings holds here too (LocaleManager). */
	@Override
	protected void attachBaseContext(android.content.Context newBase) {
		super.attachBaseContext(com.garbenor.core.locale.LocaleManager.wrap(newBase));
	}

	public static int GuideVersion = 1;
	public static boolean UseGuide = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setImageResource(R.drawable.guide4_1);
		iv.setOnClickListener(this);
		setContentView(iv);
	}

	@Override
	public void onClick(View v) {
		StartActivity.launchNext(this);
	}
}

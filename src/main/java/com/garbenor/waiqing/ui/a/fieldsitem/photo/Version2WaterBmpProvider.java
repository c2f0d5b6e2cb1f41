/*
 * Builds the view that WaterMarkHandler draws over a picture. It inflates the layout, fills the
 * three text rows from the info provider, then enlarges their text for wide pictures.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The version 2 watermark's view (web_common_water): the time, the module and the user's name,
 * and the location (or "no location"), from a FillWaterBmpInfoProvider. The text grows with the
 * picture (sized for a 720 px wide one).
 */
public class Version2WaterBmpProvider implements WaterMarkHandler.WaterBmpProvider{
	
	private final FillWaterBmpInfoProvider mInfoProvider;
	
	public Version2WaterBmpProvider(FillWaterBmpInfoProvider provider){
		mInfoProvider = provider;
	}

	@Override
	public View onCreateWaterView(Context context, int width) {
		View v = SystemUtils.inflate(context, R.layout.web_common_water);
		// Scaling never shrinks the text: a width of 720 or less gives 1, 1440 gives 2, and 1280
		// gives about 1.78.
		float scale = Math.max(1f, width / 720f);
		TextView tvTime = (TextView)v.findViewById(R.id.tvTime);
		TextView tvName = (TextView)v.findViewById(R.id.tvName);
		TextView tvLocation = (TextView)v.findViewById(R.id.tvLocation);
		tvTime.setText(mInfoProvider.getTime());
		// Joins the module and the user as "module · user"; if only one is set, that one is shown,
		// and if neither is set the row is hidden.
		StringBuilder name = new StringBuilder();
		if(!TextUtils.isEmpty(mInfoProvider.getModuleName())){
			name.append(mInfoProvider.getModuleName());
		}
		String user = mInfoProvider.getUserName();
		if(!TextUtils.isEmpty(user)){
			if(name.length() > 0){
				name.append(" · ");
			}
			name.append(user);
		}
		tvName.setText(name);
		tvName.setVisibility(name.length() > 0 ? View.VISIBLE : View.GONE);
		String location = mInfoProvider.getLocation();
		tvLocation.setText(TextUtils.isEmpty(location) ? WUtils.getString(R.string.web_water_no_location) : location);
		for(TextView tv : new TextView[]{tvTime, tvName, tvLocation}){
			// getTextSize is in pixels, so setting it back in px multiplies the layout's size; for
			// example, 14 px at scale 2 becomes 28 px.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * scale);
		}
		return v;
	}
}

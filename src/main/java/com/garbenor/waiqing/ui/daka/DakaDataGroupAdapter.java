/*
 * Group adapter for check-in statistics. The constructor registers types 1 to 8 with circle
 * drawables, findIndex finds a group's position by name, and setInfoAndIcon adds the count and
 * total duration to each group label.
 */
package com.garbenor.waiqing.ui.daka;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.ui.a.statistic.SimpleDataGroupAdapter;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;

public class DakaDataGroupAdapter extends SimpleDataGroupAdapter<DataItem, DataGroup>{

	public DakaDataGroupAdapter(){
		// Only types 1 and 2 pass the extra true flag, which SimpleDataGroupAdapter interprets.
		addTypeInfo(1, R.drawable.adnim_circle_blue, true);
		addTypeInfo(2, R.drawable.adnim_circle_blue, true);
		
		addTypeInfo(3, R.drawable.adnim_circle_purple);
		addTypeInfo(4, R.drawable.adnim_circle_purple);
		
		addTypeInfo(5, R.drawable.adnim_circle_red);
		
		addTypeInfo(6, R.drawable.adnim_circle_orange);
		addTypeInfo(7, R.drawable.adnim_circle_orange);
		addTypeInfo(8, R.drawable.adnim_circle_blue);
	}
	
	public int findIndex(final String name){
		// The item matcher always returns false, so only a group whose name equals the argument
		// can be found.
		return getPosition(new DataGroupAdapter.ItemFinder<DataGroup,DataItem>() {
			
			@Override
			public boolean isFindItem(DataItem item) {
				return false;
			}
			
			@Override
			public boolean isFindGroup(DataGroup group) {
				return TextUtils.equals(group.name, name);
			}
		});
	}
	
	@Override
	public void setInfoAndIcon(TextView tvInfo, ImageView imgIcon,
			DataGroup group, int type, boolean isVisibility) {
		super.setInfoAndIcon(tvInfo, imgIcon, group, type, isVisibility);
		// Example: name "Late", time_num 3 and duration > 0 give "Late(3" + ci + "," + total_gong
		// + time + ")". A duration of 0 or less leaves out the part after the count.
		StringBuilder sb = new StringBuilder();
		sb.append(group.name).append("(");
		sb.append(group.time_num)
		.append(WUtils.getString(R.string.ci));
		if(group.duration > 0){
			String time = TimeUtils.getDisTimeShow(group.duration, false, true);
			sb.append(",").append(WUtils.getString(R.string.total_gong))
			.append(time);
		}
		sb.append(")");
		tvInfo.setText(sb.toString());
	}
	

}

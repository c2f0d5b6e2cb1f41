/*
 * Draws the head row of each data group as a label "name(counts)" beside an icon or a coloured
 * circle. The add* methods and setUseNum set how heads look. By default a group's type picks its
 * icon from mMapTypeToTitleInfo, but once addNameInfo has been called, every head takes a colour
 * looked up by the group's name. getGroupHeadView chooses the icon or colour, and setInfoAndIcon
 * builds the text after first offering it to the onSetInfo hook.
 */
package com.garbenor.waiqing.ui.a.statistic;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

public class SimpleDataGroupAdapter<Item,Group extends SimpleDataGroup<Item>> extends DataGroupAdapter<Item, Group> {
	
	/**
	 * Maps a group type to its icon and count style; a type with no entry falls back to
	 * adnim_circle_orange.
	 */
	private SparseArray<TitleInfo> mMapTypeToTitleInfo = new SparseArray<TitleInfo>();
	private HashMap<String, Integer> mMapNameToColor = new HashMap<String, Integer>();
	private boolean mUseName;
	private boolean mIsTab=true;
	private boolean mUseNum;
	
	public SimpleDataGroupAdapter addTypeInfo(int type,int iconId){
		mMapTypeToTitleInfo.put(type, new TitleInfo(iconId));
		return this;
	}
	
	public SimpleDataGroupAdapter addTypeInfo(int type,int iconId,boolean onlyshowTimeNum){
		mMapTypeToTitleInfo.put(type, new TitleInfo(iconId,onlyshowTimeNum));
		return this;
	}
	
	public SimpleDataGroupAdapter addNameInfo(String name,int color){
		// After any name is added, heads are styled by name and the type entries are ignored.
		mUseName = true;
		mMapNameToColor.put(name, color);
		return this;
	}
	
	public SimpleDataGroupAdapter setUseNum(boolean useNum){
		mUseNum = useNum;
		return this;
	}
	
	/**
	 * Subclasses can append to sbInfo and return true to replace the default counts; the closing
	 * parenthesis is still added afterwards.
	 */
	public boolean onSetInfo(TextView tvInfo,StringBuffer sbInfo,Group group ){
		return false;
	}
	
	@Override
	public View getGroupHeadView(Group group, int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.common_statistic_adapter_data_group);
			if (mIsTab) {
				convertView.setMinimumHeight(WUtils.dipToPixel(30));
				convertView.setBackgroundColor(WUtils.getColor(R.color.statistic_bg));
			}
		}
		
		ImageView iv = (ImageView) convertView.findViewById(R.id.ivIcon);
		TextView tv = (TextView) convertView.findViewById(R.id.tvInfo);
		final ImageView ivArrow = (ImageView) convertView.findViewById(R.id.ivArrow);
		
		if (mUseName) {
			// Stores the colour as hex text, for example 0xFFFF0000 becomes "ffff0000", which
			// setInfoAndIcon later parses back with a leading "#".
			group.color = Integer.toHexString(mMapNameToColor.get(group.name));
			setInfoAndIcon(tv, iv, group, 0,false);
		} else {
			TitleInfo titleInfo = mMapTypeToTitleInfo.get(group.type);
			if (titleInfo != null) {
				setInfoAndIcon(tv, iv, group, titleInfo.iconId,titleInfo.onlyShowTimeNum);
			} else {
				setInfoAndIcon(tv, iv, group, R.drawable.adnim_circle_orange, false);
			}
		}
		
		if (isCollapseGroup()) {
			ivArrow.setVisibility(View.VISIBLE);
			if(isCollapse(group)){
				ivArrow.setImageResource(R.drawable.tour_note_down);
			}else{
				ivArrow.setImageResource(R.drawable.tour_note_up);
			}
		}else{
			ivArrow.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	public void setInfoAndIcon(TextView tv, ImageView iv, Group group,int iconId,boolean onlyShowTimeNum) {
		
		StringBuffer sb = new StringBuffer();
		sb.append(group.name).append("(");
		if (!onSetInfo(tv, sb, group)) {
			// Counts are chosen in this order. With mUseNum, num is shown. With onlyShowTimeNum,
			// person_num goes through the person_time_num format. Otherwise, when time_num is set
			// it is formatted and followed by "/" and person_num, and when it is not set
			// person_num appears alone. For example, time_num "3" and person_num 5 give the
			// formatted "3", then "/5", then the ren string.
			if (mUseNum) {
				sb.append(group.num).append(WUtils.getString(R.string.ren));
			}else{
				if (onlyShowTimeNum) {
					sb.append(XApplication.getApplication().getString(R.string.person_time_num, group.person_num));
				} else{
					if (TextUtils.isEmpty(group.time_num)) {
						sb.append(group.person_num);
					}else{
						sb.append(XApplication.getApplication().getString(R.string.person_time_num, group.time_num));
						sb.append("/").append(group.person_num);
					}
					sb.append(WUtils.getString(R.string.ren));
				}
			}
		}
		
		tv.setText(sb.append(")").toString());
		
		// In tab style the icon keeps its space but is hidden, and the text is gray; otherwise a
		// group colour, when set, overrides both the text colour and the icon.
		if (mIsTab) {
			iv.setVisibility(View.INVISIBLE);
			SystemUtils.setTextColorResId(tv, R.color.gray);
		}else{
			iv.setVisibility(View.VISIBLE);
			if (group.color==null) {
				iv.setImageResource(iconId);	
			}else{
				int color = WUtils.safeParseColor("#"+group.color);
				tv.setTextColor(color);
				iv.setImageDrawable(new HollowCircleDrawable(color));
			}
		}
	}
	
	private static class TitleInfo{
		int iconId;
		boolean onlyShowTimeNum;
		public TitleInfo(int iconId) {
			this.iconId = iconId;
		}
		
		public TitleInfo(int iconId,boolean onlyShowTimeNum) {
			this.iconId = iconId;
			this.onlyShowTimeNum = onlyShowTimeNum;
		}
		
	}
	
	@Override
	public boolean isCollapseGroup() {
		// Because this returns false, getGroupHeadView always hides the collapse arrow.
		return false;
	}
	
	
}

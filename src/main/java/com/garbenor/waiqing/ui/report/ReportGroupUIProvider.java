/*
 * Builds the header view that the group adapter shows before each goods group, chosen only by the
 * group's index; the group object itself is not read, and a new view is made on every call.
 */
package com.garbenor.waiqing.ui.report;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The goods groups of a report's detail: the list's name once, above the first goods, and a thin
 * line between one goods and the next.
 */
public class ReportGroupUIProvider implements InfoItemGroupAdapter.GroupUIProvider{

	@Override
	public View getGroupTitleView(InfoItemGroupAdapter.InfoItemGroup group, int index, String groupName,
			ViewGroup parent) {
		// Only the first group shows groupName; every later group gets a separator instead.
		if(index == 0){
			TextView tv = new TextView(parent.getContext());
			tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setPadding(WUtils.dipToPixel(15), WUtils.dipToPixel(13), WUtils.dipToPixel(15), WUtils.dipToPixel(4));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tv.setTextColor(WUtils.getColor(R.color.gray));
			tv.setText(groupName);
			return tv;
		}
		View line = new View(parent.getContext());
		// Height 1 is in raw pixels, not dip, so the line stays one pixel thick on every screen
		// density.
		line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		line.setBackgroundColor(WUtils.getColor(R.color.line_color));
		return line;
	}
}

/*
 * Makes and styles plain text tabs for SimpleTabAdapter. createTabView makes each view,
 * createTabLayoutParams sizes it within the bar, and updateTabView switches it between the chosen
 * and normal looks on every tab change.
 */
package com.garbenor.waiqing.ui.a.tab;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The look of a tab bar's tabs: text tabs, the chosen one blue and underlined; equally wide when
 * they fill the bar, with thin lines between them when asked.
 */
public class Tab2UIProvider {
	
	private static final int SelectedColor = 0xFF2D7BE5;
	private static final int NormalColor = 0xFF666666;

	private boolean mIsMatchParent = true;
	private boolean mIsAddVericalLine;
	
	public Tab2UIProvider setIsMatchParent(boolean matchParent){
		mIsMatchParent = matchParent;
		return this;
	}
	
	public Tab2UIProvider setIsAddVericalLine(boolean add){
		mIsAddVericalLine = add;
		return this;
	}
	
	public boolean isAddVericalLine(){
		return mIsAddVericalLine;
	}
	
	public TextView createTabView(Context context, String name){
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// 12dp on every side, e.g. 36px at density 3.
		int padding = (int)(12 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(padding, padding, padding, padding);
		tv.setText(name);
		return tv;
	}
	
	public LinearLayout.LayoutParams createTabLayoutParams(){
		if(mIsMatchParent){
			// Zero width with weight 1 splits the bar's width equally between the tabs.
			return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		}
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	public void updateTabView(TextView tv, boolean selected){
		// The selected state lets any state-based background or text style of the view follow
		// along.
		tv.setSelected(selected);
		tv.setTextColor(selected ? SelectedColor : NormalColor);
		tv.getPaint().setUnderlineText(selected);
		// The underline is a flag on the paint, so a redraw is asked for explicitly.
		tv.invalidate();
	}
}

/*
 * Shows a tab title as a count line above a fixed label, centered over two lines, and starts at 0.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.view.Gravity;
import android.widget.TextView;

public class TabTitleTextViewHandler {

	private TextView title;
	private String titlestr;
	public TabTitleTextViewHandler(TextView title,String titleStr,int color) {
		super();
		this.title = title;
		this.title.setSingleLine(false);
		this.title.setGravity(Gravity.CENTER);
		titlestr = titleStr;
		setColor(color);
		update(0);
	}
	public void setColor(int color){
		// The argument is a color state list resource id, not a color value.
		title.setTextColor(title.getContext().getResources().getColorStateList(color));
	}
	public void update(int number){

		title.setText(number+"\n"+titlestr);
	}
	
}

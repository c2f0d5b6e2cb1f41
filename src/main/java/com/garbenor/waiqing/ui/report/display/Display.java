/*
 * Display report item with optional cost and area. It hides the bracket and joins cost and area
 * into its extra info.
 */
package com.garbenor.waiqing.ui.report.display;

import android.text.TextUtils;

import com.garbenor.waiqing.ui.report.ReportPhoto;

public class Display extends ReportPhoto{

	private static final long serialVersionUID = 1L;
	
	String cost;
	String area;

	public Display(String id) {
		super(id);
	}

	@Override
	public boolean showBracket() {
		return false;
	}
	
	@Override
	public String getExtInfo(){
		// Example: cost "300" and area "20" give "300,20"; only area "20" gives "20"; neither
		// gives "".
		StringBuffer sb = new StringBuffer();
		if(!TextUtils.isEmpty(cost)){
			sb.append(cost).append(",");
		}
		if(!TextUtils.isEmpty(area)){
			sb.append(area).append(",");
		}
		
		// drop the trailing separator
		if(sb.length() > 0){
			sb = sb.replace(sb.length() - 1, sb.length(), "");
		}
		return sb.toString();
	}

}

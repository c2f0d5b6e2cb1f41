/*
 * Keeps each tab's key, child activity class and indicator color in registration order, and drives
 * the tab titles and the indicator line from them. Each key is both a tab identifier and the
 * string id of the tab's name. After the tabs exist, onInitTabTitleHandler builds one title
 * handler per registered tab. Data changes then rewrite a title as a count above its name. Page
 * selection recolors the indicator with the page's selected-state color, or with the default
 * color.
 */
package com.garbenor.waiqing.ui.locus.yuangongfenbu;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.utils.WUtils;

import java.util.Map;

import org.apache.commons.collections4.map.LinkedMap;

public class BaseLocusTabManager implements BaseLocusTabActivity.BaseLocusTabPageListener {

	/**
	 * LinkedMap keeps insertion order and allows lookup by index, which turns a pager position
	 * into its tab key.
	 */
	private LinkedMap<Integer,Class<? extends BaseActivity>> childActivity = new LinkedMap<Integer,Class<? extends BaseActivity>>();
	private LinkedMap<Integer,Integer> childIndicatorColorid = new LinkedMap<Integer,Integer>();
	private LinkedMap<Integer, BaseTabTitleHandler> childTitleHandler = new LinkedMap<Integer, BaseTabTitleHandler>();

	private int defaultColor;
	private View mImageViewIndicator;

	private BaseLocusTabActivity mTabactivity;

	public BaseLocusTabManager(BaseLocusTabActivity tabactivity,View mImageViewIndicator) {
		super();
		this.mImageViewIndicator = mImageViewIndicator;
		this.mTabactivity = tabactivity;
	}

	public void onInitTabTitleHandler(){
		for (Map.Entry<Integer, Integer> types : childIndicatorColorid
				.entrySet()) {
			// The key is used both to find the tab's title view and as the string id of its name.
			BaseTabTitleHandler handler = new BaseTabTitleHandler(mTabactivity.getTitleTextView(types.getKey().intValue()), WUtils.getString(types.getKey().intValue()));
			handler.setTitleColor(types.getValue().intValue());
			this.childTitleHandler.put(types.getKey(), handler);
		}
	}
	
	public void registerChildActivity(Integer index,Class<? extends BaseActivity> clsss,int indicatorColor){
		childActivity.put(index, clsss);
		childIndicatorColorid.put(index, indicatorColor);
	}

	public void registerChildTitleHandler(Integer index,BaseTabTitleHandler handler){
		this.childTitleHandler.put(index, handler);
	}
	
	public void setDefaultIndicatorColorid(int defaultColor){
		this.defaultColor = defaultColor;
	}
	
	public LinkedMap<Integer,Class<? extends BaseActivity>> returnChildActivity(){
		return childActivity;
	}


	@Override
	public void onPageSelected(Integer tabKey, int position) {
		// 改变滑动指示条的颜色
		Integer key =  childActivity.asList().get(position);
		if(childIndicatorColorid.containsKey(key)){
			mImageViewIndicator.setBackgroundColor(mImageViewIndicator
					.getResources().getColorStateList(childIndicatorColorid.get(key).intValue())
					.getColorForState(new int[]{android.R.attr.state_selected},
							0));
		}else{
			// defaultColor is applied as a color value, not a resource id; it stays 0 unless
			// setDefaultIndicatorColorid is called.
			mImageViewIndicator.setBackgroundColor(defaultColor);
		}
	}

	@Override
	public void onPageDataChanged(Integer tabKey, int postion) {
		// Count changes for a tab with no handler are ignored.
		if(this.childTitleHandler.containsKey(tabKey)){
			this.childTitleHandler.get(tabKey).update(postion);
		}
	}

	public static class BaseTabTitleHandler{

		private String titlestr;		
		private TextView title;
	
		public BaseTabTitleHandler(TextView title,String titlestr){
			this.titlestr = titlestr;
			this.title = title;
			title.setSingleLine(false);
			this.title.setGravity(Gravity.CENTER);
		}
		public void setTitleColor(int colorid){
			title.setTextColor(title.getContext().getResources().getColorStateList(colorid));
		}
		public void update(int cout){
			// A count of 5 for the name "Online" shows as "5" on one line and "Online" below it.
			title.setText(cout+"\n"+titlestr);
		}
	}

}

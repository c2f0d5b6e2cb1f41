/*
 * Shows a translucent tip bar over a realtime-review tab page and holds a chosen set of
 * subordinates that filters later requests. A picker result with request code 101010 (exposed by
 * getRequestCode) stores the chosen users, switches the pager to page 0 and reloads every
 * RefreshLookSubordinatePlugin of that page's child activity. Tapping subtip2 clears the choice
 * and reloads the same way. checkNeedShow picks the tip's text and visibility, topMargin reports
 * its height for marker detail views, and addHttpParams adds the chosen ids to request parameters.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.app.Activity;
import android.content.Intent;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.activity.XViewPagerActivityGroup;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewWithMarkerClusterPlugin.MapViewMarkerDetailViewMarginListener;
import com.garbenor.waiqing_core.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SearchSubordinateViewTipPlugin extends ActivityPlugin<TitleTabViewPagerActivityGroup> 
	implements OnClickListener ,MapViewMarkerDetailViewMarginListener,
	SearchSubordinateHttpParamsListener,SearchSubordinateViewTipListener{
	protected LinearLayout searchtip;
	protected TextView subtip1;
	protected TextView subtip2;
	protected View divider;
	private final int selectSubordinateCode = 101010;
	private ArrayList<BaseUser> selectusers;
	private RealtimeReviewSubordinateManager manager;
	public void setManager(RealtimeReviewSubordinateManager manager){
		this.manager = manager;
	}
	@Override
	public void onAttachActivity(TitleTabViewPagerActivityGroup activity) {
		super.onAttachActivity(activity);
		mActivity = activity;
		searchtip = (LinearLayout) activity.findViewById(R.id.searchtip);
		ViewHelper.setAlpha(searchtip, 0.92f);
		subtip1 = (TextView) activity.findViewById(R.id.subtip1);
		divider = activity.findViewById(R.id.divider);
		subtip2 = (TextView) activity.findViewById(R.id.subtip2);
		subtip2.setOnClickListener(this);
		searchtip.setVisibility(View.GONE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == selectSubordinateCode && resultCode == Activity.RESULT_OK){
			// The result intent is read as a DataContext under key "result", whose object holds
			// the chosen BaseUser list.
			DataContext context = (DataContext) data.getSerializableExtra("result");
			selectusers = (ArrayList<BaseUser>)context.object;
			try {
				reload();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void reload() throws Exception{
		// The pager and its child activities are reached through the private mViewPager field and
		// getActivity method of XViewPagerActivityGroup, so renaming either one there makes this
		// throw.
		Field field = XViewPagerActivityGroup.class.getDeclaredField("mViewPager");
		field.setAccessible(true);
		ViewPager mViewPager = (ViewPager) field.get(mActivity);
		mViewPager.setCurrentItem(0);
		
		Method m = XViewPagerActivityGroup.class.getDeclaredMethod("getActivity", int.class);
		m.setAccessible(true);
		BaseActivity child = (BaseActivity) m.invoke(mActivity, 0);
		for(RefreshLookSubordinatePlugin plugin : child.getPlugins(RefreshLookSubordinatePlugin.class)){
			plugin.reload();
		}
	}
	@Override
	public void onClick(View v) {
		if(subtip2 == v){
			// Null means no filter. Both hasselectedusers and addHttpParams test for it, so an
			// empty list still counts as selected but adds no parameters.
			selectusers = null;
			try {
				reload();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean hasselectedusers() {
		return selectusers!=null;
	}
	
	public void checkNeedShow(){
		// With a selection, the bar shows the result text and the clear button. Without one, it
		// shows only the no-in-work-data text, and only on page 0 when the in-work count is zero.
		// In every other case it is hidden.
		if(hasselectedusers()){
			subtip1.setText(mActivity.getString(R.string.locus_realtimereview_searchsubordinateresult));
			divider.setVisibility(View.VISIBLE);
			subtip2.setVisibility(View.VISIBLE);
			
			searchtip.setVisibility(View.VISIBLE);
		}else if(mActivity.getCurrentPos() == 0){
			if(getNumberOfInline() <= 0){
				subtip1.setText(mActivity.getString(R.string.locus_realtimereview_noinworkdata));
				divider.setVisibility(View.GONE);
				subtip2.setVisibility(View.GONE);
				
				searchtip.setVisibility(View.VISIBLE);
			}else{
				searchtip.setVisibility(View.GONE);
			}
		}else{
			searchtip.setVisibility(View.GONE);
		}
	}
	
	protected int getNumberOfInline(){
		// Without a manager the count is 0, so page 0 shows the no-data tip.
		return (manager!=null?manager.inwork.size():0);
	}
	
	public void checkNeedHide(){
		searchtip.setVisibility(View.GONE);
	}
	
	@Override
	public int topMargin() {
		// A hidden bar yields 0, so marker details can use the full height.
		return searchtip.getVisibility() == View.VISIBLE?searchtip.getHeight(): 0;
	}
	public int getRequestCode() {
		return selectSubordinateCode;
	}
	@Override
	public void addHttpParams(RequestParams params) {
		// For a department with id 5 and users with ids 7 and 9, uid_str becomes "7,9" and
		// dept_str becomes "5". Both keys are always put, so one of them can be an empty string.
		if(selectusers!=null && selectusers.size()>0){
			StringBuffer dept_strbuffer = new StringBuffer();
			StringBuffer uid_strbuffer = new StringBuffer();
			for(BaseUser u: selectusers){
				if(u.isDept()){
					if(dept_strbuffer.length() > 0){
						dept_strbuffer.append(",");
					}
					dept_strbuffer.append(u.getId());
				}else{
					if(uid_strbuffer.length() > 0){
						uid_strbuffer.append(",");
					}
					uid_strbuffer.append(u.getId());
				}
			}
			params.put("uid_str", uid_strbuffer.toString());
			params.put("dept_str", dept_strbuffer.toString());
		}
	}
}

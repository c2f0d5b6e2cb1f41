/*
 * Lets the user pick an approval application from tabs and returns it to the activity that
 * launched this one. onCreate registers a list runner for the template endpoint and pushes a
 * refresh with type_id 2. When that refresh succeeds, onRefreshEventEnd adds a fixed travel tab
 * plus one tab per returned template, then initializes the view pager. Every tab intent names
 * ExHttpParamActivityPlugin in its bundle; the plugin adds a request parameter, sets the
 * empty-list text and, on an item click, sets a DataContext result on this group and finishes it.
 */
package com.garbenor.waiqing.track.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.common.pulltorefresh.OnItemClickPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.BaseActivity.BaseAttribute;
import com.garbenor.core.Event;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.activity.CommonTabViewPagerActivityGroup;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.NoResultTextProvider;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.common.ApprovalCommonActivity;
import com.garbenor.waiqing.ui.approval.travel.Travel;
import com.garbenor.waiqing.ui.approval.travel.TravelActivity;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.List;

public class SelectApplyActivity extends CommonTabViewPagerActivityGroup {

	/**
	 * The caller gets the picked DataContext under the "result" extra, with RESULT_OK and the
	 * given requestCode.
	 */
	public static void launchActivityForResult(Activity activity,int requestCode) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("choose",true);
		SystemUtils.launchActivityForResult(activity, SelectApplyActivity.class,bundle, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The runner maps the template-list response to IdAndName objects, which onRefreshEventEnd
		// reads back as return parameter 0.
		new SimpleGetListRunner(URLUtils.GetTempletList, IdAndName.class).register();
		pushRefreshEvent(URLUtils.GetTempletList, new HttpMapValueBuilder().put("type_id","2").build());
	}
	
	@Override
	public void addTabWidget(String title) {
		View view = SystemUtils.inflate(this, R.layout.common_viewpager_title_tab);
		
		TextView textView = (TextView) view.findViewById(R.id.tv);
		textView.setText(title);
		textView.setTextColor(getResources().getColorStateList(com.garbenor.waiqing.track.R.color.track_common_tab_selectcolor));
		// Horizontal padding follows getPageCount() at call time: 17dp for 2, 10dp for 3,
		// otherwise 7dp; vertical padding stays 5dp.
		int dipValue = SystemUtils.dipToPixel(this, 7);
		if(getPageCount()==2){
			dipValue = SystemUtils.dipToPixel(this, 17);
		}else if(getPageCount()==3){
			dipValue = SystemUtils.dipToPixel(this, 10);
		}
		textView.setPadding(dipValue, SystemUtils.dipToPixel(this, 5),
				dipValue, SystemUtils.dipToPixel(this, 5));
		view.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mTabWidget.addView(view,params);
		
		mMapIdToTitleTextView.put(title, textView);
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		// On a failed event no tabs are added and the pager is left uninitialized.
		if(event.isSuccess()){
			List<IdAndName> listIdAndName = (List<IdAndName>)event.getReturnParamAtIndex(0);
			Intent intent = new Intent(this, TravelActivity.class);
			Bundle bundle = new Bundle();
			SystemUtils.addPluginClassName(bundle, ExHttpParamActivityPlugin.class);
			intent.putExtras(bundle);
			// The travel tab is added before the template tabs and is present even when the
			// template list is empty.
			addTab("出差",intent);
			for (IdAndName idAndName : listIdAndName) {
				Intent intentCommon = new Intent(this,ApprovalCommonActivity.class);
				Bundle bundle2 = new Bundle();
				// Each template tab opens ApprovalCommonActivity fixed to that template's id.
				bundle2.putString("templateId_force", idAndName.id);
				SystemUtils.addPluginClassName(bundle2, ExHttpParamActivityPlugin.class);
				intentCommon.putExtras(bundle2);
				addTab(idAndName.getName(), intentCommon);
			}
			// Runs only after every tab has been added.
			initViewPager();
		}
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		// The track module's layout and title are set in place of the base attribute values.
		baseAttribute.mActivityLayoutId = com.garbenor.waiqing.track.R.layout.activity_track_common_tab_viewpager;
		baseAttribute.mTitleText = getString(com.garbenor.waiqing.track.R.string.track_select_apply_title);
	}
	
	/**
	 * Its class name travels in each tab's bundle; it is attached to the ListItemActivity shown in
	 * that tab.
	 */
	public static class ExHttpParamActivityPlugin extends ActivityPlugin<ListItemActivity> implements HttpParamActivityPlugin,OnItemClickPlugin{
		
		@Override
		protected void onAttachActivity(ListItemActivity activity) {
			super.onAttachActivity(activity);
			activity.setNoResultTextProvider(new NoResultTextProvider() {
				@Override
				public CharSequence onBuildNoResultText(BaseActivity baseActivity) {
					// The empty text is the no-result prefix followed by the select-apply title.
					return baseActivity.getString(R.string.no_result_prefix)+baseActivity.getString(com.garbenor.waiqing.track.R.string.track_select_apply_title);
				}
			});
		}
		
		@Override
		public void onAddHttpParam(HashMap<String, String> map) {
			// Adds for_driving=1 to the HTTP parameters of the tab's list request.
			map.put("for_driving","1");
		}
		
		@Override
		public boolean onItemClicked(AdapterView<?> adapterview, Object obj, View view) {
			if(obj instanceof ApplyItem){
				Intent intent = new Intent();
				ApplyItem applyItem = (ApplyItem) obj;
				DataContext dataContext;
				// Travel items are described by getDescribe(), all other apply items by
				// getShowDescribeStr().
				if(applyItem instanceof Travel){
					dataContext = new DataContext(applyItem.getId(),((Travel) applyItem).getDescribe());
				}else {
					dataContext = new DataContext(applyItem.getId(),applyItem.getShowDescribeStr());
				}
				// Item "1" marks a pick from the travel tab, "2" a pick from any template tab.
				if(mActivity instanceof TravelActivity){
					dataContext.setItem("1");
				}else {
					dataContext.setItem("2");
				}
				intent.putExtra("result",dataContext);
				// The result is set on the parent group, because the tab activity runs inside it;
				// returning true marks the click handled, and any other object type returns false.
				mActivity.getParent().setResult(Activity.RESULT_OK,intent);
				mActivity.getParent().finish();
				return true;
			}
			return false;
		}
	}
}

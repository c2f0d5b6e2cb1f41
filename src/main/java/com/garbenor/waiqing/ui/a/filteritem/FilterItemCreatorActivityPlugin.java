/*
 * Adds a filter button to the activity's title bar and opens a find screen when it or the title's
 * right button is tapped. Both click paths build a Bundle from the intent extras plus this
 * plugin's class name, then pass it to the parent XActivityGroup if there is one, otherwise to the
 * shower from the function's configured FindStyle.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.XActivityGroup;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public abstract class FilterItemCreatorActivityPlugin extends ActivityPlugin<BaseActivity>
	implements FilterItemCreatorPlugin,View.OnClickListener,BaseActivity.TitleRightButtonClickActivityPlugin{
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onInitTitleFilterView();
	}

	protected void onInitTitleFilterView(){
		// Subclasses can return false from isAddTitleFilterView to skip the button.
		if(isAddTitleFilterView()){
			View view = mActivity.addImageButtonInTitleRight(R.drawable.nav2_btn_filter);
			layoutTitleFilterView(view);
		}
	}
	
	protected void layoutTitleFilterView(View filterview){
		// Pads 10 dp left and right and 4 dp on top.
		int padding = SystemUtils.dipToPixel(mActivity, 10);
    	filterview.setPadding(padding, SystemUtils.dipToPixel(mActivity, 4), padding, 0);
    	filterview.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v){
		showFindActivity(v);
	}
	
	@Override
	public void onHandleTitleRightButtonClick(View v) {
		showFindActivity(v);
	}

	private void showFindActivity(View v){
		Activity parent = mActivity.getParent();
		if (parent instanceof XActivityGroup) {
			Bundle b = new Bundle();
			onLaunchFindBundle(b);
			((XActivityGroup) parent).showFindActivity(b);
		}else{
			FindStyle style = FunctionManager.getFunctionConfiguration(WUtils.getFunId(mActivity)).getFindStyle();
			Bundle bundle = new Bundle();
			onLaunchFindBundle(bundle);
			// Only this standalone path sets find_use_settings; the group path leaves it unset.
			bundle.putBoolean("find_use_settings", false);
			style.getFindActivityShower(mActivity).showFindActivity(bundle);
		}
	}
	
	protected void onLaunchFindBundle(Bundle bundle){
		Bundle extras = mActivity.getIntent().getExtras();
		// getExtras returns null when the intent carries none.
		if (extras != null) {
			bundle.putAll(extras);
		}
		SystemUtils.addPluginClassName(bundle, getClass());
	}
	
	public boolean isAddTitleFilterView(){
		return true;
	}
}

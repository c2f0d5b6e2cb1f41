/*
 * Puts a refresh button at the bottom left of a map activity once the map has loaded. Tapping it
 * restarts the look on every LookSubordinatePlugin registered on that activity.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing_core.R;

public class RefreshLookSubordinatePlugin extends ActivityPlugin<BaseActivity> 
		implements View.OnClickListener,BaseMapActivity.OnMapLoadedPlugin{

	ImageView tab_btn_refresh ;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// Built on attach, but only added to the layout in onMapLoaded, so it stays hidden until
		// the map is ready.
		tab_btn_refresh = new ImageView(activity);
		tab_btn_refresh.setImageResource(R.drawable.track_btn_refresh);
		tab_btn_refresh.setOnClickListener(this);
	}
	
	@Override
	public void onMapLoaded() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Bottom left, inset 10 dip from both edges.
		params.gravity = Gravity.LEFT | Gravity.BOTTOM;
		params.bottomMargin = SystemUtils.dipToPixel(mActivity, 10);
		params.leftMargin = SystemUtils.dipToPixel(mActivity, 10);
		mActivity.addContentView(tab_btn_refresh, params);
	}
	
	@Override
	public void onClick(View v) {
		reload();
	}
	
	public void reload() {
		// Every registered look plugin is restarted, not only the first one.
		for (LookSubordinatePlugin plugin : mActivity.getPlugins(LookSubordinatePlugin.class)) {
			plugin.startLook();
		}
	}
	
	/**
	 * Requires onAttachActivity to have created the button first.
	 */
	public void setVisble(int visible){
		tab_btn_refresh.setVisibility(visible);
	}

}

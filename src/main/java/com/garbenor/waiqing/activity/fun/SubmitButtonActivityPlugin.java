/*
 * Adds a submit text button to a fill activity. It goes in the activity's own title bar, or, when
 * that has no title, in the title bar of a parent XActivityGroup. The button starts disabled, is
 * passed to every SubmitButtonInitPlugin manager for setup, and is handed to a newly registered
 * ViewCheckInfoItemEmptyPlugin. A click calls requestSubmit on the activity. The static helpers
 * change the text, remove or hide the button through the first plugin of this type attached to an
 * activity.
 */
package com.garbenor.waiqing.activity.fun;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.XActivityGroup;
import com.garbenor.waiqing.ui.ViewCheckInfoItemEmptyPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class SubmitButtonActivityPlugin extends ActivityPlugin<FillActivity>
			implements OnClickListener{
	
	/**
	 * The created button; stays null when neither title bar is available, so the static helpers
	 * and onClick then do nothing.
	 */
	private View mView;
	
	@Override
	protected void onAttachActivity(FillActivity activity) {
		super.onAttachActivity(activity);
		
		View v = null;
		if(activity.getBaseScreen().hasTitle()){
			v = activity.addTextButtonInTitleRight(R.string.submit);
		}else{
			Activity parent = activity.getParent();
			if(parent != null){
				if(parent instanceof XActivityGroup){
					XActivityGroup group = (XActivityGroup) parent;
					v = group.addTextButtonInTitleRight(R.string.submit,activity);
				}
			}
		}
		if(v != null){
			mView = v;
			TextView tv = (TextView)v;
			// Each SubmitButtonInitPlugin manager gets the button before it is wired and disabled.
			for(SubmitButtonInitPlugin p : XApplication.getManagers(SubmitButtonInitPlugin.class)){
				p.onInitSubmitButton(tv);
			}
			v.setOnClickListener(this);
			// Starts disabled; the plugin registered next receives this same view.
			WUtils.setViewEnable(v, false);
			activity.registerPlugin(new ViewCheckInfoItemEmptyPlugin(v));
		}
	}
	
	public static void modifyButtonText(BaseActivity activity,int resId){
		for(SubmitButtonActivityPlugin ap : activity.getPlugins(SubmitButtonActivityPlugin.class)){
			if(ap.mView != null && ap.mView instanceof TextView){
				TextView tv = (TextView) ap.mView;
				tv.setText(resId);
			}
			// Only the first matching plugin is used, even when its view is missing or not a
			// TextView.
			break;
		}
	}
	
	public static void removeButton(BaseActivity activity){
		for(SubmitButtonActivityPlugin ap : activity.getPlugins(SubmitButtonActivityPlugin.class)){
			if(ap.mView != null){
				WUtils.removeViewFromParent(ap.mView);
			}
			break;
		}
	}
	
	public static void hideButton(BaseActivity activity){
		for(SubmitButtonActivityPlugin ap : activity.getPlugins(SubmitButtonActivityPlugin.class)){
			if(ap.mView != null){
				ap.mView.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view are ignored.
		if(mView == v){
			mActivity.requestSubmit();
		}
	}
}

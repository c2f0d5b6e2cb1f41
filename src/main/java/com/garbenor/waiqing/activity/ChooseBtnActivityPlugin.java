/*
 * Keeps a confirm button in step with a selection: each time the chosen count changes, the label
 * shows the count, and the button is enabled only when something is chosen unless the launching
 * intent allows empty choices.
 */
package com.garbenor.waiqing.activity;

import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.ChooseActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class ChooseBtnActivityPlugin<T> extends ActivityPlugin<BaseActivity> implements ChooseActivityPlugin.ChooseChangePlugin<T>{
	
	private TextView mBtn;

	public ChooseBtnActivityPlugin(TextView btn){
		mBtn = btn;
	}
	
	@Override
	public void onChooseChanged(ChooseActivityPlugin<T> ap) {
		updateOKBtn(ap);
	}
	
	protected void updateOKBtn(ChooseActivityPlugin<T> ap){
		if( mBtn != null ){
			int count = ap.getChooseCount();
			// The extra defaults to false, so a count of 0 disables the button; when true, the
			// enabled state is left as it is.
			if( mActivity.getIntent().getBooleanExtra("can_choose_empty", false) == false ){
				WUtils.setViewEnable(mBtn, count > 0);
			}
			// For example, three chosen items give the ok text followed by "(3)".
			mBtn.setText(WUtils.getString(R.string.ok) + "(" + count + ")");
		}
	}
}

package com.garbenor.waiqing.ui.a.fieldsitem.dialog;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivityStyle;
import com.garbenor.waiqing.activity.fun.FillSubmitButtonCreator;
import com.garbenor.waiqing.activity.fun.FillSubmitButtonTitleRightCreator;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A form shown as a dialog: its submit button, with the given text, sits across the bottom of
 * the screen instead of in the title bar.
 */
public class DialogFillActivityStyle extends FillActivityStyle{
	
	private String mSubmitText;
	
	public DialogFillActivityStyle(String submitText){
		mSubmitText = submitText;
	}
	
	/**
	 * The form's rows in a sheet at the bottom of the screen (viewActivityBg: sv, llv), with no
	 * title bar: its first row is its title.
	 */
	@Override
	public void onInitAttribute(com.garbenor.core.BaseActivity.BaseAttribute ba) {
		ba.mHasTitle = false;
		ba.mActivityLayoutId = com.garbenor.waiqing_core.R.layout.fill_dialog_activity;
	}
	
	@Override
	public FillSubmitButtonCreator createFillSubmitButtonCreator() {
		return new FillSubmitButtonTitleRightCreator(){
			@Override
			protected TextView onCreateView(FillActivity activity) {
				TextView tv = new TextView(activity);
				tv.setId(com.garbenor.waiqing_core.R.id.btnOK);
				tv.setText(mSubmitText);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				tv.setTextColor(Color.WHITE);
				tv.setBackgroundColor(0xff3e8ff0);
				int height = WUtils.dipToPixel(48);
				ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
				View root = content.getChildCount() > 0 ? content.getChildAt(0) : null;
				// A vertical layout gets the button as its last child; otherwise it is laid over
				// the bottom of the content.
				if(root instanceof LinearLayout && ((LinearLayout)root).getOrientation() == LinearLayout.VERTICAL){
					((LinearLayout)root).addView(tv, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, height));
				}else{
					content.addView(tv, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
				}
				return tv;
			}
		};
	}
}

/*
 * Overlays a channel selector at the top right of the login activity, showing the current channel
 * name beside a down arrow. Tapping it opens a dialog with two channel choices and a close button.
 * Picking the channel already in use only closes the dialog. Picking the other one stores it in
 * WQChannelManager, launches the login activity again and finishes this one, so the new screen is
 * built for the chosen channel.
 */
package com.garbenor.waiqing.activity.plugin;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQChannelManager;
import com.garbenor.waiqing.WQChannelManager.ChannelType;
import com.garbenor.waiqing_core.R;

public class LoginWithSwitchChannelPlugin extends ActivityPlugin<BaseActivity>{

	/**
	 * Assigned only in onAttachActivity. A channel change restarts the activity, so the label is
	 * not refreshed in place.
	 */
	private TextView textView;
	
	@Override
	protected void onAttachActivity(final BaseActivity baseActivity) {
		super.onAttachActivity(baseActivity);
		
		LinearLayout llView = new LinearLayout(baseActivity);
		llView.setOrientation(LinearLayout.HORIZONTAL);
		llView.setGravity(Gravity.CENTER_VERTICAL);
		
		textView = new TextView(baseActivity);
		textView.setText(WQChannelManager.instance().getChannelType().getName());
		textView.setTextColor(0xff3787d7);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		
		ImageView loginarrow = new ImageView(baseActivity);
		loginarrow.setImageResource(R.drawable.login_arrow_down_blue);
		
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The 5 dp right margin on the label spaces it from the arrow. The outer 25 dp right and
		// 15 dp top margins keep the selector off the screen edge.
		param.rightMargin = SystemUtils.dipToPixel(baseActivity, 5);
		llView.addView(textView, param);
		llView.addView(loginarrow);
		
		FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		param2.rightMargin = SystemUtils.dipToPixel(baseActivity, 25);
		param2.topMargin = SystemUtils.dipToPixel(baseActivity, 15);
		param2.gravity = Gravity.RIGHT;
		// addContentView places the selector on top of the existing layout rather than replacing
		// it.
		mActivity.addContentView(llView, param2);
		
		llView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
	}
	
	private void showDialog(){
		final Dialog d = new Dialog(mActivity, R.style.dialog);
		d.setContentView(R.layout.login_channel_dialog);
		// Touches outside do not dismiss the dialog, so it closes through one of its three buttons
		// or the back key.
		d.setCanceledOnTouchOutside(false);
		
		ListView lv = (ListView) d.findViewById(R.id.lv);
		
		d.findViewById(R.id.quanguo).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is cancelled first in every case, including the early return when the
				// chosen channel is already active.
				d.cancel();
				if(WQChannelManager.instance().getChannelType() == ChannelType.YiDong){
					return ;
				}
				WQChannelManager.instance().setChannelType(ChannelType.YiDong);
				SystemUtils.launchActivity(mActivity, WQApplication.getLoginClass());
				// The finish is queued through the activity's post, so the new login activity is
				// started before this one is finished.
				mActivity.post(new Runnable() {
					
					@Override
					public void run() {
						mActivity.finish();
					}
				});
			}
		});
		d.findViewById(R.id.qiye).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				d.cancel();
				if(WQChannelManager.instance().getChannelType() == ChannelType.QiYe){
					return ;
				}
				WQChannelManager.instance().setChannelType(ChannelType.QiYe);
				SystemUtils.launchActivity(mActivity, WQApplication.getLoginClass());
				mActivity.post(new Runnable() {
					
					@Override
					public void run() {
						mActivity.finish();
					}
				});
			}
		});
		d.findViewById(R.id.ivClose).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				d.cancel();
			}
		});
		d.show();
	}

}

/*
 * Shows the local user's profile in two passes. onCreate binds the avatar and fills the text from
 * the locally held vcard, then requests the user detail from the server without a progress
 * display. onEventRunEnd then fills the text again with the fresh result. updateUI ignores null,
 * so a missing cache or a missing result leaves the fields as they were.
 */
package com.garbenor.waiqing.settings;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.model.UserDetail;
import com.garbenor.waiqing_core.R;

/**
 * The logged-in user's profile (opened from the settings' head row): avatar, name, mobile,
 * department and position, as known locally and then from the server's user detail.
 */
public class SettingUserInfoActivity extends BaseActivity{

	private ImageView	mImageViewAvatar;
	private TextView	mTextViewName;
	private TextView	mTextViewPhone;
	private TextView	mTextViewDept;
	private TextView	mTextViewPosition;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.s3_setting_user_info;
		ba.mActivityLayoutId = R.layout.s3_setting_activity_user_info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageViewAvatar = (ImageView)findViewById(R.id.ivAvatar);
		mTextViewName = (TextView)findViewById(R.id.tvName);
		mTextViewPhone = (TextView)findViewById(R.id.tvPhone);
		mTextViewDept = (TextView)findViewById(R.id.tvDept);
		mTextViewPosition = (TextView)findViewById(R.id.tvPosition);
		String uid = IMKernel.getLocalUser();
		VCardProvider.getInstance().setAvatar(mImageViewAvatar, uid);
		// Cached values show at once, so the fields are not empty while the request runs.
		updateUI((UserDetail)VCardProvider.getInstance().loadVCard(uid, false));
		// Registered before the push so that the end of this request is delivered to
		// onEventRunEnd.
		addAndManageEventListener(WQEventCode.HTTP_GetUserDetail);
		pushEventNoProgress(WQEventCode.HTTP_GetUserDetail, uid);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// The uid check matters because a GetUserDetail for another user carries the same event
		// code and would otherwise overwrite this screen with that user's details.
		if(event.getEventCode() == WQEventCode.HTTP_GetUserDetail && event.isSuccess()
				&& IMKernel.getLocalUser().equals(event.getParamAtIndex(0))){
			updateUI(event.findReturnParam(UserDetail.class));
		}
	}

	private void updateUI(UserDetail ud){
		if(ud == null){
			return;
		}
		mTextViewName.setText(ud.name);
		mTextViewPhone.setText(ud.phone);
		mTextViewDept.setText(ud.dept_name);
		mTextViewPosition.setText(ud.position);
	}
}

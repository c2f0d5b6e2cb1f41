/*
 * Fills a TextView with a user's info text, looked up by user id in doInBackground. The cached
 * vCard is tried first, and only when none is found is the HTTP_GetUserDetail event run and waited
 * on.
 */
package com.garbenor.waiqing.ui;

import android.widget.TextView;

import com.garbenor.common.valueloader.AdapterViewValueLoader;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.model.UserDetail;

public class UserDetailAdapterViewValueLoader extends AdapterViewValueLoader<TextView, String, UserDetail>{

	@Override
	protected UserDetail doInBackground(String p) {
		UserDetail userDetail = (UserDetail) VCardProvider.getInstance().loadVCard(p,false);
		if(userDetail == null){
			Event event = AndroidEventManager.getInstance().runEvent(WQEventCode.HTTP_GetUserDetail, p);
			// A failed event leaves the result null.
			if(event.isSuccess()){
				userDetail = event.findReturnParam(UserDetail.class);
			}
		}
		return userDetail;
	}

	@Override
	public void onUpdateView(TextView view, String p, UserDetail result) {
		view.setText(result.getInfo());
	}
	
	@Override
	public void onUpdateEmpty(TextView view, String data) {
		// Clears the text so a reused view does not keep an earlier user's info.
		super.onUpdateEmpty(view, data);
		view.setText(null);
	}

}

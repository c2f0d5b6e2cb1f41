/*
 * Two buttons share one click handler, and both need a phone number. The code button asks for a
 * code, and the OK button sends the number with the typed code. When the code check succeeds, its
 * JSON reply gives the company name, which is kept in shared preferences. The reply also gives the
 * account and password, which go into an ordinary login event. The LoginFinishPlugin registered in
 * onCreate is attached to the screen while that login runs.
 */
package com.garbenor.waiqing.ui.experience;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.LoginFinishPlugin;
import com.garbenor.waiqing.http.LoginRunner;
import com.garbenor.waiqing_core.R;

import org.json.JSONObject;

/**
 * Try the app without an account: the phone number gets a code (/experience/code); the number with
 * the code (/experience/login) gives a trial company's account, which is then logged in.
 */
public class ExperienceRegisterActivity extends BaseActivity implements View.OnClickListener{

	private EditText mEditTextPhone;
	private EditText mEditTextCode;

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_experience_register;
		baseAttribute.mTitleTextStringId = R.string.start_experience;
		baseAttribute.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both requests use plain runners. They are also added as managed listeners, so their
		// results reach onEventRunEnd.
		mEventManager.registerEventRunner(URLUtils.GetVerifyCode, new SimpleRunner(URLUtils.GetVerifyCode));
		mEventManager.registerEventRunner(URLUtils.SubmitVerifyCode, new SimpleRunner(URLUtils.SubmitVerifyCode));
		addAndManageEventListener(URLUtils.GetVerifyCode);
		addAndManageEventListener(URLUtils.SubmitVerifyCode);
		registerPlugin(new LoginFinishPlugin());
		mEditTextPhone = (EditText) findViewById(R.id.etPhone);
		mEditTextCode = (EditText) findViewById(R.id.etCode);
		findViewById(R.id.btnCode).setOnClickListener(this);
		findViewById(R.id.btnOK).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The phone check comes first for both buttons, so neither request goes out without a
		// number.
		String phone = SystemUtils.getTrimText(mEditTextPhone);
		if(TextUtils.isEmpty(phone)){
			mToastManager.show(R.string.start_hint_phone);
			return;
		}
		if(v.getId() == R.id.btnCode){
			pushEvent(URLUtils.GetVerifyCode, new HttpMapValueBuilder().put("phone", phone).build());
		}else if(v.getId() == R.id.btnOK){
			String code = SystemUtils.getTrimText(mEditTextCode);
			// An empty code stops the OK button with a hint before any request is sent.
			if(TextUtils.isEmpty(code)){
				mToastManager.show(R.string.start_hint_code);
				return;
			}
			pushEvent(URLUtils.SubmitVerifyCode, new HttpMapValueBuilder().put("phone", phone).put("code", code).build());
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode(URLUtils.SubmitVerifyCode) && event.isSuccess()){
			JSONObject json = event.findReturnParam(JSONObject.class);
			// The company name is stored before login starts; a reply without com_name stores an
			// empty string.
			WQSharedPreferenceDefine.setStringValue(WQSharedPreferenceDefine.KEY_CompanyName, json.optString("com_name"));
			// The trial account logs in like a typed one. The false flag and the "experience"
			// origin are handed to the login event as they are.
			pushEvent(WQEventCode.HTTP_Login, json.optString("account"), json.optString("pwd"), false,
					LoginRunner.LoginFrom.build("experience"));
		}
	}
}

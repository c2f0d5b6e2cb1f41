/*
 * Manages face recognition settings. It has switches for attendance and login face use, badges for
 * unenrolled and pending counts, and links to the library, the change record and the verification
 * screens. Each resume loads the settings through the "/facerecognition/setting/index" event.
 * Toggling a switch sends both switch states back through the same event. A successful approve
 * event triggers a quiet reload, so the counts stay current.
 */
package com.garbenor.waiqing.face;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.face.http.FaceSettingIndexRunner;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class FaceGlobalSetActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * FinalActivity.initInjectedView in onCreate binds these fields by id and routes the click
	 * attributes to onClick.
	 */
	@ViewInject(click="onClick",idString="ll_face_library")
	View ll_face_library;
	@ViewInject(click="onClick",idString="ll_face_change_record")
	View ll_face_change_record;
	@ViewInject(click="onClick",idString="face_set_face_verify")
	View face_set_face_verify;
	@ViewInject(click="onClick",idString="switch_btn_daka")
	ImageView switch_btn_daka;
	@ViewInject(click="onClick",idString="switch_btn_login")
	ImageView switch_btn_login;
	@ViewInject(idString="unluru_count")
	TextView unluru;
	@ViewInject(idString="verify_count")
	TextView verify;
	
	/**
	 * Settings record id from the last successful load, sent back by updateSet. It stays 0 until a
	 * load succeeds.
	 */
	private int id;
	/**
	 * Only the first resume loads with a progress indicator. Later resumes reload quietly.
	 */
	private boolean first = true;
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_face_global_set;
		ba.mTitleTextStringId = R.string.face_manage;
	}
	
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		FinalActivity.initInjectedView(this);
		// Registered in onCreate, which runs before onResume pushes the first load.
		AndroidEventManager.getInstance().registerEventRunner("/facerecognition/setting/index", new FaceSettingIndexRunner("/facerecognition/setting/index"));
		addAndManageEventListener("/facerecognition/approve/approve");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (first) {
			pushEvent("/facerecognition/setting/index");
		} else {
			pushEventNoProgress("/facerecognition/setting/index");
		}
		first = false;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/facerecognition/setting/index")){
			if(event.isSuccess()){
				JSONObject json = event.findReturnParam(JSONObject.class);
				boolean attendanceIsUse = json.optInt("attendance_is_use",0) == 1;
				boolean loginIsUse = json.optInt("login_is_use",0) == 1;
				id = json.optInt("id",0);
				switch_btn_daka.setSelected(attendanceIsUse);
				switch_btn_login.setSelected(loginIsUse);
				
				int un_approve_count = 0;
				
				// Index 1 holds the unapproved count. When it is absent the count stays 0 and the
				// badge is hidden.
				if(event.getReturnParamAtIndex(1) != null)
					un_approve_count = (Integer)event.getReturnParamAtIndex(1);
				if(un_approve_count > 0){
					unluru.setText(WUtils.getString(R.string.face_global_set_unluru, un_approve_count));
					unluru.setVisibility(View.VISIBLE);
				}else
					unluru.setVisibility(View.GONE);
				// The verify badge falls back to the unapproved count. Example: index 1 is 3 and
				// index 2 is null, so both badges show 3.
				int approve_count = un_approve_count;
				if(event.getReturnParamAtIndex(2) != null){
					approve_count = (Integer)event.getReturnParamAtIndex(2);
				}
				if(approve_count > 0){
					verify.setText(String.valueOf(approve_count));
					verify.setVisibility(View.VISIBLE);
				}else
					verify.setVisibility(View.GONE);
			}else if(event.getParamAtIndex(0) != null)
				finish();
			
		}else if(event.isEventCode("/facerecognition/approve/approve")){
			if(event.isSuccess()){
				// Reloads quietly so the badges reflect the approval.
				pushEventNoProgress("/facerecognition/setting/index");
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(face_set_face_verify == v)
			SystemUtils.launchActivity(this, FaceVerifyActivity.class);
		else if(ll_face_change_record == v)
			SystemUtils.launchActivity(this, FaceChangeRecordActivity.class);
		else if(ll_face_library == v)
			SystemUtils.launchActivity(this, FaceLibraryActivity.class);
		else if(switch_btn_daka == v){
			// The switch is flipped before the request is sent, because updateSet reads both
			// switch states from the views.
			switch_btn_daka.setSelected(!switch_btn_daka.isSelected());
			updateSet();
		}else if(switch_btn_login == v){
			switch_btn_login.setSelected(!switch_btn_login.isSelected());
			updateSet();
		}
	}
	private void updateSet() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));
		// Encodes the switches as "1" and "0", the same values the load compares against when
		// reading the response.
		params.put("attendance_is_use", switch_btn_daka.isSelected() ? "1" : "0");
		params.put("login_is_use", switch_btn_login.isSelected() ? "1" : "0");
		pushEvent("/facerecognition/setting/index", params, true);
	}
}

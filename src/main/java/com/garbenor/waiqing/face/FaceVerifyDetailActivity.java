/*
 * Shows one face entry's user and face details and lets the reviewer pass or reject it, then moves
 * on through the list handed over by the grid screen. onCreate reads the chosen id and the list
 * from the intent, rotates the list so it starts at that id, and requests
 * "/facerecognition/face/detail". The response fills the views, and the pass and reject buttons
 * appear only when the face status is 0. After a successful review the reviewed id is removed from
 * the list and the new head is loaded, or the screen closes when none remain. curUid is the shared
 * state that every request and removal reads.
 */
package com.garbenor.waiqing.face;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.baseui.XScreenView;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class FaceVerifyDetailActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(click = "onClick", idString = "right_view")
	FrameLayout right_view;
	@ViewInject(click = "onClick", idString = "left_view")
	FrameLayout left_view;
	@ViewInject(idString = "v")
	LinearLayout v;
	@ViewInject(idString = "user_img")
	ImageView user_img;
	@ViewInject(idString = "iv_head")
	ImageView iv_head;
	@ViewInject(idString = "user_name")
	TextView user_name;
	@ViewInject(idString = "user_account")
	TextView user_account;
	@ViewInject(idString = "user_phone")
	TextView user_phone;
	@ViewInject(idString = "user_dept")
	TextView user_dept;
	@ViewInject(idString = "user_role")
	TextView user_role;
	@ViewInject(idString="ly_btns")
	View ly_btns;
	
	private List<FaceVerify> faceVerifyList;
	
	/**
	 * The list must not be empty, because get(0) throws on an empty list; its first entry becomes
	 * the id to open.
	 */
	public static void lunch(BaseActivity activity,List<FaceVerify> faceVerifyList){
		Bundle bundle=new Bundle();
		bundle.putString("id",faceVerifyList.get(0).getId());
		bundle.putSerializable("faceVerifyList",(Serializable)faceVerifyList);
		SystemUtils.launchActivity(activity, FaceVerifyDetailActivity.class, bundle);
	}
	
	/**
	 * Every request reads the id through here, so changing curUid changes what the next refresh
	 * loads.
	 */
	private String uid(){
		return curUid;
	}

	private void refresh() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid());
		pushEvent("/facerecognition/face/detail", params);
	}
	/**
	 * Starts as the "id" extra, or the local user when that is empty; after each successful review
	 * it becomes the id of the new list head.
	 */
	private String  curUid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        XScreenView xScreenView = (XScreenView) findViewById(R.id.xscreen_view);
		View buttonView = SystemUtils.inflate(this,R.layout.view_face_libdetail_button);
		// Bottom area 76dp high that holds the pass and reject buttons.
		xScreenView.addBottomView(buttonView,
				0,
				new XScreenView.XScreenLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SystemUtils.dipToPixel(this, 76)));
		// Runs after super.onCreate has set the layout and before ly_btns and v are used below.
		FinalActivity.initInjectedView(this);
		
		AndroidEventManager.getInstance().registerEventRunner(
				"/facerecognition/face/detail",
				new SimpleRunner("/facerecognition/face/detail"));
		AndroidEventManager.getInstance().registerEventRunner(
				"/facerecognition/approve/approve",
				new SimpleRunner("/facerecognition/approve/approve"));

		curUid=getIntent().getStringExtra("id");
		if (TextUtils.isEmpty(curUid)) {
			curUid=IMKernel.getLocalUser();
		}
		// Buttons and content stay hidden until the detail arrives. INVISIBLE keeps the content's
		// layout space.
		ly_btns.setVisibility(View.GONE);
		v.setVisibility(View.INVISIBLE);
		
		faceVerifyList=(List<FaceVerify>)getIntent().getSerializableExtra("faceVerifyList");

		List<FaceVerify> ll=new ArrayList<FaceVerify>();
		List<FaceVerify> l2=new ArrayList<FaceVerify>();
		
		// Rotate the list so that it starts with the current item
		boolean mark=false;
		// Only the first matching id sets mark. Example: for [A,B,C,D] with curUid C, l2=[C,D] and
		// ll=[A,B], giving [C,D,A,B]. If no id matches, everything goes to ll and the order is
		// unchanged.
		for(FaceVerify faceVerify:faceVerifyList){
			if (!mark&&faceVerify.getId().equals(curUid)) {
				mark=true;
			}
			if(mark){
				l2.add(faceVerify);
			}else{
				ll.add(faceVerify);
			}
		}

		faceVerifyList=new ArrayList<FaceVerify>();
		
		faceVerifyList.addAll(l2);
		faceVerifyList.addAll(ll);
		
		refresh();
	}
	/**
	 * Compares entries against uid(), the current id, and removes only the first match; it does
	 * nothing when none matches.
	 */
	private void remove(String uid){
		FaceVerify faceVerifyRemove=null;
		for(FaceVerify faceVerify:faceVerifyList){
			if(faceVerify.getId().equals(uid())){
				faceVerifyRemove=faceVerify;
				break;
			}
		}
		if (faceVerifyRemove!=null) {
			faceVerifyList.remove(faceVerifyRemove);
		}
	}

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_face_verify_detail;
		baseAttribute.mTitleTextStringId = R.string.face_check;
	}

	public void onClick(View v) {
		// Pass sends status 1 straight away; reject sends status 2 only after confirmation.
		if (v == right_view) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("uid", uid());
			params.put("status","1");
			pushEvent("/facerecognition/approve/approve", params);
		} else if (v == left_view) {
			showYesNoDialog(R.string.face_verify_dialog_no_pass, R.string.cancel,
					R.string.face_verify_dialog_content, 
					R.string.face_verify_dialog_title,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (DialogInterface.BUTTON_POSITIVE==which) {
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("uid", uid());
								params.put("status","2");
								pushEvent("/facerecognition/approve/approve", params);
							}
						}
					});
		}
	}

	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.isEventCode("/facerecognition/face/detail")) {
			if (event.isSuccess()) {
				try {
					// Reads the "data" object. Any parse or lookup error is swallowed, which
					// leaves the content invisible.
					JSONObject jsonObject = event
							.findReturnParam(JSONObject.class).getJSONObject(
									"data");
					FaceDetail faceDetail = new FaceDetail(jsonObject);
					update(faceDetail);
				} catch (Exception e) {
				}
			}
		}else if(FaceEventCode.FACE_LURU_OK==event.getEventCode()){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("uid", uid());
			pushEvent("/facerecognition/face/detail", params);
		}else if (event.isEventCode("/facerecognition/approve/approve")) {
			if (event.isSuccess()) {
				// 审核完成
				mToastManager.show(R.string.face_check_success);
				// The uid is read back from the parameters of the finished approve request.
				remove((String) event.findParam(HashMap.class).get("uid"));
				// Example: after C is removed from [C,D,A,B], D is loaded next; once the list is
				// empty the screen closes.
				if (faceVerifyList.size()>0) {
					curUid=faceVerifyList.get(0).getId();
					refresh();
				}else {
					finish();
				}
			}
		}
	}

	/**
	 * Holds the most recently loaded detail.
	 */
	private FaceDetail faceDetail;

	private void update(FaceDetail faceDetail) {
		this.faceDetail = faceDetail;
		v.setVisibility(View.VISIBLE);
		VCardProvider.getInstance().setAvatar(user_img,
				String.valueOf(faceDetail.user_info.id));
		user_name.setText(faceDetail.user_info.name);
		user_account.setText(WUtils.getString(R.string.face_detail_account,
				faceDetail.user_info.account));
		user_phone.setText(WUtils.getString(R.string.face_detail_phone,
				faceDetail.user_info.phone));
		user_dept.setText(WUtils.getString(R.string.face_detail_dept,
				faceDetail.user_info.dept_name));
		user_role.setText(WUtils.getString(R.string.face_detail_role,
				faceDetail.user_info.role_name));
		WQApplication.setBitmap(iv_head, faceDetail.face_info.pic_url, R.drawable.avatar_user);
		// Status 0 shows the pass and reject buttons; any other status hides them.
		if (faceDetail.face_info.status==0) {
			ly_btns.setVisibility(View.VISIBLE);
		}else {
			ly_btns.setVisibility(View.GONE);
		}
	}

}

/*
 * Shows one person's face record: profile fields, a face-status icon, a timeline of operations,
 * and buttons to enroll, modify, re-enroll or delete. The person comes from the intent's "id"
 * extra, falling back to the local user. onCreate pushes a Detail request; its result is parsed
 * into FaceDetail and rendered by update, which also sets the button texts that onClick later
 * compares to choose an action. Details reload after FACE_LURU_OK and after a successful approval
 * for the same uid, and camera results for the local user are rebroadcast as own-enroll or
 * own-modify events.
 */
package com.garbenor.waiqing.face;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.baseui.XScreenView;
import com.garbenor.waiqing.utils.WUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class FaceLibraryDetailActivity extends BaseActivity implements View.OnClickListener{

	@ViewInject(idString="iv_head", click="onClick") ImageView iv_head;
	@ViewInject(idString="record_title") TextView record_title;
	@ViewInject(idString="tip") TextView tip;
	@ViewInject(idString="user_img") ImageView user_img;
	@ViewInject(idString="user_name") TextView user_name;
	@ViewInject(idString="user_account") TextView user_account;
	@ViewInject(idString="user_phone") TextView user_phone;
	@ViewInject(idString="user_dept") TextView user_dept;
	@ViewInject(idString="user_role") TextView user_role;
	@ViewInject(idString="v") LinearLayout v;
	@ViewInject(idString="ly_btns") LinearLayout ly_btns;
	@ViewInject(idString="left_view", click="onClick") FrameLayout left_view;
	@ViewInject(idString="right_view", click="onClick") FrameLayout right_view;
	@ViewInject(idString="left_btn") TextView left_btn;
	@ViewInject(idString="right_btn") TextView right_btn;
	@ViewInject(idString="records") LinearLayout records;
	
	/**
	 * Null until the first Detail result is parsed; onClick reads it for the user id, name and
	 * face status.
	 */
	FaceDetail faceDetail;

	/**
	 * A null or empty "id" extra means the screen shows the local user.
	 */
	private String uid(){
		String id = getIntent().getStringExtra("id");
		return TextUtils.isEmpty(id)? IMKernel.getLocalUser(): id;
	}
	
	/**
	 * True only when the "from" extra is "set"; the constant-first equals makes a missing extra
	 * give false.
	 */
	private boolean isFromSet(){
		String from = getIntent().getStringExtra("from");
		return "set".equals(from);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		XScreenView sv = (XScreenView) findViewById(R.id.xscreen_view);
		View bottomView = SystemUtils.inflate(this, R.layout.view_face_libdetail_button);
		// The button bar spans the full width (-1) and is 76dp tall.
		sv.addBottomView(bottomView, 0, new XScreenView.XScreenLayoutParams(
				-1, SystemUtils.dipToPixel(this, 76)));
		
		FinalActivity.initInjectedView(this);	
		AndroidEventManager.getInstance().registerEventRunner(FaceURLs.Detail, 
				new SimpleRunner(FaceURLs.Detail));
		
		AndroidEventManager.getInstance().registerEventRunner(FaceURLs.FaceDelete, 
				new SimpleRunner(FaceURLs.FaceDelete));
		
		// The Detail request is pushed now; the result arrives in onEventRunEnd.
		refresh();
		
		addAndManageEventListener(FaceEventCode.FACE_LURU_OK);
		addAndManageEventListener(FaceURLs.Approve);
		
		// Profile content and buttons stay hidden until update has real data to show.
		v.setVisibility(View.INVISIBLE);
		ly_btns.setVisibility(View.GONE);
		
	}
	
	private void refresh(){
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("uid", uid());
		pushEvent(FaceURLs.Detail, map);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_face_libary_detail;
		// The title reads "personal face settings" when viewing the local user and "face library"
		// otherwise.
		ba.mTitleText = IMKernel.isLocalUser(uid())?
				"人脸个人设置":"人脸库";
	}

	@Override
	public void onClick(View v) {
		// The right button and the head image share this path, but the head only gets past the
		// next two checks in specific states.
		if(v == right_view || v == iv_head){
			Bundle bd = new Bundle();
			bd.putString("name", faceDetail.user_info.name);
			bd.putInt("id", faceDetail.user_info.id);
			// Face pending review (status 0) and not opened from settings: the head opens the
			// review screen with a one-item list holding this user's id, then returns.
			if(v == iv_head && faceDetail.face_info.status == 0 && !isFromSet()){
				FaceVerify faceVerify = new FaceVerify(String.valueOf(faceDetail.user_info.id));
				List<FaceVerify> ls = new ArrayList<FaceVerify>();
				ls.add(faceVerify);
				FaceVerifyDetailActivity.lunch(this, ls);
				return;
			}
			// Otherwise the head only acts when the right button shows the enroll text.
			if(v == iv_head && !right_btn.getText().equals(WUtils.getString(R.string.face_luru))){
				return;
			}
			// Request code: 1 for enroll with is_edit false, 2 for modify or re-enroll with
			// is_edit true, 0 for any other text; onActivityResult uses 1 and 2 to pick the event
			// to broadcast.
			final int rqc;
			if(right_btn.getText().equals(WUtils.getString(R.string.face_luru))){//录入
				bd.putBoolean("is_edit", false);
				rqc = 1;
			}else if(right_btn.getText().equals(WUtils.getString(R.string.face_xiugai))){//修改
                bd.putBoolean("is_edit", true);
                rqc = 2;
            }else if(right_btn.getText().equals(WUtils.getString(R.string.face_reluru))){//重新录入
                bd.putBoolean("is_edit", true);
                rqc = 2;
            }else{
                rqc = 0;
            }
			
			// When checkCamera returns true the camera screen opens at once; otherwise the
			// listener opens it after the permission is granted.
			if(PermissionManager.getInstance().checkCamera(this, 
					new PermissionManager.SimpleRequestPermissionsListener() {
						@Override
						protected void onRequestPermissionsResultOk(BaseActivity baseActivity,
								String permission) {
							super.onRequestPermissionsResultOk(baseActivity, permission);
							toFaceCameraActivity(bd, rqc);
						}
					})){
				toFaceCameraActivity(bd, rqc);
			}
		}
		else if(v == left_view){
			// The left button reads "delete" only when update set it, which happens for users
			// other than the local user in settings and for statuses other than 2 and 3.
			if(left_btn.getText().equals(WUtils.getString(R.string.delete))){
				//删除
				showYesNoDialog(R.string.sure, R.string.cancel, R.string.face_library_delete_tip,
				        new DialogInterface.OnClickListener() {
                
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which==DialogInterface.BUTTON_POSITIVE){
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", String.valueOf(faceDetail.user_info.id));
                            // Sends the viewed user's id to FaceDelete, along with the
                            // face_library_delete string.
                            pushEventSuccessFinish(FaceURLs.FaceDelete, R.string.face_library_delete, map);
                        }
                    }
                });
			}
		}
	}
	
	private void toFaceCameraActivity(Bundle bd, int rqc){
        SystemUtils.launchActivityForResult(this, FaceCameraActivity.class, bd, rqc);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful result for the local user is broadcast; request code 0 or results for
		// other users produce no event.
		if(resultCode == RESULT_OK && IMKernel.isLocalUser(uid())){
			if(requestCode == 1){
				AndroidEventManager.getInstance().runEvent(FaceEventCode.FACE_OWN_LURU_OK);
			}
			else if(requestCode == 2){
				AndroidEventManager.getInstance().runEvent(FaceEventCode.FACE_OWN_XIUGAI_OK);
			}
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode(FaceURLs.Detail)){
			if(event.isSuccess()){
				try {
					JSONObject jo = event.findReturnParam(JSONObject.class);
					// The record sits under "data"; any parse failure is swallowed and the
					// previous display stays as it was.
					FaceDetail faceDetail = new FaceDetail(jo.getJSONObject("data"));
					update(faceDetail);
				}catch (Exception e){
				}
			}
		}else if(FaceEventCode.FACE_LURU_OK == event.getEventCode()){
			// Same request as refresh: reload the detail after any enrollment.
			HashMap<String,String> map = new HashMap<String, String>();
			map.put("uid", uid());
			pushEvent(FaceURLs.Detail, map);
		}
		else if(event.isEventCode(FaceURLs.Approve) && event.isSuccess()){
			// An approval reloads only when its "uid" parameter matches this screen's uid, so
			// approvals for other people are ignored.
			HashMap<String,String> map = event.findParam(HashMap.class);
			if(uid().equals(map.get("uid"))){
				refresh();
			}
		}
	}
	
	private void update(FaceDetail faceDetail){
		this.faceDetail = faceDetail;
		v.setVisibility(View.VISIBLE);
		ly_btns.setVisibility(View.VISIBLE);
		VCardProvider.getInstance().setAvatar(user_img, String.valueOf(faceDetail.user_info.id));
		user_name.setText(faceDetail.user_info.name);
		
		user_account.setText(WUtils.getString(R.string.face_detail_account, faceDetail.user_info.account));
		user_phone.setText(WUtils.getString(R.string.face_detail_phone, faceDetail.user_info.phone));
		user_dept.setText(WUtils.getString(R.string.face_detail_dept, faceDetail.user_info.dept_name));
		user_role.setText(WUtils.getString(R.string.face_detail_role, faceDetail.user_info.role_name));
		
		// Status 0 is under review (with its own icon when opened from settings), 1 enrolled, 2
		// and 3 not enrolled; any other value leaves the image as it was.
		switch(faceDetail.face_info.status){
			case 0://审核
				iv_head.setImageResource(isFromSet()?R.drawable.face_detail_shenghe_own: R.drawable.face_detail_shenghe);
				break;
			case 1://录入
				iv_head.setImageResource(R.drawable.face_detail_luru);
				break;
			case 2://未录入
			case 3:
				iv_head.setImageResource(R.drawable.face_detail_unluru);
				break;
		}
		
		// Old rows are removed first so repeated updates do not stack timelines.
		records.removeAllViews();
		// An empty or missing list hides the record title; the tip view is hidden in both
		// branches.
		if(faceDetail.face_op_info == null || faceDetail.face_op_info.size() <= 0){
			record_title.setVisibility(View.GONE);
			tip.setVisibility(View.GONE);
		}else{
			record_title.setVisibility(View.VISIBLE);
			tip.setVisibility(View.GONE);
			boolean isFirst = true;
			for(FaceDetail.FaceOpInfo record:faceDetail.face_op_info){
				View view = SystemUtils.inflate(this, R.layout.view_face_library_detail_record);
				TextView t_desc = (TextView) view.findViewById(R.id.t_desc);
				t_desc.setText(record.op_str);
				
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				TextView t_time = (TextView) view.findViewById(R.id.t_time);
				// op_time is in seconds; multiplying by 1000L gives milliseconds and keeps the
				// product in long, so large values do not overflow int.
				t_time.setText(format.format(new Date(record.op_time * 1000L)));
				records.addView(view);
				// The last record is found by identity against the list's final element; its
				// connector line v_1 is hidden so the timeline ends at that dot.
				if(record == faceDetail.face_op_info.get(faceDetail.face_op_info.size()-1)){
					view.findViewById(R.id.v_1).setVisibility(View.INVISIBLE);
				}
				// The first record, in list order, gets a blue dot; all later ones are gray.
				if(isFirst){
					ImageView  i_1 = (ImageView) view.findViewById(R.id.i_1);
					i_1.setImageResource(R.drawable.face_point_blue);
				}else{
					ImageView  i_1 = (ImageView) view.findViewById(R.id.i_1);
					i_1.setImageResource(R.drawable.face_point_gray);
				}
				isFirst = false;
			}
		}
		
		// Local user opened from settings: no delete button, and the right button enrolls when
		// status is 2 or 3, otherwise modifies.
		if(IMKernel.isLocalUser(String.valueOf(faceDetail.user_info.id)) && isFromSet()){
			left_view.setVisibility(View.GONE);
			if(faceDetail.face_info.status == 2 || faceDetail.face_info.status == 3){
				right_btn.setText(R.string.face_luru);
			}else{
				right_btn.setText(R.string.face_xiugai);
			}
			right_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.face_vector, 0, 0, 0);
		}else{
			// Any other case: status 2 or 3 offers enroll only; other statuses offer re-enroll
			// plus delete.
			if(faceDetail.face_info.status == 2 || faceDetail.face_info.status == 3){
				left_view.setVisibility(View.GONE);
				right_btn.setText(R.string.face_luru);
				right_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.face_vector, 0, 0, 0);
			}else{
				left_view.setVisibility(View.VISIBLE);
				right_btn.setText(R.string.face_reluru);
				right_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.face_arrow_rotate_right_w, 0, 0, 0);
				left_btn.setText(R.string.delete);
				left_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.face_trash_can, 0, 0, 0);
			}
		}
	}
}

/*
 * Runs a front-camera screen in one of two modes, chosen by the "vertify" extra. In enrollment the
 * user takes a photo, reviews it and uploads it through the "/facerecognition/face/enter" event.
 * In verification a frame processor sends a preview frame at most every 3 seconds through the
 * CompareFaceAdvance event. Both paths mirror, rotate and square-crop the picture, save it to
 * getCameraSaveFilePath() and pass that path to the event. Results arrive in onEventRunEnd, which
 * drives the update* methods that switch icon, texts and buttons, and schedules delayed runnables
 * that retry or finish.
 */
package com.garbenor.waiqing.face;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.core.permission.PermissionManager.SimpleRequestPermissionsListener;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.face.http.AddCompareFaceLogRunner;
import com.garbenor.waiqing.face.http.CompareFaceAdvanceRunner;
import com.garbenor.waiqing.face.http.FaceEnterRunner;
import com.garbenor.waiqing.face.view.CircularTransparentView;
import com.garbenor.waiqing.utils.WUtils;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.FotoapparatBuilder;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.JpegQualitySelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class FaceCameraActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Both ratios are 4, so the first bucket in selectBestX holds only square resolutions
	 * (height*4 == width*4).
	 */
	private static final int radio_w=4;
	private static final int radio_h=4;
	
	/**
	 * Left button shows retake after a capture and re-enroll after a success; errorShowDelay also
	 * calls onClick with this view.
	 */
	@ViewInject(idString = "left_view",click="onClick")
	FrameLayout left_view;
	@ViewInject(idString = "left_btn")
	TextView left_btn;
	/**
	 * Right button whose current label tells onClick whether to capture, upload or complete.
	 */
	@ViewInject(idString = "right_view",click="onClick")
	FrameLayout right_view;
	@ViewInject(idString = "right_btn")
	TextView right_btn;
	@ViewInject(idString="ly_btns")
	LinearLayout ly_btns;
	@ViewInject(idString="info_status")
	ImageView info_status;
	@ViewInject(idString="info")
	TextView info;
	@ViewInject(idString="info_1")
	TextView info_1;
	@ViewInject(idString="info_2")
	TextView info_2;
	@ViewInject(idString="camera_pic")
	ImageView camera_pic;
	@ViewInject(idString="topPic")
	CircularTransparentView circularTransparentView;
	
	/**
	 * Built once in onCreate; started in onStart and on retake, stopped in onStop and after each
	 * capture so the still photo stays on screen.
	 */
	Fotoapparat fotoapparat;
	
	/**
	 * Set only by a successful enrollment upload; onBackPressed uses it to choose RESULT_OK and to
	 * run FACE_LURU_OK.
	 */
	private boolean complete=false;
	/**
	 * Set once a comparison succeeds; while false, leaving verification sends the add-log event.
	 */
	private boolean hasVerifyResult=false;
	
	/**
	 * 实时人脸识别上一次处理图片的时间
	 */
	private long lastProcessFrame=0;
	/**
	 * Consecutive failed comparisons; the third opens the retry-or-exit dialog, and choosing retry
	 * resets it to 0.
	 */
	private long processFrameFailTimes=0;
	/**
	 * Non-null while a comparison is pending or its result is on screen, which makes the frame
	 * processor skip frames; only errorShowDelay_v clears it, so after a success no further frame
	 * is sent.
	 */
	private Event compareFaceAdvanceEvent=null;
	/**
	 * True from sending a frame until its result arrives; Back is ignored and the wait hints may
	 * change the text only while it is set.
	 */
	private boolean isInCompareFace=false;
	/**
	 * The "data" object of the successful enrollment response, returned to the caller as
	 * complete_data.
	 */
	private JSONObject completeData;
	/**
	 * Read from the extras that launchFaceEvent sets; a passed comparison then runs eventCode.
	 */
	private boolean isEventResult=false;
	private int eventCode=0;
	/**
	 * Starts verification for a result. When checkCamera returns true the permission is already
	 * held and the screen opens at once; otherwise the listener opens it after the grant.
	 */
	public static void lauchFaceVertify(final BaseActivity activity,final String content,final int requestCode){
		final Bundle bundle=new Bundle();
		bundle.putBoolean("vertify", true);
		bundle.putString("for", content);
		if(PermissionManager.getInstance().checkCamera(activity, new SimpleRequestPermissionsListener(){
			@Override
			protected void onRequestPermissionsResultOk(BaseActivity activity,String permission) {
				super.onRequestPermissionsResultOk(activity, permission);
				SystemUtils.launchActivityForResult(activity, FaceCameraActivity.class, bundle, requestCode);
			}
		})){
			SystemUtils.launchActivityForResult(activity, FaceCameraActivity.class, bundle, requestCode);
		}
	}
	
	/**
	 * Same extras as lauchFaceVertify, but a denied camera permission finishes the calling
	 * activity.
	 */
	public static void launchPhotoFace(final BaseActivity activity,final String content,final int requestCode){
		final Bundle bundle=new Bundle();
		bundle.putBoolean("vertify", true);
		bundle.putString("for", content);
		if(PermissionManager.getInstance().checkCamera(activity, new SimpleRequestPermissionsListener(){
			@Override
			protected void onRequestPermissionsResultOk(BaseActivity activity,String permission) {
				super.onRequestPermissionsResultOk(activity, permission);
				SystemUtils.launchActivityForResult(activity, FaceCameraActivity.class, bundle, requestCode);
			}
			@Override
			protected void onRequestPermissionsResultNo(BaseActivity activity,
					String permission) {
				super.onRequestPermissionsResultNo(activity, permission);
				activity.finish();
			}
		})){
			SystemUtils.launchActivityForResult(activity, FaceCameraActivity.class, bundle, requestCode);
		}
		
	}
	/**
	 * Adds isEventResult and eventCode to the verification extras, so a passed comparison runs
	 * eventCode through AndroidEventManager before the screen closes; a denied permission finishes
	 * the caller.
	 */
	public static void launchFaceEvent(final BaseActivity activity,final int eventCode,final String content,final int requestCode){
		final Bundle bundle =new Bundle();
		bundle.putBoolean("isEventResult", true);
		bundle.putInt("eventCode", eventCode);
		
		bundle.putBoolean("vertify", true);
		bundle.putString("for", content);
		if(PermissionManager.getInstance().checkCamera(activity, new SimpleRequestPermissionsListener(){
			@Override
			protected void onRequestPermissionsResultOk(BaseActivity activity,String permission) {
				super.onRequestPermissionsResultOk(activity, permission);
				SystemUtils.launchActivityForResult(activity, FaceCameraActivity.class, bundle, requestCode);
			}
			@Override
			protected void onRequestPermissionsResultNo(BaseActivity activity,
					String permission) {
				super.onRequestPermissionsResultNo(activity, permission);
				activity.finish();
			}
		})){
			SystemUtils.launchActivityForResult(activity, FaceCameraActivity.class, bundle, requestCode);
		}
	}
	
	/**
	 * Enrollment mode, the caller staying open.
	 */
	public static void lauchFaceLuru(final BaseActivity activity){
		lauchFaceLuru(activity, false);
	}

	/**
	 * Delegates with requestCode 0, which launches without waiting for a result.
	 */
	public static void lauchFaceLuru(final BaseActivity activity,final boolean finishActivity){
		lauchFaceLuru(activity, finishActivity, 0);
	}
	
	/**
	 * Packs the enrollment extras: the display name used as title, the local user id parsed as an
	 * int (Integer.parseInt throws if it is not numeric) and is_edit false. A positive requestCode
	 * launches for a result, 0 or less launches plainly. finishActivity closes the caller right
	 * after the launch, on the immediate path and on the after-grant path alike.
	 */
	public static void lauchFaceLuru(final BaseActivity activity,final boolean finishActivity,final int requestCode){
		final Bundle bundle=new Bundle();
		bundle.putString("name", FaceManager.getUserName());
		bundle.putInt("id", Integer.parseInt( IMKernel.getLocalUser()));
		bundle.putBoolean("is_edit", false);
		if(PermissionManager.getInstance().checkCamera(activity, new SimpleRequestPermissionsListener(){
			@Override
			protected void onRequestPermissionsResultOk(BaseActivity activity,String permission) {
				super.onRequestPermissionsResultOk(activity, permission);
				
				if(requestCode>0){
					SystemUtils.launchActivityForResult(activity, FaceCameraActivity.class, bundle, requestCode);
				}else{
					SystemUtils.launchActivity(activity, FaceCameraActivity.class, bundle);
				}
				if(finishActivity){
					activity.finish();
				}
			}
		})){
			if(requestCode>0){
				SystemUtils.launchActivityForResult(activity, FaceCameraActivity.class, bundle, requestCode);
			}else{
				SystemUtils.launchActivity(activity, FaceCameraActivity.class, bundle);
			}
			if(finishActivity){
				activity.finish();
			}
		}
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_face_camera;
		baseAttribute.mTitleText=isVertify()?WUtils.getString(R.string.face_face_virtify):getIntent().getStringExtra("name");
	}
	private boolean isVertify(){
		return getIntent().getBooleanExtra("vertify", false);
	}
	/**
	 * Logs and returns false when the device reports no camera of any kind.
	 */
	private boolean checkCameraHardware() {
	    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
	    	FileLogger.getInstance("face").log("设备没有相机");
	        return false;
	    }
	    return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkCameraHardware();
		FinalActivity.initInjectedView(this);
		Intent intent=getIntent();
		if(intent!=null){
			isEventResult=intent.getBooleanExtra("isEventResult", false);
			eventCode=intent.getIntExtra("eventCode",0);
		}
		// A runner is registered for each of the three event codes this screen pushes, so upload,
		// comparison and exit logging can be dispatched.
		AndroidEventManager.getInstance().registerEventRunner("/facerecognition/face/enter", new FaceEnterRunner());
		AndroidEventManager.getInstance().registerEventRunner("/facerecognition/face/CompareFaceAdvance", new CompareFaceAdvanceRunner());
		AndroidEventManager.getInstance().registerEventRunner(addCompareLogEvent(), new AddCompareFaceLogRunner());
		CameraView cameraView=findViewById(R.id.camera);
		// The same selectBestX rule picks both the photo and the preview resolution; JPEG quality
		// is 70 when verifying and 100 when enrolling, and the front lens is used.
		FotoapparatBuilder fs=Fotoapparat
				.with(this).cameraErrorCallback(new CameraErrorListener(){
					@Override
					public void onError(CameraException e) {
						FileLogger.getInstance("face").log(e.getMessage());
						if(e.getCause()!=null){
							FileLogger.getInstance("face").log(e.getCause());
						}
					}
				}).into(cameraView)
				.previewScaleType(ScaleType.CenterCrop)
				.photoResolution(new Function1<Iterable<Resolution>, Resolution>(){
					@Override
					public Resolution invoke(Iterable<Resolution> resolutions) {
						FileLogger.getInstance("face").log("selectBestX A");
						Resolution resolution=selectBestX(resolutions);
						if(resolution!=null){
							FileLogger.getInstance("face").log("previewResolution photoResolution:"+resolution.width+"*"+resolution.height);
						}
						return resolution;
					}
				})
				.previewResolution(new Function1<Iterable<Resolution>, Resolution>(){
					@Override
					public Resolution invoke(Iterable<Resolution> resolutions) {
						FileLogger.getInstance("face").log("selectBestX B");
						// An empty list returns null at once, before the layout is touched.
						if(!resolutions.iterator().hasNext()){
							return null;
						}
						Resolution resolution=selectBestX(resolutions);
						
						if(resolution!=null){
							FileLogger.getInstance("face").log("previewResolution Resolution:"+resolution.width+"*"+resolution.height);
						}
						// The chosen size reshapes the preview view on the UI thread; a null size
						// there finishes the screen.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								onSelectBestPreviewSize(cameraView,resolution);
							}
						});
						
						return resolution;
					}
				})
				.jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(isVertify()?70:100))
				.lensPosition(LensPositionSelectorsKt.front());
		if(isVertify()){
			fs.frameProcessor(new FrameProcessor(){
				@Override
				public void process(Frame frame) {
					// A frame is used only when at least 3000 ms have passed since
					// lastProcessFrame and no comparison is pending or shown. After a failure,
					// errorShowDelay_v resets lastProcessFrame, so the next frame goes out about 3
					// s after the idle prompt returns.
					if((System.currentTimeMillis()-lastProcessFrame)>=3000&&compareFaceAdvanceEvent==null){
						// The spinner change is posted rather than made here because process is
						// called from the camera's frame thread, not the UI thread.
						post(new Runnable(){
							@Override
							public void run() {
								update2_v();
							}
						});
						processFrame(frame);
					}
				}
			});
			// Starting the clock here delays the first comparison by at least 3 s after the screen
			// opens.
			lastProcessFrame=System.currentTimeMillis();
		}
		fotoapparat=fs.logger(new Logger(){
			@Override
			public void log(String message) {
				FileLogger.getInstance("face").log("Logger:"+message);
			}
			@Override
			public void recordMethod() {
				
			}
		})
		.build();
		if(isVertify()){
			update_v();
		}else{
			update();
		}
	}
	/**
	 * Capture state: only the right button, labelled photograph, plus the two guide texts.
	 */
	private void update(){
		ly_btns.setVisibility(View.VISIBLE);
		right_view.setVisibility(View.VISIBLE);
		right_btn.setText(R.string.photograph);
		
		left_view.setVisibility(View.GONE);
		right_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.face_camera,0,0,0);
		
		info.setVisibility(View.GONE);
		info_status.setImageResource(R.drawable.face_circle_info);
		info_1.setVisibility(View.VISIBLE);
		info_2.setVisibility(View.VISIBLE);
	}
	/**
	 * Review state after a capture: the right label becomes face_up_face, which onClick reads as
	 * the upload step, and the left button offers a retake.
	 */
	private void update2(){
		right_btn.setText(R.string.face_up_face);
		right_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.face_check,0,0,0);
		
		left_view.setVisibility(View.VISIBLE);
		left_btn.setText(R.string.face_retake);
		left_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.face_arrow_rotate_right,0,0,0);
		info.setVisibility(View.GONE);
		
	}
	/**
	 * Upload state: the status icon spins one turn per 3 s without end, uploading text shows, and
	 * the buttons are hidden so nothing can be pressed until the result arrives.
	 */
	private void update3(){
		info_status.setImageResource(R.drawable.face_spinner);
		rotationAnimator = ObjectAnimator.ofFloat(info_status, "rotation", 0.0f, 360f);
        rotationAnimator.setDuration(3000);
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.start();
        
        info.setVisibility(View.VISIBLE);
        info.setText(R.string.face_uploading);
        
        info_1.setVisibility(View.GONE);
        info_2.setVisibility(View.GONE);
        
        ly_btns.setVisibility(View.INVISIBLE);
        setWaitHint();
	}
	
	/**
	 * Shows the enrollment result. Flag 1 is success, with re-enroll and complete buttons. Flags 0
	 * and 2 choose different error texts, and any other value keeps the current text. Every flag
	 * other than 1 hides the buttons and returns to capture through errorShowDelay after 3000 ms.
	 */
	private void update4(int flag){
		removeWaitHint();
		if (rotationAnimator!=null){
			rotationAnimator.cancel();
			rotationAnimator=null;
		}
		if(flag==1){
			info_status.setImageResource(R.drawable.face_circle_check);
			info.setTextColor(0xFF3787D7);
		}else{
			info_status.setImageResource(R.drawable.face_circle_info_e);
			info.setTextColor(0xFFF05252);
		}
		info_status.setRotation(0);
        
		info.setVisibility(View.VISIBLE);
        if(flag==1){
        	info.setText(R.string.face_luru_ok);
        }else if(flag==0){
        	info.setText(R.string.face_luru_error_2);
        }else if(flag==2){
        	info.setText(R.string.face_luru_error_1);
        }
        
        info_1.setVisibility(View.GONE);
        info_2.setVisibility(View.GONE);
        
        if(flag==1){
        	ly_btns.setVisibility(View.VISIBLE);
        	left_view.setVisibility(View.VISIBLE);
        	right_view.setVisibility(View.VISIBLE);
        	
        	left_btn.setText(R.string.face_reluru);
        	left_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.face_arrow_rotate_right,0,0,0);
        	right_btn.setText(R.string.complete);
        	right_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.face_check,0,0,0);
        }else{
        	ly_btns.setVisibility(View.GONE);
        	postDelayed(errorShowDelay, 3000);
        }
	}
	/**
	 * Idle verification state: prompt text, info icon reset to 0 rotation, spinner stopped.
	 */
	private void update_v(){
		ly_btns.setVisibility(View.GONE);
		info.setTextColor(0xFF3787D7);
        info.setVisibility(View.VISIBLE);
        info.setText(R.string.face_vitify_info);
        info_status.setImageResource(R.drawable.face_circle_info);
        info_status.setRotation(0);
        
        info_1.setVisibility(View.GONE);
        info_2.setVisibility(View.GONE);
        if(rotationAnimator!=null)
			rotationAnimator.cancel();
        rotationAnimator=null;
	}
	/**
	 * Shown for each frame sent: the same spinner as update3, with the buttons kept hidden.
	 */
	private void update2_v(){
		ly_btns.setVisibility(View.GONE);
		info_1.setVisibility(View.GONE);
        info_2.setVisibility(View.GONE);
		
		info_status.setImageResource(R.drawable.face_spinner);
		rotationAnimator = ObjectAnimator.ofFloat(info_status, "rotation", 0.0f, 360f);
        rotationAnimator.setDuration(3000);
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.start();
        
        info.setTextColor(0xFF3787D7);
        info.setVisibility(View.VISIBLE);
        info.setText(R.string.face_uploading);
        setWaitHint();
	}
	
	/**
	 * Shows a comparison result. Success finishes the screen after 1000 ms, with face_luru_ok_5
	 * and a check when isVertify is 1, or face_luru_error_4 in red otherwise. Failure sets
	 * face_luru_error_1 for codes 0 and 2, then after delay ms errorShowDelay_v returns to idle
	 * and re-enables frame processing.
	 */
	private void update3_v(boolean success,int isVertify,int delay){
		removeWaitHint();
		if (rotationAnimator!=null){
			rotationAnimator.cancel();
			rotationAnimator=null;
		}
		if(success&&isVertify==1){
			info_status.setImageResource(R.drawable.face_circle_check);
			info.setTextColor(0xFF3787D7);
		}else{
			info_status.setImageResource(R.drawable.face_circle_info_e);
			info.setTextColor(0xFFF05252);
		}
		info_status.setRotation(0);
        
		info.setVisibility(View.VISIBLE);
		if(success){
			if(isVertify!=1){
				info.setText(R.string.face_luru_error_4);
			}else{
				info.setText(R.string.face_luru_ok_5);
			}
			postDelayed(finish, 1000);
		}else{
			if(isVertify==2||isVertify==0)
				info.setText(R.string.face_luru_error_1);
			postDelayed(errorShowDelay_v, delay);
		}
	}
	/**
	 * Uses a 2000 ms pause before the retry after a failure.
	 */
	private void update3_v(boolean success,int isVertify){
		update3_v(success, isVertify, 2000);
	}
	
	/**
	 * Acts as a retake press after a failed enrollment.
	 */
	private final Runnable errorShowDelay=new Runnable(){
		@Override
		public void run() {
			onClick(left_view);
		}
	};
	/**
	 * Clearing compareFaceAdvanceEvent and restarting the 3 s clock lets the frame processor send
	 * the next frame.
	 */
	private final Runnable errorShowDelay_v=new Runnable(){
		@Override
		public void run() {
			update_v();
			lastProcessFrame=System.currentTimeMillis();
			compareFaceAdvanceEvent=null;
		}
	};
	private final Runnable finish=new Runnable(){
		@Override
		public void run() {
			finish();
		}
	};
	/**
	 * Sizes the preview to the circular overlay's width and keeps the camera aspect with the axes
	 * swapped for portrait: a useWidth of 600 with 640x480 gives 600*640/480 = 800 px high.
	 * Preview and captured image both sit 52 dp below the overlay's top margin so they line up. A
	 * null resolution closes the screen with a toast.
	 */
	private void onSelectBestPreviewSize(CameraView cameraView,Resolution resolution){
		if(resolution!=null){
			FrameLayout.LayoutParams llp=new FrameLayout.LayoutParams(circularTransparentView.getUseWidth(),circularTransparentView.getUseWidth()*resolution.width/resolution.height);
			int useMarginTop=circularTransparentView.getUseMarginTop();
			llp.topMargin=useMarginTop+SystemUtils.dipToPixel(this, 52);
			llp.gravity=Gravity.CENTER_HORIZONTAL;
			cameraView.setLayoutParams(llp);
			
			FrameLayout.LayoutParams lpp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,circularTransparentView.getUseWidth()*resolution.width/resolution.height);
			lpp.topMargin=useMarginTop+SystemUtils.dipToPixel(this, 52);
			camera_pic.setLayoutParams(lpp);
		}else{
			finish();
			ToastManager.getInstance().show("相机可拍照比例不支持");
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The preview runs only while the activity is visible.
		fotoapparat.start();
	}
	@Override
	protected void onStop() {
		super.onStop();
		fotoapparat.stop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the spinner and every pending delayed runnable so none touch views or call
		// finish after destruction.
		if(rotationAnimator!=null)
			rotationAnimator.cancel();
		removeWaitHint();
		removeCallbacks(errorShowDelay);
		removeCallbacks(errorShowDelay_v);
		removeCallbacks(finish);
	}
	@Override
	public void onBackPressed() {
		// Back is ignored while a comparison is in flight. Leaving verification without a result
		// first sends the add-log event with the "for" text. Otherwise verification keeps whatever
		// result onEventRunEnd set.
		if(isVertify()){
			if(isInCompareFace){
				return;
			}
			if(!hasVerifyResult){
				pushEventNoProgress(addCompareLogEvent(),getIntent().getStringExtra("for"));
			}
		}else{
			if(complete){
				// A successful enrollment is announced with FACE_LURU_OK before the result is set.
				AndroidEventManager.getInstance().runEvent(FaceEventCode.FACE_LURU_OK);
			}
			Intent data=new Intent();
			if(complete&&completeData!=null)
				data.putExtra("complete_data", completeData.toString());
			// complete_data is attached only after a successful enrollment.
			setResult(complete?RESULT_OK:RESULT_CANCELED,data);
		}
		// Pending hints are removed so none fire after leaving.
		removeWaitHint();
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Retake; errorShowDelay also triggers it after a failed upload.
		if(left_view==v){
			update();
			// The preview stopped after capture is restarted for a retake.
			camera_pic.setVisibility(View.INVISIBLE);
			fotoapparat.start();
		}else if(right_view==v){
			// Reads the state from the right button's label. face_up_face uploads the saved photo
			// with the id and is_edit extras, complete leaves through onBackPressed, and any other
			// label captures a photo.
			if(right_btn.getText().equals(WUtils.getString(R.string.face_up_face))){
				pushEventNoProgress("/facerecognition/face/enter",
						getCameraSaveFilePath(),getIntent().getIntExtra("id",0),getIntent().getBooleanExtra("is_edit",false));
				update3();
			}else if(right_btn.getText().equals(WUtils.getString(R.string.complete))){
				onBackPressed();
			}else{
				// Capture: the photo is mirrored and turned upright, and the preview stops so the
				// still image stays visible. The image is saved to getCameraSaveFilePath(), which
				// the upload step passes again.
				fotoapparat.takePicture()
					.toBitmap()
					.whenDone(new WhenDoneListener<BitmapPhoto>() {
						@Override
						public void whenDone(BitmapPhoto bitmapPhoto) {
							if(bitmapPhoto!=null){
								Bitmap bitmap=bitmapPhoto.bitmap;
								if(bitmap!=null){
									bitmap=rotateBitmap(bitmap,bitmapPhoto.rotationDegrees);
								}
								fotoapparat.stop();
								camera_pic.setVisibility(View.VISIBLE);
								camera_pic.setImageBitmap(bitmap);
								update2();
								legacySaveImage(bitmap, getCameraSaveFilePath());
							}
						}
					});
			}
		}
	}
	
	/**
	 * Each hint changes the text only while a comparison is pending, so a result that arrived
	 * first is not overwritten.
	 */
	private final Runnable waitHintRunnable20=new Runnable(){
		@Override
		public void run() {
			if(isInCompareFace){
				info.setText(R.string.face_wait_hint_20);
				info.setTextColor(0xFF3787D7);
			}
		}
	};
	private final Runnable waitHintRunnable35=new Runnable(){
		@Override
		public void run() {
			if(isInCompareFace){
				info.setText(R.string.face_wait_hint_35);
				info.setTextColor(0xFF3787D7);
			}
		}
	};
	private final Runnable waitHintRunnable50=new Runnable(){
		@Override
		public void run() {
			if(isInCompareFace){
				info.setText(R.string.face_wait_hint_50);
				info.setTextColor(0xFF3787D7);
			}
		}
	};
	/**
	 * Counts from the start of an upload or comparison, with hints at 20, 35 and 50 s; update4,
	 * update3_v, onBackPressed and onDestroy cancel them.
	 */
	private void setWaitHint(){
		postDelayed(waitHintRunnable20,20000);
		postDelayed(waitHintRunnable35,35000);
		postDelayed(waitHintRunnable50,50000);
		
	}
	private void removeWaitHint(){
		removeCallbacks(waitHintRunnable20);
		removeCallbacks(waitHintRunnable35);
		removeCallbacks(waitHintRunnable50);
	}
	/**
	 * Spinner animation shared by both upload states; whichever method shows a result cancels it.
	 */
	ObjectAnimator rotationAnimator=null;
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Enrollment upload result. Success sets is_edit true in the intent, so a later re-enroll
		// from this screen is sent as an edit. Failure passes the first return parameter,
		// defaulting to 0, as the flag for update4.
		if(event.isEventCode("/facerecognition/face/enter")){
			if(event.isSuccess()){
				JSONObject jo=event.findReturnParam(JSONObject.class);
				update4(1);
				completeData=jo.optJSONObject("data");
				complete=true;
				getIntent().putExtra("is_edit", true);
			}else{
				update4((Integer)(event.getReturnParamAtIndex(0)!=null?(Integer)event.getReturnParamAtIndex(0):0));
			}
		}else if(event==compareFaceAdvanceEvent){
			isInCompareFace=false;
			if(compareFaceAdvanceEvent.isSuccess()){
				// Return parameter 0 is the comparison code; only 1 counts as a pass, and
				// RESULT_OK with is_pass is set either way.
				int result=(Integer)compareFaceAdvanceEvent.getReturnParamAtIndex(0);
				hasVerifyResult=true;
				update3_v(true, result);
				Intent data=new Intent();
				data.putExtra("is_pass", result==1);
				setResult(RESULT_OK, data);
				if(isEventResult&&result==1){
					AndroidEventManager.getInstance().runEvent(eventCode);	
				}
			}else{
				// Failures count up, and the third shows a retry-or-exit dialog.
				// compareFaceAdvanceEvent stays set meanwhile, so no frames are sent while the
				// dialog is open. Retry resets the count and resumes after 1000 ms; the other
				// button leaves through onBackPressed.
				processFrameFailTimes++;
				if(processFrameFailTimes>=3){
					showYesNoDialog(R.string.face_face_virtify_retry, R.string.face_face_virtify_exit, R.string.face_face_virtify_tip, R.string.face_face_virtify_timeout, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(which==DialogInterface.BUTTON_POSITIVE){
								processFrameFailTimes=0;
								update3_v(false, 0,1000);
							}else{
								onBackPressed();
							}
						}
					});
				}else{
					update3_v(false, 0);
				}
			}
		}
		
	}
	/**
	 * Converts the NV21 preview frame to JPEG (quality 70, since only verification installs the
	 * frame processor), decodes it, mirrors and rotates it, saves it and sends the file for
	 * comparison. The pending event is stored so later frames are skipped until its result is
	 * handled.
	 */
	private void processFrame(Frame frame){
		byte[] piexlData=frame.getImage();
		int piexlwidth=frame.getSize().width;
		int piexlheight=frame.getSize().height;
		YuvImage yuvImage = new YuvImage(piexlData,ImageFormat.NV21,piexlwidth,piexlheight,null);
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, piexlwidth, piexlheight), isVertify()?70:100, bs);
		byte[] bData=bs.toByteArray();
		Bitmap bmp = BitmapFactory.decodeByteArray(bData, 0,bData.length);
		if(bmp!=null){
			bmp=rotateBitmap(bmp,frame.getRotation());
		}
		legacySaveImage(bmp,getCameraSaveFilePath());
		isInCompareFace=true;
		compareFaceAdvanceEvent=pushEventNoProgress("/facerecognition/face/CompareFaceAdvance",
				getCameraSaveFilePath(),getIntent().getStringExtra("for"));
	}
    
	/**
	 * Rotates by the counter-angle of rotationDegrees (90 gives 270, 0 stays 0), then flips
	 * horizontally so the front-camera image reads like a mirror; filtering is on for the
	 * resampled copy.
	 */
	private Bitmap rotateBitmap(Bitmap bitmap, int rotationDegrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate((360 - rotationDegrees) % 360);
		// 执行左右翻转操作  
		matrix.postScale(-1, 1);  
		
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	/**
	 * Keeps the top-left square whose side is min(width, height): 1280x960 becomes 960x960 from
	 * (0,0). Square input is returned as is, and if createBitmap throws, the uncropped bitmap is
	 * returned.
	 */
	public Bitmap cropToSquare(Bitmap bitmap){
	    int width  = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    if(width == height)
	        return bitmap;
	    int newWidth = (width > height) ? height : width;
	    int newHeight = (width > height) ? height : width;
	    try {
	    	 bitmap=Bitmap.createBitmap(bitmap, 0, 0, newWidth, newHeight);
	    } catch (Exception e) {
	    }
	   
	    return bitmap;
	}

	/**
	 * Creates the parent folders, writes the square-cropped bitmap as JPEG at quality 100 to the
	 * path, then calls SystemUtils.compressBitmapFile on that same path with arguments 2024, 2024.
	 * An IOException is logged, and the stream is closed again in finally.
	 */
	private void legacySaveImage(Bitmap cameraKitImage, String cameraSaveFilePath) {
		final File imageSaveFile = new File(cameraSaveFilePath);
		imageSaveFile.getParentFile().mkdirs();
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(imageSaveFile);
			cameraKitImage = cropToSquare(cameraKitImage);
			cameraKitImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			SystemUtils.compressBitmapFile(cameraSaveFilePath, cameraSaveFilePath,2024,2024);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (IOException e) {
			FileLogger.getInstance("face").log("legacySaveImage Exception:"+e.getMessage());
		} finally {
			if(fileOutputStream!=null){
				try {
					fileOutputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Sorts sizes into square, 4:3 width to height (640x480 fits, since 480*4 == 640*3) and other.
	 * Among the others with area strictly between 90000 and 6250000 it keeps the largest
	 * height/width ratio, so 1280x800 (0.625) beats 1280x720 (0.5625). A square pick wins first,
	 * then a 4:3 pick, and only then that fallback, which is null if nothing qualified.
	 */
	private static Resolution selectBestX(Iterable<Resolution> resolutions){
		Iterator<Resolution> it=resolutions.iterator();
		Resolution min=null;
		float minradio=0;
		List<Resolution> list=new ArrayList<Resolution>();
		List<Resolution> list2=new ArrayList<Resolution>();
		Resolution temp;
		while(it.hasNext()){
			temp=it.next();
			FileLogger.getInstance("face").log("selectBestX "+temp.width+"x"+temp.height);
			if(temp.height*radio_w==temp.width*radio_h){
				list.add(temp);
			}else if(temp.height*4==temp.width*3){
				list2.add(temp);
			}else {
				if(temp.width*temp.height>90000&&temp.width*temp.height<6250000){
					float radio=temp.height/(float)temp.width;
					FileLogger.getInstance("face").log("selectBestX min"+temp.width+"x"+temp.height+" radio:"+radio+" minRadio:"+minradio);
					// The strict comparison keeps the first of equal ratios.
					if(minradio<radio){
						min=temp;
						minradio=radio;
					}
				}
			}

		}
		Resolution bestResolution = selectBest(list);
		if(bestResolution==null){
			FileLogger.getInstance("face").log("selectBestX 2");
			bestResolution=selectBest(list2);
		}
		if(bestResolution==null){
			FileLogger.getInstance("face").log("selectBestX 3");
		}else{
			min=bestResolution;
		}
		return min;
	}
	/**
	 * Scans from the end, so it returns the last size in the camera's order with more than 90000
	 * pixels (300x300), or null if the list is empty or holds only smaller sizes.
	 */
	private static Resolution selectBest(List<Resolution> list){
		if(list.size()>0){
			for(int i=list.size()-1;i>=0;i--){
				Resolution temp=list.get(i);
				if(temp.width*temp.height>90000){
					return temp;
				}
			}
		}
		return null;
		
	}
	/**
	 * The same code is registered in onCreate and pushed from onBackPressed, so the two stay in
	 * step.
	 */
	private String addCompareLogEvent(){
		return "/facerecognition/face/CompareFaceAdvance_addlog";
	}
}

/*
 * An activity helper that shows a scanning overlay while an image is uploaded and posted to the
 * OCR read API, then returns the result to the activity's caller. get keeps one instance per
 * activity, and attaching registers OCRRunner under OCR_Url. start shows the overlay and pushes an
 * event carrying the path and params. The runner uploads the file, then posts it.
 * onActivityEventEnd hides the overlay, then either finishes the activity with the result or
 * reports failure through callbacks and a toast.
 */
package com.garbenor.web.ocr;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.ObjectAnimator;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.web.R;

import java.util.HashMap;

import org.json.JSONObject;

public class OCRProgressPlugin extends ActivityPlugin<BaseActivity> implements BaseActivity.OnActivityEventEndPlugin{

	public static final String OCR_Url = "/api/external/baiducloud/read";
	
	/**
	 * The class-name tag lets repeated calls on one activity reuse a single plugin instead of
	 * registering another.
	 */
	public static OCRProgressPlugin get(BaseActivity activity){
		OCRProgressPlugin progressPlugin = (OCRProgressPlugin) activity.getIdTag(OCRProgressPlugin.class.getName());
		if(progressPlugin==null){
			progressPlugin = new OCRProgressPlugin();
			activity.registerPlugin(progressPlugin);
			activity.setIdTag(OCRProgressPlugin.class.getName(), progressPlugin);
		}
		return progressPlugin;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// The runner is registered under the same code that start pushes, which is how
		// pushEventNoProgress reaches OCRRunner.
		AndroidEventManager.getInstance().registerEventRunner(OCR_Url, new OCRRunner(OCR_Url));
	}
	
	public void start(String type,String path){
		showAnima();
		
		HashMap<String, String> map = new HashMap<String, String>();
        // A null or empty type becomes "1". For example, the null mType from a missing extra is
        // sent as type=1.
        map.put("type", TextUtils.isEmpty(type)?"1":type); 
        // The runner finds these by class, taking the path as the String and the map as the
        // HashMap.
        mActivity.pushEventNoProgress(OCR_Url, path,map);
	}
	
	@Override
	public void onActivityEventEnd(Event event) {
		// Events with other codes end without touching the overlay.
		if(event.isEventCode(OCR_Url)){
			hideAnima();
			if(event.isSuccess()){
				// This is the raw response, added before the parsed OCRResult.
				JSONObject json = event.findReturnParam(JSONObject.class);
				setOCRResult(json.toString());
			}else{
				// On failure, callbacks get -1 and the scan_fail text, a toast shows, and the
				// activity stays open.
				callBack(-1,mActivity.getString(R.string.scan_fail));
				ToastManager.getInstance().show(R.string.scan_fail);
			}
		}
	}
	
	/**
	 * Callbacks get code 0 before the result is put under "extra_return" with RESULT_OK and the
	 * activity finishes.
	 */
	public void setOCRResult(String result){
		callBack(0,result);
		Intent data = new Intent();
        data.putExtra("extra_return", result);
        mActivity.setResult(Activity.RESULT_OK,data);
        mActivity.finish();
	}
	
	public void callBack(int code,String result){
		for(OCRCallBackPlugin cb : mActivity.getPlugins(OCRCallBackPlugin.class)){
        	cb.onOCRCallBack(code,result);
        }
	}
	
	public interface OCRCallBackPlugin extends ActivityBasePlugin{
		public void onOCRCallBack(int code,String result);
	}
	
	View mAnimView;
	public void showAnima(){
		// The overlay is inflated once and added full-screen over the content. Later calls only
		// make it visible and restart the sweep.
		if(mAnimView == null){
			mAnimView = SystemUtils.inflate(mActivity, R.layout.web_case_layout_scan);
			mAnimView.setClickable(false);
			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			mActivity.addContentView(mAnimView, layout);
			// wait for layout so the view's height is measured
			mAnimView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					startAnima(mAnimView);
				}
			}, 200);
			
		}else{
			mAnimView.setVisibility(View.VISIBLE);
			startAnima(mAnimView);
		}
	}
	
	ObjectAnimator mViewAnima;
	public void startAnima(View view){
		mViewAnima = ObjectAnimator.ofFloat(view.findViewById(R.id.line), "translationY", 
				0,Math.max(XApplication.getScreenHeight(), view.getMeasuredHeight()));
		mViewAnima.setRepeatCount(ObjectAnimator.INFINITE);
		mViewAnima.setInterpolator(new LinearInterpolator());
		mViewAnima.setDuration(1000);
		mViewAnima.start();
	}
	
	public void hideAnima(){
		if(mAnimView!=null){
			mAnimView.setVisibility(View.GONE);
			if(mViewAnima!=null){
				// end() stops the infinite repeat and leaves the line at its final position.
				mViewAnima.end();
			}
		}
	}
	
	
	private static class OCRRunner extends SimpleRunner{

		public OCRRunner(String code) {
			super(code);
		}
		
		@Override
		public void onEventRun(Event event) throws Exception {
			String path = event.findParam(String.class);
			// The upload runs synchronously inside this runner, and its first return value is sent
			// as "img" alongside "type".
			Event postFileEvent = AndroidEventManager.getInstance().runEvent(EventCode.HTTP_PostFile, "pic",path);
			if(postFileEvent.isSuccess()){
	        	HashMap params = event.findParam(HashMap.class);
	        	params.put("img", postFileEvent.getReturnParamAtIndex(0));
	        	
	        	JSONObject json = doPost(event, mUrl, new RequestParams(params));
	        	// The raw JSON is added before the parsed OCRResult, so findReturnParam for
	        	// JSONObject gets the response itself.
	        	event.addReturnParam(json);
	        	event.addReturnParam(JsonParseUtils.buildObject(OCRResult.class, json));
	        	event.setSuccess(true);
	        }else{
	        	// A failed upload marks the event failed without calling the OCR endpoint.
	        	event.setSuccess(false);
	        }
		}
	}
}

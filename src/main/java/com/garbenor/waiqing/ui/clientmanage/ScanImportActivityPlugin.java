/*
 * Adds a business-card scan button to a tab bar and runs the whole scan: a tap opens the camera,
 * and the chosen photo is compressed and uploaded while a ScanningDialog animates. When the upload
 * finishes, the uploaded URL is sent as a word-recognition event, and the recognized words either
 * refill an open ScanSelectInfoActivity or launch one for result. A map returned under
 * "default_values" is passed to the OnScanImportListener, but only when the host is a
 * FillActivity. The mIsInterrupt flag is shared with the dialog: it is reset before each upload
 * and set when the upload fails or recognition ends, which lets the dialog close.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleIdRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.UploadFileHandler;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.ui.clientmanage.scan.ScanSelectInfoActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanImportActivityPlugin extends ActivityPlugin<BaseActivity> 
	implements TabButtonClickActivityPlugin,BaseActivity.ChoosePictureEndPlugin,
		DialogInterface.OnClickListener,ScanningDialog.InterruptCallback,UploadFileHandler.OnUploadListener{
	
	private static final String BUTTON_ID = "scan_import";
	
	private TabButtonAdapter mTabButtonAdapter;
	
	/**
	 * Gets the field map from the selection screen; it is called without a null check, so a
	 * FillActivity host must set one.
	 */
	private OnScanImportListener mListener;
	private int mNameId;
	private boolean mChangeBtnTextAfterImport = true;
	private ScanFileActivityPlugin mUploadHelper;
	/**
	 * Path of the photo being uploaded, used as the key for getUrl and removeUrl once the upload
	 * finishes.
	 */
	private String mToUploadFilePath;
	private ScanningDialog mScanningDialog;
	/**
	 * Returned to ScanningDialog through isInterrupt; false keeps the animation looping, and true
	 * makes it dismiss at the end of its current sweep.
	 */
	private boolean mIsInterrupt = false;
	private boolean isLaunchForScan = false;//标记是否请求过扫描名片
	private boolean isScanCardHasData = false;//扫描是否得到数据
	
	public ScanImportActivityPlugin(TabButtonAdapter adapter){
		mTabButtonAdapter = adapter;
	}
	
	public ScanImportActivityPlugin setNameId(int nameId){
		mNameId = nameId;
		return this;
	}
	
	public ScanImportActivityPlugin setChangeBtnTextAfterImport(boolean change){
		mChangeBtnTextAfterImport = change;
		return this;
	}
	
	public ScanImportActivityPlugin setOnScanImportListener(OnScanImportListener listener){
		mListener = listener;
		return this;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// Zero means no label was set, so the default scan-card string is used.
		if(mNameId == 0){
			mNameId = R.string.clientmanage_scan_vcard;
		}
		if(mTabButtonAdapter != null){
			mTabButtonAdapter.addItem(BUTTON_ID, mNameId, R.drawable.tab2_btn_scan);
		}
		// The helper is given this plugin as its OnUploadListener, so onUploadFinish arrives here;
		// it shows no per-file progress text.
		mUploadHelper = new ScanFileActivityPlugin(this).setShowProgress(false);
		mActivity.registerPlugin(mUploadHelper);
		// Both plugins are registered with the activity so it dispatches its callbacks to them.
		mActivity.registerPlugin(this);
		// Registers a runner under the same event code that onUploadFinish pushes.
		AndroidEventManager.getInstance().registerEventRunner("/common/baseData/wordRecognition", 
				new SimpleIdRunner("/common/baseData/wordRecognition"));
	}
	
	public static String getBtnId(){
		return BUTTON_ID;
	}

	@Override
	public boolean onTabButtonClicked(TabButtonAdapter tabButtonAdapter,
			TabButtonAdapter.TabButtonInfo tabButtonInfo) {
		// Only this plugin's own button is consumed; other ids return false so other handlers can
		// take them.
		if(tabButtonInfo.getId().equals(BUTTON_ID)){
			requestScan();
			return true;
		}
		return false;
	}
	
	public void requestScan(){
		mActivity.launchCameraPhoto(false);
		// Marks the next chosen picture as a scan, so pictures picked for other purposes are
		// ignored in onPictureChoosed.
		isLaunchForScan = true;
	}
	
	@Override
	public void onPictureChoosed(String path, String key) {
		if(isLaunchForScan){
			// Compresses the photo in place within 1024 by 1024, overwriting the original file
			// before it is uploaded.
			SystemUtils.compressBitmapFile(path, path, 1024, 1024);
			final List<UploadFileHandler.FileInfo> list = new ArrayList<UploadFileHandler.FileInfo>();
			// Both flags are reset before the dialog starts, so a true value left from the last
			// scan cannot end the new animation at once.
			mIsInterrupt = false;
			isScanCardHasData = false;
			mScanningDialog = ScanningDialog.newInstance(mActivity, this);
			mScanningDialog.show();
			// The flag is cleared so that only one photo is handled per request.
			isLaunchForScan = false;
			
			list.add(new UploadFileHandler.FileInfo(path, "3"));
			mToUploadFilePath = path;
			mUploadHelper.setFileInfo(list);
			mUploadHelper.requestUpload();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positive button only closes the retry dialog; any other button closes it and reopens the
		// camera for a new scan.
		if(which == DialogInterface.BUTTON_POSITIVE){
			dialog.dismiss();
		}else{
			dialog.dismiss();
			mActivity.launchCameraPhoto(false);
			isLaunchForScan = true;
		}
	}
	
	@Override
	public boolean isInterrupt() {
		return mIsInterrupt;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 3001 is the request code used when onUploadFinish launches ScanSelectInfoActivity; a
		// missing or empty map is ignored.
		if(requestCode == 3001
				&& resultCode == Activity.RESULT_OK){
			if(mActivity instanceof FillActivity){
				HashMap<String, Propertys> hashMap = (HashMap<String, Propertys>)data.getSerializableExtra(
						"default_values");
				if(hashMap != null && !hashMap.isEmpty()){
					mListener.onScanImported(hashMap);
					isScanCardHasData = true;
				}
			}
		}
	}

	@Override
	public void onUploadFinish() {
		// With no pending path nothing is recognized, so the dialog is told to stop at once.
		if(mToUploadFilePath != null){
			mActivity.pushEvent("/common/baseData/wordRecognition",
					new HttpMapValueBuilder().put("img_url", mUploadHelper.getUrl(mToUploadFilePath)).build()).
					addEventListener(new EventManager.OnEventListener() {
				
				@Override
				public void onEventRunEnd(Event evt) {
					// Set on every end of the recognition event, whether it succeeded or not, so
					// the dialog stops looping either way.
					mIsInterrupt = true;
					if(evt.isEventCode("/common/baseData/wordRecognition")){
						if(evt.isSuccess()){
							try{
								if(mToUploadFilePath != null){
									// Clears the URL the upload handler kept for this path.
									mUploadHelper.removeUrl(mToUploadFilePath);
								}
								JSONObject object = evt.findReturnParam(JSONObject.class);
								ArrayList<String> array_list = new ArrayList<String>();
								// Expects {"list":[{"words":...},...]}; each entry's words string
								// is collected in order, and a missing key throws into the catch
								// below.
								JSONArray jsonArray = object.getJSONArray("list");//识别出的全部文字
								for (int i = 0; i < jsonArray.length(); i++) {
									array_list.add(jsonArray.getJSONObject(i).getString("words"));
								}
								// An empty result does nothing further; no screen is opened or
								// updated.
								if(!WUtils.isCollectionEmpty(array_list)){//非空判断
									if(mActivity instanceof ScanSelectInfoActivity){
										ScanSelectInfoActivity scanSelectInfoActivity = (ScanSelectInfoActivity) mActivity;
										// Natural String order, so ["Tel 123","Alice"] becomes
										// ["Alice","Tel 123"]; the list then replaces the
										// adapter's items and all of them start selected.
										Collections.sort(array_list);//排序
										scanSelectInfoActivity.getScanSelectAdapter().clearSelectItem();
										scanSelectInfoActivity.getScanSelectAdapter().replaceAll(array_list);
										scanSelectInfoActivity.getScanSelectAdapter().addAllSelectItem(array_list);
									}else{
										Bundle bundle = new Bundle();
										bundle.putAll(bundle);
										bundle.putStringArrayList("clientmanage_scan_data", array_list);
										// Request code 3001 routes the selection result back to
										// onActivityResult above.
										SystemUtils.launchActivityForResult(mActivity, ScanSelectInfoActivity.class, bundle, 3001);
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}else{
							// A failed recognition shows the retry dialog, whose buttons are
							// handled by onClick.
							WUtils.showBtnReverseDialog((BaseActivity)mActivity, R.string.clientmanage_scan_vcard_redo,R.string.cancel, R.string.clientmanage_scan_vcard_failed, ScanImportActivityPlugin.this);
						}
					}
				}
			});
		}else{
			mIsInterrupt = true;
		}

	}
	
	public static interface OnScanImportListener{

		public void onScanImported(HashMap<String, Propertys> hashMap);
	}
	
	/**
	 * Opens the fill screen for mFunId and passes the map under "default_values", the same key
	 * onActivityResult reads.
	 */
	public static class LaunchFillImportListener implements OnScanImportListener{
		
		private String mFunId;
		private Activity mActivity;
		
		public LaunchFillImportListener(String funId,Activity activity){
			mActivity = activity;
			mFunId = funId;
		}

		@Override
		public void onScanImported(HashMap<String, Propertys> hashMap) {
			Bundle bundle = new Bundle();
			if(onInitBundle(bundle)){
				bundle.putSerializable("default_values", hashMap);
				FunUtils.launchFillActivity(mActivity, mFunId, bundle);
			}
		}
		
		/**
		 * Subclass hook for adding extras; returning false stops the fill screen from being
		 * launched.
		 */
		protected boolean onInitBundle(Bundle bundle){
			return true;
		}
	}
	
	/**
	 * Inner, not static, so the failure callback can set the outer mIsInterrupt and pass the outer
	 * plugin as the dialog's click listener; everything else delegates to UploadFileHandler.
	 */
	public class ScanFileActivityPlugin extends ActivityPlugin<BaseActivity>{
		
		private UploadFileHandler mUploadFileHandler;
		private boolean mShowProgress = false;
		
		public ScanFileActivityPlugin(UploadFileHandler.OnUploadListener listener){
			mUploadFileHandler = new UploadFileHandler(listener);
			mUploadFileHandler.setOnUploadExListener(new UploadFileHandler.OnUploadExListener(){

				@Override
				public void onUploadStart() {
					mActivity.setIsXProgressFocusable(true);
					mActivity.showXProgressDialog();
				}

				@Override
				public void onUploadEnd() {
					mActivity.dismissXProgressDialog();
				}

				@Override
				public void onUploadProgress(String text) {
					// Progress text is shown only when enabled; the scan flow turns it off.
					if(mShowProgress){
						mActivity.setXProgressText(text);
					}
				}

				@Override
				public void onUploadOne(String path) {
				}

				@Override
				public void onUploadFail() {
					// Failure stops the scanning animation; with no network only the network tip
					// is shown, and otherwise the retry dialog appears.
					mIsInterrupt = true;
					if(!SystemUtils.isNetworkAvailable(mActivity)){
						mActivity.getBaseScreen().showNetworkErrorTip();
					}else{
						WUtils.showBtnReverseDialog(mActivity, R.string.clientmanage_scan_vcard_redo,R.string.cancel, R.string.clientmanage_scan_vcard_failed, ScanImportActivityPlugin.this);
					}
					mActivity.dismissXProgressDialog();
				}
				
			});
		}
		
		public void setOnUploadListener(UploadFileHandler.OnUploadListener listener){
			mUploadFileHandler.setOnUploadListener(listener);
		}
		
		public void setOnBitmapErrorListener(UploadFileHandler.OnBitmapErrorListener listener){
			mUploadFileHandler.setOnBitmapErrorListener(listener);
		}
		
		public ScanFileActivityPlugin setShowProgress(boolean show){
			mShowProgress = show;
			return this;
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Detaches the upload listener and then cancels any running upload when the activity
			// is destroyed.
			setOnUploadListener(null);
			
			cancelUpload();
		}
		
		public void cancelUpload(){
			mUploadFileHandler.cancelUpload();
		}
		
		public void setFileInfo(Collection<UploadFileHandler.FileInfo> collection){
			mUploadFileHandler.setFileInfo(collection);
		}
		
		public void removeUrl(String path){
			mUploadFileHandler.removeUrl(path);
		}
		
		public void requestUpload(){
			mUploadFileHandler.requestUpload();
		}
		
		public boolean isUploading(){
			return mUploadFileHandler.isUploading();
		}
		
		public boolean isAllUploaded(){
			return mUploadFileHandler.isAllUploaded();
		}
		
		public String getUrl(String path){
			return mUploadFileHandler.getUrl(path);
		}
		
		public String getThumbUrl(String path){
			return mUploadFileHandler.getThumbUrl(path);
		}
		
		public int getUploadCount(){
			return mUploadFileHandler.getUploadCount();
		}
		
		public int getTotalCount(){
			return mUploadFileHandler.getTotalCount();
		}
	}
}

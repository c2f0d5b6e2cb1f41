package com.garbenor.waiqing.ui.clientmanage;

import android.content.DialogInterface;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.UploadFileHandler;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds a photo to a client (taken with the camera and uploaded) or deletes one: the client's whole
 * photo list is set on the server (setphoto), and the list it keeps is handed to the listener.
 * The screen's "picinfos" extra is the client's photos to start from.
 */
public class ClientPhotoActivityPlugin extends ActivityPlugin<BaseActivity> 
	implements BaseActivity.ChoosePictureEndPlugin,UploadFileHandler.OnUploadListener{
	
	private String mClientId;
	private OnItemPicsChangeListener mListener;
	private List<ClientManage.PicInfo> mPicInfos = new ArrayList<ClientManage.PicInfo>();
	private UploadFileHandler mUploadFileHandler;
	private String mToUploadFilePath;
	private boolean mIsLaunchForPhoto;
	
	public ClientPhotoActivityPlugin(String clientId){
		mClientId = clientId;
	}
	
	public ClientPhotoActivityPlugin setOnItemPicsChangeListener(OnItemPicsChangeListener listener){
		mListener = listener;
		return this;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		List<ClientManage.PicInfo> pics = (List<ClientManage.PicInfo>) activity.getIntent().getSerializableExtra("picinfos");
		if(pics != null){
			mPicInfos.addAll(pics);
		}
		mUploadFileHandler = new UploadFileHandler(this);
		String code = getSetPhotoCode();
		AndroidEventManager.getInstance().registerEventRunner(code, new SimpleRunner(code));
	}
	
	private String getSetPhotoCode(){
		return ClientManageUtils.getUrlProvider(WUtils.getFunId(mActivity)).ClientManageSetPhoto;
	}
	
	public void requestAddPhoto(){
		mIsLaunchForPhoto = true;
		mActivity.launchCameraPhoto(false);
	}
	
	public void requestDeletePhoto(final ClientManage.PicInfo picInfo){
		mActivity.showYesNoDialog(R.string.dialog_delete_photo_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					List<ClientManage.PicInfo> pics = new ArrayList<ClientManage.PicInfo>(mPicInfos);
					pics.remove(picInfo);
					requestSetPhotos(pics, null);
				}
			}
		});
	}
	
	@Override
	public void onPictureChoosed(String path, String key) {
		if(mIsLaunchForPhoto){
			mIsLaunchForPhoto = false;
			mToUploadFilePath = path;
			mUploadFileHandler.removeUrl(path);
			List<UploadFileHandler.FileInfo> files = new ArrayList<UploadFileHandler.FileInfo>();
			files.add(new UploadFileHandler.FileInfo(path, "3"));
			mUploadFileHandler.setFileInfo(files);
			mUploadFileHandler.requestUpload();
		}
	}
	
	@Override
	public void onUploadFinish() {
		String url = mToUploadFilePath == null ? null : mUploadFileHandler.getUrl(mToUploadFilePath);
		mToUploadFilePath = null;
		if(url != null){
			requestSetPhotos(mPicInfos, url);
		}
	}
	
	/**
	 * Sets the client's photos to pics, and the newly uploaded one (newPic) when given.
	 */
	private void requestSetPhotos(List<ClientManage.PicInfo> pics,String newPic){
		JSONArray ja = new JSONArray();
		try {
			for(ClientManage.PicInfo p : pics){
				JSONObject jo = new JSONObject();
				jo.put("id", p.getId());
				jo.put("pic", p.pic);
				jo.put("name", p.name);
				jo.put("location", p.location);
				jo.put("lat", p.lat);
				jo.put("lng", p.lng);
				jo.put("time", p.time);
				ja.put(jo);
			}
			if(newPic != null){
				JSONObject jo = new JSONObject();
				jo.put("pic", newPic);
				ja.put(jo);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("id", mClientId);
		values.put("pics", ja.toString());
		mActivity.pushEvent(getSetPhotoCode(), values).addEventListener(new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				if(event.isSuccess()){
					JSONObject jo = event.findReturnParam(JSONObject.class);
					List<ClientManage.PicInfo> kept = JsonParseUtils.parseArrays(jo, "pics", ClientManage.PicInfo.class);
					mPicInfos.clear();
					mPicInfos.addAll(kept);
					if(mListener != null){
						mListener.onItemPicsChanged(new ArrayList<ClientManage.PicInfo>(kept));
					}
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUploadFileHandler.cancelUpload();
	}
	
	public static interface OnItemPicsChangeListener{
		public void onItemPicsChanged(List<ClientManage.PicInfo> picInfos);
	}
}

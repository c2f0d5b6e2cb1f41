package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.FilePaths;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillPhotoLookActivity;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.UploadFileSubmitIntercepter;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What a photo field does on a form: keeps its pictures (the row's value is their list), adds one
 * taken with the camera on the add cell, removes one, has the local ones uploaded before the
 * submit and sends the URLs as a JSON array under the field's http key. A required photo field is
 * empty without pictures.
 */
public class PhotoFillItemHandler extends ActivityPlugin<FillActivity> implements 
		FillActivity.FillDataContextHttpValueProvider,
		FillActivity.InfoItemEmptyCheckPlugin,
		FillActivity.CheckShowCancelFillDialogPlugin,
		FillActivity.SetFindResultHandler,
		FillActivity.GetPhotoInfoPlugin,
		UploadFileSubmitIntercepter.UploadFilePlugin,
		GridAdapterWrapper.OnGridItemClickListener{
	
	private static final int RequestCode_Look = 3000;
	private static final int RequestCode_Camera = 3004;
	
	private PhotoFieldsItem	mFieldsItem;
	private PhotoAdapter	mPhotoAdapter = new PhotoAdapter().setIsCameraAdd(true);
	private String			mCameraPath;
	private boolean			mSettingDataContext;
	private boolean			mPhotoChanged = true;
	
	void setFieldsItem(PhotoFieldsItem item){
		mFieldsItem = item;
		mPhotoAdapter.setMaxCount(item.getMaxCount());
	}
	
	public String getId(){
		return mFieldsItem.getId();
	}
	
	public String getName(){
		return mFieldsItem.getName();
	}
	
	public String getHttpKey(){
		return mFieldsItem.getHttpKey();
	}
	
	public int getMaxCount(){
		return mFieldsItem.getMaxCount();
	}
	
	public int getPhotoCount(){
		return mPhotoAdapter.getPhotoCount();
	}
	
	/**
	 * The field's pictures (paths, or addresses once sent).
	 */
	public List<String> getPhotos(){
		return new ArrayList<String>(mPhotoAdapter.getAllItem());
	}
	
	public PhotoAdapter getPhotoAdapter(){
		return mPhotoAdapter;
	}
	
	public void addChoosePics(Collection<String> paths){
		mPhotoAdapter.addAll(paths);
		onSetDataContext();
	}
	
	/**
	 * The field's pictures become these.
	 */
	public void setChoosePics(List<String> paths){
		mPhotoAdapter.replaceAll(paths);
		onSetDataContext();
	}
	
	public void removePhoto(String path){
		mPhotoAdapter.removeItem(path);
		onSetDataContext();
	}
	
	/**
	 * Puts the pictures into the row's value.
	 */
	protected void onSetDataContext(){
		mSettingDataContext = true;
		try{
			mActivity.setDataContextUpdateUI(getId(), 
					PhotoFieldsItem.buildFindResult(new ArrayList<String>(mPhotoAdapter.getAllItem())));
		}finally{
			mSettingDataContext = false;
		}
	}

	@Override
	public void onHandleFindResult(String id, DataContext dc) {
		if(!mSettingDataContext){
			mPhotoAdapter.replaceAll(PhotoFieldsItem.getPhotos(dc));
		}
		mPhotoChanged = true;
	}

	@Override
	public boolean onCheckEmpty(FillActivity activity, DataContext dc) {
		return PhotoFieldsItem.getPhotos(dc).isEmpty();
	}

	/**
	 * Whether the pictures count as changed (false once they are sent, so leaving the form
	 * doesn't ask to drop them; a new change sets it again).
	 */
	public void setPhotoChanged(boolean changed){
		mPhotoChanged = changed;
	}

	@Override
	public boolean onCheckShowCancelFillDialog() {
		return mPhotoChanged && getPhotoCount() > 0;
	}

	@Override
	public Collection<String> getUploadFiles() {
		return new ArrayList<String>(mPhotoAdapter.getAllItem());
	}
	
	/**
	 * The URLs of the pictures (those of uploaded local files), in order.
	 */
	protected JSONArray buildPhotoJsonArray(){
		JSONArray ja = new JSONArray();
		UploadFileSubmitIntercepter intercepter = UploadFileSubmitIntercepter.register(mActivity);
		for(String path : mPhotoAdapter.getAllItem()){
			if(path.startsWith("http")){
				ja.put(path);
			}else{
				String url = intercepter.getUploadHelper().getUrl(path);
				ja.put(url == null ? path : url);
			}
		}
		return ja;
	}

	@Override
	public void onBuildFillHttpValue(String id, DataContext dc, Propertys values) {
		values.put(getHttpKey(), buildPhotoJsonArray().toString());
	}

	@Override
	public void onGridItemClicked(GridAdapterWrapper adapter, View view, int position) {
		if(mPhotoAdapter.isAddPosition(position)){
			File file = new File(FilePaths.getCameraTempFolderPath(), System.currentTimeMillis() + ".jpg");
			file.getParentFile().mkdirs();
			mCameraPath = file.getAbsolutePath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			mActivity.startActivityForResult(intent, RequestCode_Camera);
		}else{
			Intent intent = new Intent(mActivity, FillPhotoLookActivity.class);
			intent.putExtra("id", getId());
			intent.putExtra("pic", (String)mPhotoAdapter.getItem(position));
			intent.putExtra("pics", new ArrayList<String>(mPhotoAdapter.getAllItem()));
			mActivity.startActivityForResult(intent, RequestCode_Look);
		}
	}
	
	/**
	 * A picture was taken away (on the viewer, which hands back the field's id and the pictures deleted).
	 */
	public void onDelClickListener(Object o){
		if(o instanceof String){
			removePhoto((String)o);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_Camera && mCameraPath != null){
			List<String> paths = new ArrayList<String>();
			paths.add(mCameraPath);
			mCameraPath = null;
			if(resultCode == Activity.RESULT_OK){
				addChoosePics(paths);
			}
		}else if(requestCode == RequestCode_Look && resultCode == Activity.RESULT_OK && getId().equals(data.getStringExtra("id"))){
			for(String path : data.getStringArrayListExtra("delete")){
				onDelClickListener(path);
			}
		}
	}
}

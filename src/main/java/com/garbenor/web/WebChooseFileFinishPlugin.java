/*
 * Post-processes files picked in a web page's file chooser before they are handed back to the
 * activity. chooseFileFinish may first pause to request a location when the watermark needs one
 * and no location is known; onGetLocationFinished then replays the stored list. Next, on a
 * background thread, image files are copied into the camera temp folder, watermarked when a
 * WaterConfig is set and optionally compressed. On the UI thread the resulting paths become URIs
 * passed to callDataToChoiceFile or callDataToChoiceFile2, and a failure ends in chooseFileFail,
 * which reports a null result.
 */
package com.garbenor.web;

import android.net.Uri;
import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.FileLogger;
import com.garbenor.core.FilePaths;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.map.XLocation;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.FileUriPermissionCompat;
import com.garbenor.web.data.ParametersInfo;
import com.garbenor.web.data.WaterConfig;
import com.garbenor.web.utils.PicUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Attached to SuperWebViewActivity; it also receives location callbacks through GetLocationPlugin.
 */
public class WebChooseFileFinishPlugin extends ActivityPlugin<SuperWebViewActivity> implements SuperWebViewActivity.GetLocationPlugin{

	protected WaterConfig mWaterConfig;
	protected ParametersInfo mParametersInfo;
	//凡是往fileChooseCallback回调的文件都需要经过该类处理
	protected WaterMarkHandler mWaterMarkHandler;
	/**
	 * compressSize and filePaths hold a selection paused for a location request; filePaths is
	 * non-null only while one is pending.
	 */
	private int compressSize;
	private List<String> filePaths;
	/**
	 * Set just before the replay so that the replay skips the location check once; the replay
	 * clears it again.
	 */
	private boolean isGetLocation;

	public void setWaterConfig(WaterConfig waterConfig) {
		mWaterConfig = waterConfig;
	}

	public void setParametersInfo(ParametersInfo parametersInfo) {
		mParametersInfo = parametersInfo;
	}

	public void setWaterMarkHandler(WaterMarkHandler waterMarkHandler) {
		mWaterMarkHandler = waterMarkHandler;
	}

	/**
	 * Left empty; the location request is started from chooseFileFinish through
	 * mActivity.requestLocate.
	 */
	@Override
	public void onRequestLocate() {

	}

	/**
	 * Resumes a selection that was held back while waiting for a location. isGetLocation makes the
	 * retry skip another request. success is ignored, so the flow continues even without a
	 * location.
	 */
	@Override
	public void onGetLocationFinished(XLocation xLocation, boolean success) {
		if(filePaths != null){
			List<String> files = filePaths;
			// Cleared before replaying, so a repeated callback does not process the same selection
			// twice.
			filePaths = null;
			isGetLocation = true;
			chooseFileFinish(files,compressSize);
		}
	}

	/**
	 * Wraps a single path in a list; an empty or null path fails right away.
	 */
	public void chooseFileFinish(String filePath,int compressSize){
		if (TextUtils.isEmpty(filePath)) {
			chooseFileFail();
		}else {
			List<String> filePaths = new ArrayList<String>();
			filePaths.add(filePath);
			chooseFileFinish(filePaths,compressSize);
		}
	}

	public void chooseFileFinish(final List<String> filePaths,final int compressSize){
		FileLogger.getInstance("pic").log("chooseFileFinish:filePaths-%s,compressSize-%s",filePaths == null ? 0:filePaths.size(),compressSize);
		if(filePaths == null){
			chooseFileFail();
		}else{
			// Only a selection containing at least one image waits for a location; other
			// selections go straight through.
			if(needLocation() && hasPic(filePaths)){
				if(!isGetLocation){
					this.filePaths = filePaths;
					this.compressSize = compressSize;
					mActivity.requestLocate();
					return;
				}else{
					isGetLocation = false;
				}
			}
			// Creates the temp folder that generateFilePath points into before any copy runs.
			new File(FilePaths.getCameraTempFolderPath()).mkdirs();
			mActivity.showXProgressDialog(mActivity.getString(R.string.web_camera_photo_saving));
			XApplication.runOnBackground(new Runnable() {
				@Override
				public void run() {
					final List<String> result = new ArrayList<String>();
					final List<Runnable> runnables = new ArrayList<Runnable>();
					final AtomicInteger index = new AtomicInteger(1);
					if(isWater()){
						for (final String filePath : filePaths) {
							runnables.add(new Runnable() {
								@Override
								public void run() {
									String savePath = generateFilePath(index.getAndIncrement());
									if(FileHelper.isBitmapFile(filePath)){
										FileLogger.getInstance("pic").log("chooseFileFinish:savePath-%s,filePath-%s",savePath,filePath);
										// copyFile returns a non-empty string on error, and this
										// file is then left out of the result.
										String e = FileHelper.copyFile(savePath,filePath);
										if(!TextUtils.isEmpty(e)){
											FileLogger.getInstance("pic").log("chooseFileFinish:copyFile e:%s",e);
											return;
										}
										String waterFilePath = generateFilePath(index.getAndIncrement());
										FileLogger.getInstance("pic").log("chooseFileFinish:savePath-%s,filePath-%s",new File(savePath).length(),new File(filePath).length());
										// compressSize is in KB, so 200 becomes a 204800-byte
										// limit. Zero makes addWaterMark save at quality 100.
										if(addWaterMark(savePath,waterFilePath,compressSize * 1024)){
											result.add(waterFilePath);
										}else{
											// If watermarking fails, the plain copy is used
											// instead, compressed in place when a limit is set.
											if (compressSize > 0) {
												PicUtils.compressImage(savePath, compressSize * 1024);
											}
											result.add(savePath);
										}
									}else{
										// Non-image files are passed back under their original
										// path, uncopied.
										result.add(filePath);
									}
								}
							});
						}
					}else{
						for (final String filePath : filePaths) {
							runnables.add(new Runnable() {
								@Override
								public void run() {
									if(FileHelper.isBitmapFile(filePath)) {
										String savePath = generateFilePath(index.getAndIncrement());
										FileLogger.getInstance("pic").log("chooseFileFinish:savePath-%s,filePath-%s",savePath,filePath);
										// The copy result is not checked here; a missing or empty
										// copy is caught later by checkFileComplete on the UI
										// thread.
										FileHelper.copyFile(savePath,filePath);
										FileLogger.getInstance("pic").log("chooseFileFinish:savePath-%s,filePath-%s",new File(savePath).length(),new File(filePath).length());
										if (compressSize > 0) {
											PicUtils.compressImage(savePath, compressSize * 1024);
										}
										result.add(savePath);
									}else{
										result.add(filePath);
									}
								}
							});
						}
					}
					// The UI step below reads result after syncExecute returns.
					PicUtils.syncExecute(runnables);
					XApplication.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							mActivity.dismissXProgressDialog();
							// A single result goes through callDataToChoiceFile. Zero or several
							// results go through callDataToChoiceFile2, where incomplete files are
							// dropped with a toast; with none left, an empty array is passed.
							if(result.size() == 1){
								if(checkFileComplete(result.get(0))){
									mActivity.callDataToChoiceFile(uriFromFile(new File(result.get(0))));
								}else{
									chooseFileFail();
								}
							}else{
								List<Uri> fileUris = new ArrayList<>();
								for (int i = 0;i<result.size();i++){
									final String filePath = result.get(i);
									if(checkFileComplete(filePath)){
										fileUris.add(uriFromFile(new File(result.get(i))));
									}else{
										ToastManager.getInstance().show(R.string.file_exception);
										FileLogger.getInstance("info").log("file not find");
									}
								}
								mActivity.callDataToChoiceFile2(fileUris.toArray(new Uri[0]));
							}
						}
					});
				}
			});
		}
	}

	protected boolean needLocation(){
		// A location is needed only when a watermark config asks for one and the activity has none
		// yet.
		return mWaterConfig != null && mWaterConfig.isLocation() && TextUtils.isEmpty(mActivity.getLocation());
	}

	protected boolean isWater(){
		return mWaterConfig != null;
	}

	protected boolean hasPic(List<String> filePath){
		for(String path : filePath){
			if(FileHelper.isBitmapFile(path)){
				return true;
			}
		}
		return false;
	}

	private boolean checkFileComplete(String filePath){
		if(TextUtils.isEmpty(filePath)){
			return false;
		}
		File file = new File(filePath);
		// Missing files and zero-length files both count as incomplete.
		return file.exists() && file.length() > 0;
	}

	private void chooseFileFail(){
		ToastManager.getInstance().show(R.string.file_exception);
		FileLogger.getInstance("info").log("file not find");
		// Null tells the activity that the choice produced no file.
		mActivity.callDataToChoiceFile(null);
	}

	public Uri uriFromFile(File file) {
	    return FileUriPermissionCompat.adaptUri(mActivity, file);
	}

	public boolean addWaterMark(final String sourceFilePath,final String outputFilePath,int maxSize) {
		// Only creation is locked, so background tasks share one handler; the provider and config
		// are set outside the lock.
		synchronized (WaterMarkHandler.class){
			if(mWaterMarkHandler == null){
				mWaterMarkHandler = new WaterMarkHandler();
			}
		}
		if(mWaterMarkHandler.getWaterBmpProvider() == null){
			// The provider is created once and uses the activity as its location source.
			mWaterMarkHandler.setWaterBmpProvider(new SimpleWaterBmpProvider()
					.setWaterMarkLocationProvider(mActivity));
		}
		// The config is reapplied on each call, so the handler follows the current mWaterConfig.
		mWaterMarkHandler.setWaterConfig(mWaterConfig);
		return mWaterMarkHandler.addWaterMark(sourceFilePath,outputFilePath,maxSize);
	}

	public String generateFilePath(int index){
		// Each call returns a new random .jpg name in the camera temp folder.
		return FilePaths.getCameraTempFolderPath() + UUID.randomUUID().toString() + ".jpg";
	}
}

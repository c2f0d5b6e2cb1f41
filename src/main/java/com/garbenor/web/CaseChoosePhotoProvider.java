/*
 * Runs photo picking for the attached activity and reports the resulting files to a
 * CasePhotoChooseCallBack. choose() resets the shared path and fileInfoList, then onChoose either
 * shows a menu or goes straight to the camera or an album. The results come back through
 * onActivityResult and onChooseResult, keyed by request codes built in the constructor and partly
 * rewritten by choose(). Each picture is then copied, compressed or watermarked and may be saved
 * to the gallery before onPhotoChoose hands the list on. When the water config asks for a
 * location, capture first waits for a location reply, and setParameters and setWaterConfig must be
 * called before choose for those settings to take effect.
 */
package com.garbenor.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garbenor.common.choose.ChooseProvider;
import com.garbenor.common.menu.Menu;
import com.garbenor.common.menu.MenuFactory;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.FilePaths;
import com.garbenor.core.NameObject;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.file.FileInfo;
import com.garbenor.im.ui.simpleimpl.ChoosePictureActivity;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.choose.ChoosePhotoActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.FillWaterBmpInfoProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.Version2WaterBmpProvider;
import com.garbenor.web.camera.LaunchCameraActivityResultIntercepter;
import com.garbenor.web.camera.LaunchCameraIntercepter;
import com.garbenor.web.camera.LaunchWaterPhotoActivityResultIntercepter;
import com.garbenor.web.data.ParametersInfo;
import com.garbenor.web.data.WaterConfig;
import com.garbenor.web.utils.PicUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class CaseChoosePhotoProvider extends ChooseProvider<CasePhotoChooseCallBack> 
	implements BaseActivity.ChoosePictureEndPlugin,BaseActivity.OnActivityEventEndPlugin,
	XLocationProvider,XLocationManager.OnGetLocationListener,SuperWebViewActivity.GetLocationPlugin {
	


	/**
	 * Values for mChooseType as onChoose reads them: 0 offers capture and albums in a menu, 1 is
	 * capture only, 2 opens the picture picker directly.
	 */
	public final static int ChooseType_All = 0;
	public final static int ChooseType_Capture = 1;
	public final static int ChooseType_Albums = 2;
	
	
	/**
	 * Most decisions read this object and treat null as "feature off": no compression, no auto
	 * save, no serial shooting, no app camera or albums.
	 */
	public void setParameters(ParametersInfo mParametersInfo) {
		this.mParametersInfo = mParametersInfo;
	}

	/**
	 * Files gathered during one choose() call; serial capture keeps adding to it until a cancel or
	 * failure reports the whole list.
	 */
	protected List<FileInfo> fileInfoList;
	
	protected int mChooseType;
	protected XLocation mXLocation;
	protected Bundle bundle;
	/**
	 * Written out with its full package name because this package has its own WaterMarkHandler
	 * type, used by the mWaterMarkHandler field below.
	 */
	private com.garbenor.waiqing.ui.a.fieldsitem.photo.WaterMarkHandler mWaterMarkHandler2 = new com.garbenor.waiqing.ui.a.fieldsitem.photo.WaterMarkHandler();
	protected WaterPhotoChooseIntercepter waterPhotoChooseIntercepter;
	protected WaterMarkHandler mWaterMarkHandler;
	protected LaunchCameraIntercepter mLaunchCameraIntercepter;
	protected WaterConfig mWaterConfig;
	protected ParametersInfo mParametersInfo;
	/**
	 * Cached camera output path; generateCameraPath fills it only while it is empty, and choose()
	 * and serial capture reset it to "" so the next shot gets a fresh file.
	 */
	protected String path;
	protected LaunchWaterPhotoActivityResultIntercepter waterPhotoActivityResultIntercepter;
	protected LaunchCameraActivityResultIntercepter launchCameraActivityResultIntercepter;
	
	/**
	 * When set to 1, internalLaunchPhotoCapture uses the activity's own camera; any other value
	 * sends capture to mLaunchCameraIntercepter.
	 */
	protected int mChooseCaptureType;
	
	protected int mRequestCodeCamera;
	protected int mRequestCodeChoice;
	protected int		mRequestCodeChoiceWater;
	protected int		mRequestCodeCameraWater;
	
	/**
	 * Result code of the latest activity result, kept because handleCameraPhotoResult and serial
	 * capture check it after the Intent has been passed on.
	 */
	protected int curResultCode;
	
	protected BaseActivity activity;
	
	protected IJSChoiceMediaType mIJSChoiceMediaType;

	/**
	 * Derives the four request codes from one base, so acceptRequestCode can claim all of them.
	 * With 15001: camera 15002, choice 2*15002+1 = 30005, water choice 30006, water camera 30007.
	 */
	public CaseChoosePhotoProvider(int requestCode) {
		super(requestCode);
		mRequestCodeCamera = requestCode + 1;
		mRequestCodeChoice = 2 * mRequestCodeCamera + 1;
		this.mRequestCodeChoiceWater = 2 * mRequestCodeCamera + 2;
		this.mRequestCodeCameraWater = 2 * mRequestCodeCamera + 3;
	}
	

	
	/**
	 * The activity passed here is the one that generateFilePath uses for its storage check and
	 * that the two-argument onPictureChoosed uses; the other constructors leave it null.
	 */
	public CaseChoosePhotoProvider(IJSChoiceMediaType mIJSChoiceMediaType, BaseActivity activity) {
		this(15001);
		this.mIJSChoiceMediaType = mIJSChoiceMediaType;
		this.activity = activity;
	}

	public CaseChoosePhotoProvider() {
		this(15001);
	}
	
	/**
	 * Camera results skip the base class and go straight to onChooseResult; every other request
	 * code goes through the base class.
	 */
	@Override
	public void onActivityResult(final Activity activity,final int requestCode,final int resultCode, final Intent intent){
		curResultCode = resultCode;
		
        if (requestCode == mRequestCodeCamera) {
            onChooseResult(activity, requestCode, intent);
        } else {
            super.onActivityResult(activity, requestCode, resultCode, intent);
        }
	}

	
	/**
	 * These checks are not exclusive: a choice or camera result still falls through to the
	 * parameter map and the water request codes below.
	 */
	@Override
	protected void onChooseResult(final Activity activity, int requestCode, Intent intent){
		if(requestCode == mRequestCodeChoice){
	        try{
	            @SuppressWarnings("unchecked")
                final ArrayList<NameObject> nos = 
	            	(ArrayList<NameObject>)intent.getSerializableExtra("pics");
	            // An empty selection reports nothing to the callback. A missing extra throws here
	            // and ends up in the catch block, which only prints the trace.
	            if(nos.size() > 0){
	            	mActivity.showXProgressDialog(
	            			activity.getString(R.string.web_camera_photo_saving));
	            	// Copying and compressing run off the UI thread behind a progress dialog; the
	            	// dialog is dismissed and the list reported back on the UI thread.
	            	XApplication.runOnBackground(new Runnable() {
						
						@Override
						public void run() {
							final List<FileInfo> pics = new ArrayList<FileInfo>();
			            	List<Runnable> list = new ArrayList<Runnable>();
			            	// Starts at 1 so the selected pictures get order numbers 1, 2, 3 in
			            	// generateFilePath; getAndIncrement keeps the numbers distinct even if
			            	// the tasks run on several threads.
			            	final AtomicInteger index = new AtomicInteger(1);
			            	for(final NameObject no : nos){
			            		list.add(new Runnable() {
			            			
			            			@Override
			            			public void run() {
			            				final String id = no.getId();
					            		final String s = generateFilePath(index.getAndIncrement());
					            		// With a water config each picture is watermarked into the
					            		// new path; without one it is copied, then compressed if a
					            		// size is set.
					            		if(isWater()){
					            			addWaterMark(id, s);
					            			pics.add(new FileInfo(s,
					            					"photo"));
					            		}else{
					            			FileHelper.copyFile(s, id);
					            			int compressSize = 0;
					            			if(mParametersInfo != null){
					            				// The configured size is multiplied by 1024 before
					            				// being passed to compressImage, so a setting of 200
					            				// becomes 204800; zero or no parameters skips
					            				// compression.
					            				compressSize = mParametersInfo.getCompressSize() * 1024;
					            			}
					            			if(compressSize > 0){
					            				PicUtils.compressImage(s, compressSize);
					            			}
					            			pics.add(new FileInfo(s,
					            					"photo"));
					            		}
			            			}
			            		});
			            	}
			            	// Waits for all copy tasks to finish so that pics is complete before
			            	// it is reported.
			            	PicUtils.syncExecute(list);
			            	XApplication.runOnUIThread(new Runnable() {
								
								@Override
								public void run() {
									mActivity.dismissXProgressDialog();
					            	onPhotoChoose(pics);
								}
							});
						}
					});
	            }
	        
	        }catch(Exception e){
	            e.printStackTrace();
	        } 
		}
		if(requestCode == mRequestCodeCamera){
			handleCameraPhotoResult(intent);
		}
		
		// Both interceptors get the current water config and parameters through this map under
		// these two keys, either value possibly null.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("WaterConfig",mWaterConfig);
		params.put("ParametersInfo", mParametersInfo);
		
		if (requestCode == this.mRequestCodeChoiceWater) {
			// A true return means the interceptor handled the water album result and nothing else
			// runs.
			if ((this.waterPhotoActivityResultIntercepter != null)&& (this.waterPhotoActivityResultIntercepter
							.handleWaterPhotoResult(this, this.mActivity,intent, params))) {
				return;
			}

		} else if ((requestCode == this.mRequestCodeCameraWater)&& (this.launchCameraActivityResultIntercepter != null)) {
			this.launchCameraActivityResultIntercepter.handleCameraPhotoResult(this, this.mActivity, intent, params);
		}
	}

	/**
	 * The setters return this so configuration can be chained before choose().
	 */
	public CaseChoosePhotoProvider setLaunchCameraIntercepter(
			LaunchCameraIntercepter launchCameraIntercepter) {
		mLaunchCameraIntercepter = launchCameraIntercepter;
		return this;
	}

	public CaseChoosePhotoProvider setLaunchCameraActivityResultIntercepter(
			LaunchCameraActivityResultIntercepter launchCameraActivityResultIntercepter) {
		this.launchCameraActivityResultIntercepter = launchCameraActivityResultIntercepter;
		return this;
	}

	public CaseChoosePhotoProvider setWaterPhotoChooseIntercepter(
			WaterPhotoChooseIntercepter waterPhotoChooseIntercepter) {
		this.waterPhotoChooseIntercepter = waterPhotoChooseIntercepter;
		return this;
	}

	public CaseChoosePhotoProvider setWaterPhotoActivityResultIntercepter(
			LaunchWaterPhotoActivityResultIntercepter launchWaterPhotoActivityResultIntercepter) {
		this.waterPhotoActivityResultIntercepter = launchWaterPhotoActivityResultIntercepter;
		return this;
	}

	public CaseChoosePhotoProvider setWaterConfig(WaterConfig waterConfig) {
		this.mWaterConfig = waterConfig;
		return this;
	}

	public CaseChoosePhotoProvider setChooseType(int type) {
		this.mChooseType = type;
		return this;
	}

	public int getCurResultCode() {
		return curResultCode;
	}

	/**
	 * Returns true in every case, whether or not anything was launched.
	 */
	@Override
	protected boolean onChoose(Activity activity, Bundle bundle){
        boolean b = true;
		if(bundle == null){
			bundle = new Bundle();
		}
        // Defaults the selection limit to one picture; the picker receives this bundle and
        // getChooseCount reads it back.
        if (!bundle.containsKey("maxchoosecount")) {
            bundle.putInt("maxchoosecount", 1);
        }
        this.bundle = bundle;
        // Mixed mode: entry 0 is always "photograph", and the album entries that follow depend on
        // the parameters and on the global album switch.
        if (this.mChooseType == 0) {
            Context context = this.mActivity.getDialogContext();
            List<Menu> menuList = new ArrayList<>();
            // Each camera setting adds the same "photograph" entry; the flags change only the
            // label chosen, not which capture path runs.
            boolean useAllCamera = isUseAllCamera();
            boolean useAppCamera = isUseAppCamera();
            int indexChooseItem_Albums_App = -1;
            int indexChooseItem_Albums_All = -1;
            if (useAllCamera) {
            	menuList.add(new Menu(1, R.string.photograph));
            } else if (useAppCamera) {
            	menuList.add(new Menu(1, R.string.photograph));
            } else {
                menuList.add(new Menu(1, R.string.photograph));
            }
            boolean useAppAblum = isUseAllAlbum();
            boolean useWaterAblum = isUseAppAlbum();
            // Menu positions decide which album opens. All albums gives [photo, system, water], so
            // system is 1 and water is 2. App album only gives [photo, water], so water is 1 and
            // system stays -1. Otherwise [photo, albums] gives system 1, water -1.
            if (useAppAblum) {
            	menuList.add(new Menu(2, R.string.choose_from_system_albums));
                indexChooseItem_Albums_All = menuList.size() - 1;
                indexChooseItem_Albums_App = menuList.size();
                menuList.add(new Menu(3, R.string.choose_from_water_albums));
            }else if(useWaterAblum){
            	menuList.add(new Menu(2, R.string.choose_from_water_albums));
            	indexChooseItem_Albums_App = menuList.size() - 1;
            }else {
                indexChooseItem_Albums_All = menuList.size();
                menuList.add(new Menu(2, R.string.choose_from_albums));
            }
            if (this.mIJSChoiceMediaType != null) {
            	// -1 tells the page no choice has been made yet; the click handler replaces it
            	// with the tapped position.
            	this.mIJSChoiceMediaType.setChoiceType(-1);
            }
            // With a single entry there is nothing to ask, so capture starts at once.
            if (menuList.size() == 1) {
                if (this.mIJSChoiceMediaType != null) {
                	this.mIJSChoiceMediaType.setChoiceType(0);
                }
                setChooseType(1);
                mChooseCaptureType = 1;
                launchPhotoCapture(this.mActivity);
            } else {
            	// Holds a one-element array because the anonymous listeners cannot assign a
            	// captured local. It separates a dismissal after a tap from a plain cancel of the
            	// dialog.
            	final boolean choosed[] = {false};
                final int finalChooseFromSystemAlbums = indexChooseItem_Albums_All;
                final int finalChooseFromWaterAlbums = indexChooseItem_Albums_App;
                final Bundle finalBundle = bundle;
                Dialog dialog = MenuFactory.getInstance()
                        .createMenuDialog(context, menuList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CaseChoosePhotoProvider.this.mIJSChoiceMediaType != null) {
                                	CaseChoosePhotoProvider.this.mIJSChoiceMediaType.setChoiceType(which);
                                }
                                // `which` is compared with the positions worked out above; a
                                // position of -1 never matches, so an album that was not offered
                                // cannot be opened.
                                if (which == 0) {
                                    setChooseType(1);
                                    mChooseCaptureType = 1;
                                    launchPhotoCapture(mActivity);
                                } else if (which == finalChooseFromSystemAlbums) {
                                    setChooseType(2);
                                    SystemUtils.launchActivityForResult(mActivity
                                            , ChoosePhotoActivity.class,
                                    		finalBundle, mRequestCodeChoice);
                                } else if (which == finalChooseFromWaterAlbums) {
                                    setChooseType(2);
                                    internalLaunchWaterPhoto(mActivity);
                                }
                                choosed[0] = true;
                            }
                        });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Only a dismissal without any tap is reported as a cancel, so a tap that
						// starts the camera or an album is not reported as dismissed.
						if(mCallBack != null && !choosed[0]){
							mCallBack.onDialogDismiss();
						}
					}
				});
                dialog.show();
            }
        } else if (mChooseType == 1) {
            Context context = this.mActivity.getDialogContext();
            List<Menu> menuList = new ArrayList<Menu>();
            boolean useAllCamera = isUseAllCamera();
            boolean useAppCamera = isUseAppCamera();
            if (useAllCamera) {
            	menuList.add(new Menu(1, R.string.photograph));
            } else if (useAppCamera) {
            	menuList.add(new Menu(1, R.string.photograph));
            } else {
                menuList.add(new Menu(1, R.string.photograph));
            }
            if (menuList.size() == 1) {
                if (this.mIJSChoiceMediaType != null) {
                	this.mIJSChoiceMediaType.setChoiceType(0);
                }
                mChooseCaptureType = 1;
                launchPhotoCapture(this.mActivity);
            } else {
            	final boolean choosed[] = {false};
                Dialog dialog = MenuFactory.getInstance().createMenuDialog(context, menuList
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (CaseChoosePhotoProvider.this.mIJSChoiceMediaType != null) {
                        	CaseChoosePhotoProvider.this.mIJSChoiceMediaType.setChoiceType(which);
                        }
                        if (which == 0) {
                            mChooseCaptureType = 1;
                            launchPhotoCapture(mActivity);
                        }
                        choosed[0] = true;
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(mCallBack != null && !choosed[0]){
							mCallBack.onDialogDismiss();
						}
					}
				});
                dialog.show();
            }
        } else if(mChooseType == 2) {
        	SystemUtils.launchActivityForResult(mActivity,
        			ChoosePictureActivity.class, bundle, mRequestCodeChoice);
        }
		return b;
	}
	
	/**
	 * Claims the base code plus all four derived codes, so results from camera, album and both
	 * water paths all reach this provider.
	 */
	@Override
	public boolean acceptRequestCode(int requestCode) {
		return super.acceptRequestCode(requestCode) 
				|| mRequestCodeCamera == requestCode
				|| mRequestCodeChoice == requestCode
				||mRequestCodeCameraWater == requestCode
				|| mRequestCodeChoiceWater == requestCode;
	}
	
	@Override
	public void choose(Activity activity,
			CasePhotoChooseCallBack callBack, Bundle bundle,int returnRequestCode) {
		// Rewrites the camera and album codes from the caller's code, so 100 gives 200 and 300;
		// the two water codes keep their constructor values.
		mRequestCodeCamera = returnRequestCode * 2;
		mRequestCodeChoice = returnRequestCode * 3;
		// Clears the cached camera path and starts an empty list, so one choose() session never
		// reports files from an earlier one.
		path = "";
		fileInfoList = new ArrayList<FileInfo>();
		super.choose(activity, callBack, bundle,returnRequestCode);
	}
	
	public boolean isWaterLocation(){
		if(mWaterConfig != null){
			return mWaterConfig.isLocation();
		}
		return false;
	}
	
	/**
	 * Clears isLaunchLocation before asking, so when this early location reply arrives it is only
	 * stored and does not open the camera.
	 */
	public void checkRequestLocation(){
		if(isWaterLocation()){
			isLaunchLocation = false;
			requestLocate();
		}
	}
	/**
	 * A SuperWebViewActivity makes the location request itself; otherwise XLocationManager is
	 * asked and replies through onGetLocationFinished.
	 */
	protected void requestLocate() {
		if(mActivity instanceof SuperWebViewActivity){
			((SuperWebViewActivity)mActivity).requestLocate();
		}else{
			XLocationManager.requestGetLocation(this,true,"h5调用原生");
		}
	}
	
	/**
	 * True only when the watermark wants a location and no source in getLocation has an address
	 * yet.
	 */
	public boolean needLocation(){
		if(isWaterLocation()){
			String s = getLocation();
			return TextUtils.isEmpty(s);
		}
		return false;
	}

	/**
	 * Reads the bundle stored by onChoose, so it relies on onChoose having run first.
	 */
	public int getChooseCount() {
		return bundle.getInt("maxchoosecount", 1);
	}

	protected boolean isLaunchLocation;
	/**
	 * When a location is still needed, capture is put off: the flag is set, a progress dialog
	 * shows, and the no-argument launchPhotoCapture continues once the location reply arrives.
	 */
	public void launchPhotoCapture(BaseActivity activity){
		if(needLocation()){
			isLaunchLocation = true;
			activity.showXProgressDialog(activity.getString(R.string.locating));
			requestLocate();
		}else{
			internalPermissLaunchPhotoCapture(activity);
		}
	}
    /**
     * checkCamera returning true means the permission is already held and capture starts now;
     * otherwise the listener starts it on grant, or on refusal reports the files collected so far,
     * possibly none.
     */
    private void internalPermissLaunchPhotoCapture(BaseActivity activity) {
    	if(PermissionManager.getInstance()
                .checkCamera(activity, new PermissionManager.SimpleRequestPermissionsListener() {
                    @Override
                    protected void onRequestPermissionsResultOk(BaseActivity activity, String permission) {
                        super.onRequestPermissionsResultOk(activity, permission);
                        internalLaunchPhotoCapture(activity);
                    }

                    @Override
                    protected void onRequestPermissionsResultNo(BaseActivity activity, String permission) {
                        super.onRequestPermissionsResultNo(activity, permission);
                        onPhotoChoose(fileInfoList);
                    }
                })) {
            internalLaunchPhotoCapture(activity);
        }
	}
    
    
    
    /**
     * Auto save without watermark writes directly to the picture path; watermarked or unsaved
     * shots go to the camera path first. The directory is created so the camera can write the
     * file.
     */
    public String generateCameraPath() {
        if (TextUtils.isEmpty(path)) {
            if (isAutoSavePhoto() && !isWater()) {
                path = CameraFile.generatePictureFilePath();
            } else {
                path = CameraFile.generateCameraFilePath();
            }
            FileHelper.checkOrCreateDirectory(path);
        }
        return path;
    }
	public String generateFilePath() {
		return generateFilePath(0);
	}
	/**
	 * With auto save the file goes to the picture folder under the given order number, after a
	 * storage permission check. Otherwise it gets a random name in the camera temp folder, which
	 * onDestroy deletes.
	 */
	public String generateFilePath(int order) {
		String s;
        if (isAutoSavePhoto()) {
            s = CameraFile.generatePictureFilePath(order);

            //检查文件权限，没有权限无法生成文件，避免无法拍摄图片的问题出现
            if (activity != null && !PermissionManager.getInstance().checkStorage(activity)) {
            	XApplication.getMainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						ToastManager.getInstance(activity).show(R.string.file_create_fail_check);
					}
				});
                // Thrown on the calling thread after posting the toast to the main thread;
                // onPictureChoosed catches it, while the album copy tasks do not.
                throw new RuntimeException(activity.getString(R.string.file_create_fail_check));
            }
            FileHelper.checkOrCreateDirectory(s);
        } else {
            s = FilePaths.getCameraTempFolderPath() +
                    UUID.randomUUID().toString() + ".jpg";
        }
        return s;
	}

	protected void internalLaunchLocalPhotoCapture(Activity activity){
		if (this.mLaunchCameraIntercepter != null) {
			// Hands the camera launch to the interceptor with the cached path and the water camera
			// code, so its result is routed to launchCameraActivityResultIntercepter; with no
			// interceptor nothing happens.
			this.mLaunchCameraIntercepter.interceptLaunchCamera(this, activity, generateCameraPath(),this.mRequestCodeCameraWater);
		}
	}
	protected void internalLaunchPhotoCapture(Activity activity){
		if(mChooseCaptureType == 1){
            this.mActivity.launchCameraPhoto(false);
		}else{
			internalLaunchLocalPhotoCapture(activity);
		}
	}

	/**
	 * When no interceptor is set, or it declines by returning false, the callback is told the
	 * dialog was dismissed and a toast is shown.
	 */
	protected void internalLaunchWaterPhoto(Activity activity) {
		if (this.waterPhotoChooseIntercepter == null
				|| (!(this.waterPhotoChooseIntercepter
						.internalLaunchWaterPhoto(this, activity,
								this.mRequestCodeChoiceWater)))) {
			this.mCallBack.onDialogDismiss();
			ToastManager.getInstance().show("当前应用暂不支持");
		}
	}

	@Override
	public void onPictureChoosed(String path,String  root) {
        String filePath = activity.getCameraSaveFilePath();
        addWaterMark(activity,path, filePath, 40);
        onPhotoChoose(Collections.singletonList(new FileInfo(filePath, "photo")));
	}
	
	/**
	 * With a water config the handler draws the mark and is told whether to keep a saved copy.
	 * Without one the source is only copied to the destination, plus a gallery copy named IMG_
	 * with the current date and time when auto save is on.
	 */
	public void addWaterMark(Activity activity,String srcPath,String destPath,int waterSize) {
		boolean waterConfig = mWaterConfig != null;
		boolean saveWaterPhoto = mParametersInfo != null && mParametersInfo.isAutoSavePhoto();
		if (waterConfig) {
			// The bitmap provider is created once on first use and reused by both addWaterMark
			// overloads.
			if (mWaterMarkHandler2.getWaterBmpProvider() == null) {
				mWaterMarkHandler2.setWaterBmpProvider(new Version2WaterBmpProvider(createFillWaterBmpInfoProvider()));
			}
			mWaterMarkHandler2.setSaveWaterPhoto(mParametersInfo != null && mParametersInfo.isAutoSavePhoto());
			mWaterMarkHandler2.addWaterMark(activity, srcPath, destPath, waterSize);
		} else {
			FileHelper.copyFile(destPath, srcPath);
			if (saveWaterPhoto) {
				Date date = new Date();
				String filename = String.format("IMG_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(date));
				SystemUtils.saveImageToGallery(activity, destPath, filename);
			}
		}

	}

	/**
	 * The module name comes from the water config, or is empty when there is none; the location
	 * comes from the base provider.
	 */
	protected FillWaterBmpInfoProvider createFillWaterBmpInfoProvider() {
		return new FillWaterBmpInfoProvider(mActivity) {
            @Override
            public String getModuleName() {
                return CaseChoosePhotoProvider.this.mWaterConfig != null
                        ? CaseChoosePhotoProvider.this.mWaterConfig.moduleName : "";
            }

            @Override
            public String getLocation() {
                return super.getLocation();
            }
        };
	}

	/**
	 * The output path is generated even when it ends up unused, so a missing storage permission
	 * fails here too and is caught below with a toast and a log line. Without a watermark the
	 * source file is compressed in place, bounded by 1024 by 1024.
	 */
	public void onPictureChoosed(String srcPath ,String destPath, boolean needAddWater){
        FileInfo destFileInfo = null;
        try{
        	String fileSavePath = generateFilePath();
        	if(needAddWater && isWater()){
        		addWaterMark(srcPath, fileSavePath);
        		destFileInfo = new FileInfo(fileSavePath,"photo");
        	}else{
        		SystemUtils.compressBitmapFile(srcPath, srcPath, 1024, 1024);
        		destFileInfo = new FileInfo(srcPath,"photo");
        	}
            fileInfoList.add(destFileInfo);
        }catch (Exception e){
            e.printStackTrace();
            ToastManager.getInstance().show(R.string.toast_camera_photo_error);
            FileLogger.getInstance("error").log("camera_photo_error:" + srcPath);
        }
        // In serial capture mode each successful shot relaunches the camera on a fresh path. The
        // collected list is reported later, when a shot is cancelled or fails.
        if (isAutoSerialShooting() && (mChooseType == 1) && destFileInfo != null) {
            // A failed or cancelled result in serial mode does nothing here; the list is reported
            // later by handleCameraPhotoResult on cancel.
            if (curResultCode==Activity.RESULT_OK) {
                path = "";
                launchPhotoCapture(mActivity);
            }
        } else {
            onPhotoChoose(fileInfoList);
        }
        // Gets the one new path, or nothing after a failure, so the album step below only sees
        // files that were actually produced.
        List<String> list = new ArrayList<String>();
        if (destFileInfo != null) {
            list.add(destFileInfo.getPath());
        }
        onPictureChoosedAfter(list);
	}

    /**
     * Adds every given path to the session list and reports the whole list, including earlier
     * entries.
     */
    public void addPictureChoosed(List<String> list, String destPath) {
        for (String picPath : list) {
            FileInfo fileInfo = new FileInfo(picPath, "photo");
            fileInfoList.add(fileInfo);
        }
        onPhotoChoose(fileInfoList);
        onPictureChoosedAfter(list);
    }

	/**
	 * Only capture-only sessions with auto save insert into the gallery, once for each path.
	 */
	protected void onPictureChoosedAfter(List<String> list){
		if(mChooseType == 1){
            if(isAutoSavePhoto()){
            	for(final String s :list){
            		insertImage2Album(s);
            	}
            	
            }
		}
	}
	@Override
	protected void onAttachActivity(BaseActivity activity){
		super.onAttachActivity(activity);
	}
	@Override
	public void onActivityEventEnd(Event event) {
	}
	

	/**
	 * Deleting the temp folder removes every non-saved file from generateFilePath, so the callback
	 * must be done with those paths before the provider is destroyed. Failures are only printed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				try{
					FileHelper.deleteFolder(FilePaths.getCameraTempFolderPath());
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * With no callback the result is dropped.
	 */
	protected void onPhotoChoose(List<FileInfo> list){
		if(mCallBack != null){
			mCallBack.onPhotoChoosed(mActivity, list);
		}
	}

	//camera
	public void handleCameraPhotoResult(Intent data) {
		// Uses the cached path the camera wrote to; after choose() reset it, this call would
		// create a fresh path instead.
		final String path = generateCameraPath();

        // Cancel ends a session: it reports what serial capture has collected so far, possibly an
        // empty list.
        if (curResultCode == Activity.RESULT_CANCELED) {
			onPhotoChoose(fileInfoList);
        } else if ((FileHelper.isBitmapFile(path))) {
        	// Corrects orientation and scales to the screen size before processing. This branch
        	// reads mParametersInfo without a null check, so parameters must be set for camera
        	// results.
        	SystemUtils.handlePictureExif(path, path, XApplication.getScreenWidth(), XApplication.getScreenHeight());
            onPictureChoosed(path, null,mParametersInfo.useWater(ParametersInfo.ImageSource.CAMERA_SYSTEM));
        } else {
            ToastManager.getInstance().show(R.string.toast_camera_photo_error);
            FileLogger.getInstance("error").log("camera_photo_error:" + path);
		}
	}

	public boolean isWater() {
		return mWaterConfig != null;
	}
	
	public boolean isAutoSavePhoto(){
		if(mParametersInfo != null){
			return mParametersInfo.isAutoSavePhoto();
		}
		return false;
	}

    public boolean isAutoSerialShooting() {
        if (mParametersInfo != null) {
            return mParametersInfo.isAutoSerialShooting();
        }
        return false;
    }
    
    /**
     * The global WebManager switch is checked first, so when it is off the parameters are ignored;
     * the album checks below follow the same order.
     */
    public boolean isUseAllCamera(){
    	if(!WebManager.getInstance().useLocalCamera){
    		return false;
    	}
    	if(mParametersInfo != null){
    		return mParametersInfo.isUseAllCamera();
    	}
    	return false;
    }
    public boolean isUseAppCamera(){
    	if(!WebManager.getInstance().useLocalCamera){
    		return false;
    	}
    	if(mParametersInfo != null){
    		return mParametersInfo.isUseAppCamera();
    	}
    	return false;
    }
    
    public boolean isUseAllAlbum(){
    	if(!WebManager.getInstance().useLocalAlbum){
    		return false;
    	}
    	if(mParametersInfo != null){
    		return mParametersInfo.isUseAllAlbum();
    	}
    	return false;
    }
    public boolean isUseAppAlbum(){
    	if(!WebManager.getInstance().useLocalAlbum){
    		return false;
    	}
    	if(mParametersInfo != null){
    		return mParametersInfo.isUseAppAlbum();
    	}
    	return false;
    }
	
	public void addWaterMark(String srcPath,String destPath) {
		if (this.mWaterMarkHandler2.getWaterBmpProvider() == null) {
			this.mWaterMarkHandler2.setWaterBmpProvider(new Version2WaterBmpProvider(createFillWaterBmpInfoProvider()));
		}
		this.mWaterMarkHandler2.setSaveWaterPhoto((mParametersInfo != null) && (this.mParametersInfo.isAutoSavePhoto()));
		this.mWaterMarkHandler2.addWaterMark(this.mActivity, srcPath, destPath, 40);
	}

    /**
     * Adds a MediaStore row pointing at the file's absolute path as a JPEG, then sends a scanner
     * broadcast for the same path, and shows a confirmation toast.
     */
    public  void insertImage2Album(String path) {
    	File file = new File(path.trim());
    	ContentValues values = new ContentValues();   
    	values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());  
    	values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");   
        mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" +  path)));
        ToastManager.getInstance().show(R.string.web_camera_save_photo_album);
    }

	@Override
	public void onRequestLocate() {
		
	}

	/**
	 * Tries the activity's own provider first, then the last location received here, then the last
	 * known system location, and returns null when none has an address.
	 */
	@Override
	public String getLocation() {
		String s = null;
		if(mActivity instanceof XLocationProvider){
			s = ((XLocationProvider)mActivity).getLocation();
			if(!TextUtils.isEmpty(s)){
				return s;
			}
		}
		if(TextUtils.isEmpty(s)){
			if(mXLocation != null){
				return mXLocation.getAddress();
			}
		}
		XLocation xl = XLocationManager.getLastKnownLocation();
		if(xl != null){
			return xl.getAddress();
		}
		return null;
	}

	@Override
	public void onGetLocationFinished(XLocation xl, boolean finished) {
		// Only a finished, non-null location is stored; otherwise the previous value stays.
		if(finished){
			if(xl != null){
				mXLocation = xl;
			}
		}
		// Called on every reply; the flag check in launchPhotoCapture makes sure the camera opens
		// only if capture was actually waiting for this location.
		launchPhotoCapture();
	}

	/**
	 * Clearing the flag first means a second location reply cannot open the camera twice.
	 */
	public void launchPhotoCapture(){
		if(isLaunchLocation){
			isLaunchLocation = false;
			this.mActivity.dismissXProgressDialog();
			internalPermissLaunchPhotoCapture(mActivity);
		}
	}
}

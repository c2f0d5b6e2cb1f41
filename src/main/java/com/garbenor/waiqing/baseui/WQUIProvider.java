/*
 * Acts as a single shared provider of app-specific UI pieces for the core framework. It holds
 * plugin creators keyed by class, a find-style creator, a fill-activity style class, and a
 * tab-button adapter creator, and it caches wrapped Resources. It also launches the camera and
 * post-processes the captured photo. launchCameraPhoto attaches LaunchCameraPreviewActivityPlugin
 * to a BaseActivity, empties the target file, and starts one of three capture paths. When the
 * result returns, the plugin rotates the image by its EXIF angle and then either opens
 * ChoosePhotoCameraActivity as a preview or shrinks the file in place. The preview's result then
 * leads to a retry, to compression, or to handleCameraPhotoResult.
 */
package com.garbenor.waiqing.baseui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Creator;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.XUIProvider;
import com.garbenor.im.IMConfigManager;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.FileUriPermissionCompat;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.CameraActivity;
import com.garbenor.waiqing.activity.CameraFotoapparatPlugin;
import com.garbenor.waiqing.activity.choose.ChoosePhotoCameraActivity;
import com.garbenor.waiqing.activity.fun.FillActivityStyle;
import com.garbenor.waiqing.ui.a.customfields.LayoutInflateCustomTextFactory;
import com.garbenor.waiqing.ui.a.customfields.ResourcesWrapper;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapterImpl;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapterImplCreator;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapterImplVersion2;
import com.garbenor.waiqing.utils.WUtils;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class WQUIProvider extends XUIProvider{
	
	/**
	 * An activity can implement this to change the camera flow. If userPreview returns false, the
	 * interceptor leaves the photo untouched. If onHandleCompress returns true, the activity has
	 * handled the file itself and the plugin skips its own compression.
	 */
	public static interface LaunchCameraPreviewInterface{
		public boolean onHandleCompress(String path,boolean original);
		public boolean userPreview();
	}
	
	/**
	 * Created eagerly, and the constructor is private, so every caller shares the same maps and
	 * creators.
	 */
	private static WQUIProvider instance = new WQUIProvider();
	
	public static WQUIProvider getInstance(){
		return instance;
	}
	
	/**
	 * Wrappers are keyed by Resources.hashCode(). Soft references let the garbage collector
	 * reclaim a wrapper, after which createResources builds a new one for that key.
	 */
	private SparseArray<SoftReference<ResourcesWrapper>> mMapIdToResource = new SparseArray<SoftReference<ResourcesWrapper>>();
	/**
	 * Filled by registerInterfaceCreator and read at lookup time by the creator that
	 * getActivityInterfaceCreator returns.
	 */
	private HashMap<Class<?>, Creator<ActivityBasePlugin,Class<?>>> mMapClsToInterfaceCreator = new HashMap<Class<?>, Creator<ActivityBasePlugin,Class<?>>>();
	private Creator<FindStyle, Void> mFindStyleCreator;
	private Class<? extends FillActivityStyle> mFillActivityStyleClass;
	private TabButtonAdapterImplCreator mTabButtonAdapterImplCreator;
	
	private WQUIProvider(){}
	
	/**
	 * HashMap.put replaces any creator already registered for the same class.
	 */
	public void registerInterfaceCreator(Class<?> cls,Creator<ActivityBasePlugin,Class<?>> creator){
		// cls for id,creator for plugin
		mMapClsToInterfaceCreator.put(cls, creator);
	}
	
	public void setFindStyleCreator(Creator<FindStyle, Void> creator){
		mFindStyleCreator = creator;
	}
	
	/**
	 * Returns null until setFindStyleCreator has been called.
	 */
	public Creator<FindStyle, Void> getFindStyleCreator(){
		return mFindStyleCreator;
	}
	
	public void setFillActivityStyleClass(Class<? extends FillActivityStyle> cls){
		mFillActivityStyleClass = cls;
	}
	
	/**
	 * Returns null until setFillActivityStyleClass has been called. The return type is widened to
	 * Class<?>.
	 */
	public Class<?> getFillActivityStyleClass(){
		return mFillActivityStyleClass;
	}
	
	@Override
	public Creator<ActivityBasePlugin, Class<?>> getActivityInterfaceCreator() {
		return new Creator<ActivityBasePlugin, Class<?>>() {
			
			@Override
			public ActivityBasePlugin createObject(Class<?> data) {
				Creator<ActivityBasePlugin, Class<?>> creator = mMapClsToInterfaceCreator.get(data);
				return creator != null ? creator.createObject(data) : null;
			}
		};
	}
	
	public void setTabButtonAdapterImplCreator(TabButtonAdapterImplCreator creator){
		mTabButtonAdapterImplCreator = creator;
	}
	
	/**
	 * When nothing has been set, a default creator is built once and stored. It uses a 3 dip
	 * shadow height and TabButtonAdapterImplVersion2. A later setTabButtonAdapterImplCreator call
	 * replaces it.
	 */
	public TabButtonAdapterImplCreator getTabButtonAdapterImplCreator(){
		if(mTabButtonAdapterImplCreator == null){
			mTabButtonAdapterImplCreator = new TabButtonAdapterImplCreator() {
				
				@Override
				public int getTabButtonBgShadowHeight() {
					return WUtils.dipToPixel(3);
				}
				
				@Override
				public TabButtonAdapterImpl onCreateTabButtonAdapter(Activity activity,
						HListView tabHListView) {
					return new TabButtonAdapterImplVersion2(activity, tabHListView);
				}
			};
		}
		return mTabButtonAdapterImplCreator;
	}

	@Override
	public Resources createResources(Resources res) {
		int id = res.hashCode();
		SoftReference<ResourcesWrapper> rw = mMapIdToResource.get(id);
		ResourcesWrapper wrapper = rw == null ? null : rw.get();
		if(wrapper == null){
			wrapper = new ResourcesWrapper(res);
			mMapIdToResource.put(id,new SoftReference<ResourcesWrapper>(wrapper));
		}
		return wrapper;
	}
	
	@Override
	public LayoutInflater.Factory createLayoutInflateFactory(Activity activity) {
		// Each call returns a fresh LayoutInflateCustomTextFactory.
		return new LayoutInflateCustomTextFactory();
	}
	
	@Override
	public void launchCameraPhoto(Activity activity, String filePath,
			int requestCode) {
		// Only a BaseActivity gets the result interceptor. The single-plugin check keeps repeated
		// launches from registering a second one.
		if(activity instanceof BaseActivity){
			BaseActivity ba = (BaseActivity) activity;
			if(WUtils.getSinglePlugin(ba, LaunchCameraPreviewActivityPlugin.class) == null){
				ba.registerPlugin(new LaunchCameraPreviewActivityPlugin());
			}
		}
		// Any old file is deleted and an empty one created, so the capture always writes into a
		// fresh file. Failures are only logged, and the launch continues.
		File f = new File(filePath);
		if(f.exists()){
			if(!f.delete()){
				FileLogger.getInstance("error").log("delete temp camera file fail");
			}
		}
		if(!f.exists()){
			try {
				if(!f.createNewFile()){
					FileLogger.getInstance("error").log("create temp camera file fail");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Precedence: the in-activity plugin when enabled and the activity is a BaseActivity, then
		// the app's own CameraActivity, then a system capture intent.
		if(WQApplication.isUseCurActivityCamera()&&activity instanceof BaseActivity){
			BaseActivity ba = (BaseActivity) activity;
			ba.registerPlugin(new CameraFotoapparatPlugin(filePath, requestCode));
		}else if(WQApplication.isUseCamera()){
			Intent intent = new Intent(activity, CameraActivity.class);
			// CameraActivity receives the save path under this extra key.
			intent.putExtra("CameraActivity_SAVE_PATH", filePath);
			activity.startActivityForResult(intent, requestCode);
		}else{
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");  
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The output Uri for the file comes from FileUriPermissionCompat. The write-permission
			// flag below lets the capture app write to it.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriPermissionCompat.adaptUriAndGrantPermission(activity,intent,new File(filePath)));
	        
	        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	        // The capture app is picked in up to three passes. First comes a package whose name
	        // contains "com.android.". Next comes the first package not found in mOtherPaks. Last
	        // comes the first resolved entry. For example, with resolved packages [A in the list,
	        // B not in it, C], the second pass picks B. setPackage pins the intent to that one
	        // app.
	        List<ResolveInfo> listIntent = activity.getPackageManager().queryIntentActivities(intent, 0);  
	        boolean isLaunchOK = false;
	        if(listIntent != null){
	        	for(ResolveInfo info : listIntent){
		            if(info.activityInfo.packageName.contains("com.android.")){ 
		            	isLaunchOK = true;
		            	intent.setPackage(info.activityInfo.packageName);
						activity.startActivityForResult(intent, requestCode);
		            	break;
		            }         
		        }
	        	
	        	// Second pass, run only when no "com.android." package was found.
	        	if(!isLaunchOK){
	        		for(ResolveInfo info : listIntent){
	        			boolean isExist = false;
	        			for(String str : mOtherPaks){
	        				if(str.equalsIgnoreCase(info.activityInfo.packageName)){
	        					isExist = true;
	        					break;
	        				}
	        			}
	        			if(!isExist){
	        				isLaunchOK = true;
	        				intent.setPackage(info.activityInfo.packageName);
	    					activity.startActivityForResult(intent, requestCode);
	        				break;
	        			}
	        		}
	        	}
	        	
	        	if(!isLaunchOK){
	        		// An empty resolve list means no capture app, so the superclass's launch is
	        		// used instead.
	        		if(listIntent.size() > 0){
	        			intent.setPackage(listIntent.get(0).activityInfo.packageName);
						activity.startActivityForResult(intent, requestCode);
	        		}else{
	        			super.launchCameraPhoto(activity, filePath, requestCode);
	        		}
	        	}
	        }else{
	        	// A null resolve list also falls back to the superclass's launch.
	        	super.launchCameraPhoto(activity, filePath, requestCode);
	        }
			
		}
		
	}
	
	/**
	 * Intercepts camera results for a BaseActivity. The fixed code 16000 identifies the preview
	 * activity's result in onActivityResult.
	 */
	private static class LaunchCameraPreviewActivityPlugin 
		extends ActivityPlugin<BaseActivity> implements BaseActivity.CameraResultIntercepter{
		
		private int mPreviewRequestCode = 16000;
		
		@Override
		public boolean onInterceptCameraResult(int requestCode, int resultCode,
				Intent data) {
			// Returns true only when the preview launch has been posted. Every other path returns
			// false, including the paths that rewrite the file in place.
			if(resultCode == Activity.RESULT_OK){
				// Nothing is done in crop mode, when the activity opts out through userPreview, or
				// when the file is not a bitmap.
				if(!mActivity.isChoosePhotoCrop()){
					boolean userPreview = !(mActivity instanceof LaunchCameraPreviewInterface) || ((LaunchCameraPreviewInterface)mActivity).userPreview();
					if(userPreview){
						// On this path the activity's compress flag is cleared, and this plugin
						// rewrites the file itself below.
						mActivity.setCompressPhoto(false);
						final String filePath = mActivity.getCameraSaveFilePath();
						if(FileHelper.isBitmapFile(filePath)){
							// A non-zero EXIF angle is baked into the pixels. If decoding or
							// rotating runs out of memory, the inner catch rethrows after the
							// finally recycles the source bitmap. The outer catch then falls back
							// to handlePictureExif with a 1200 by 1200 bound.
							int degrees = SystemUtils.getPictureExifRotateAngle(filePath);
							if(degrees != 0){
								BitmapFactory.Options ops = new BitmapFactory.Options();
							    ops.inPurgeable = true;
							    try {
									Bitmap bitmap = BitmapFactory.decodeFile(filePath,ops);
									if(bitmap != null){
										try {
											Bitmap rotateMap = SystemUtils.rotateBitmap(bitmap, degrees);
											// Written back at quality 100 over the same path, so
											// later steps read the upright image.
											FileHelper.saveBitmapToFile(filePath, rotateMap, 100);
											rotateMap.recycle();
										} catch (OutOfMemoryError e) {
											throw e;
										}finally{
											bitmap.recycle();
										}
									}else{
										FileLogger.getInstance("error").log("WQUIProvider decodeFile Fail");
									}
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									SystemUtils.handlePictureExif(filePath, filePath, 1200, 1200);
								}
							}
							
							// The preview is shown when the device is off Wi-Fi, or when the
							// "camera_preview" setting is true (it defaults to false). For
							// example, on Wi-Fi with the setting unset, there is no preview and
							// the file is shrunk by useOriginalPhoto.
							final boolean preview = !SystemUtils.isWifi(mActivity) || IMConfigManager.getInstance().isNotify("camera_preview", false);
							if(preview){
								// A destroyed activity cannot start the preview, so the photo is
								// shrunk in place and false is returned.
								if(mActivity.isDestroyed()){
									FileLogger.getInstance("activity").log("onInterceptCameraResult useOriginalPhoto2");
									useOriginalPhoto(filePath);
									return false;
								}else{
									// The launch is posted to the activity rather than run
									// directly. The bundle carries the file's current size and its
									// path.
									mActivity.post(new Runnable() {
										
										@Override
										public void run() {
											FileLogger.getInstance("activity").log("launchActivityForResult ChoosePhotoCameraActivity isDestroyed"+mActivity.isDestroyed());
											Bundle bundle = new Bundle();
											File f = new File(filePath);
											bundle.putLong("size", f.length());
											bundle.putString("path", filePath);
											SystemUtils.launchActivityForResult(mActivity,ChoosePhotoCameraActivity.class, bundle, mPreviewRequestCode);
										}
									});
								}
								
							}else{
								FileLogger.getInstance("activity").log("onInterceptCameraResult useOriginalPhoto1");
								useOriginalPhoto(filePath);
							}
							return preview;
						}else{
							FileLogger.getInstance("error").log("WQUIProvider is not bmp");
						}
					}
				}
			}
			return false;
		}
		
		/**
		 * Decodes a sample bounded by 1200 by 1200 and overwrites the same path at quality 50. If
		 * decoding fails, the failure is logged and the file is left as it was.
		 */
		private void useOriginalPhoto(String filePath){
			Bitmap bmp = SystemUtils.decodeSampledBitmapFromFilePath(filePath
					, 1200, 1200);
			if(bmp != null){
				FileHelper.saveBitmapToFile(filePath,bmp, 50);
				bmp.recycle();
			}else{
				FileLogger.getInstance("error").log("WQUIProvider decodeSampledBitmapFromFilePath Fail");
			}
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only an OK result from the preview request code is handled here. All other results
			// go only to the superclass.
			if(requestCode == mPreviewRequestCode && resultCode == Activity.RESULT_OK){
				// A "retry" extra starts the camera again through the activity instead of using
				// the photo.
				if(data.getBooleanExtra("retry", false)){
					mActivity.launchCameraPhoto(false);
				}else{
					final String filePath = data.getStringExtra("path");
					boolean original = data.getBooleanExtra("original", false);
					if(!TextUtils.isEmpty(filePath)){
						// comp is true unless the activity implements LaunchCameraPreviewInterface
						// and onHandleCompress returns true. With "original" set, the 1200 bound
						// at quality 50 is used. Otherwise the file is compressed within a square
						// the size of the screen width. For example, a width of 1080 gives a 1080
						// by 1080 bound.
						boolean comp = mActivity instanceof LaunchCameraPreviewInterface ? !((LaunchCameraPreviewInterface)mActivity).onHandleCompress(filePath,original) : true;
						if(comp){
							if(original){
								useOriginalPhoto(filePath);
							}else{
								SystemUtils.compressBitmapFile(filePath
										, filePath
										, XApplication.getScreenWidth()
										, XApplication.getScreenWidth());
							}
						}
						// Called for any non-empty path, whichever compression branch ran. An
						// empty path skips this call.
						mActivity.handleCameraPhotoResult(false);
					}
				}
			}
		}
		
	}
	
	/**
	 * Package names skipped by the second selection pass. Matching uses equalsIgnoreCase, so
	 * entries written with a leading capital still match lower-case package names.
	 */
	private static String[] mOtherPaks = {
			"com.mt.mtxx.mtxx",
			"com.vmt.lamppu",
			"jp.naver.linecamera.android",
			"com.devline.camviewer",
			"com.onemanwithcameralomochina",
			"com.onemanwithcameralomo",
			"com.starvedia.mCamView",
			"com.nhn.android.ncamera",
			"cn.nubia.camera",
			"com.nuuo.platform.android",
			"com.pipcameraqq.qqactivity",
			"com.wombatix.pxcam",
			"my.beautyCamera",
			"cn.poco.BabyCamera",
			"my.PCamera",
			"com.qik.android",
			"com.tencent.qqpicshow",
			"com.csz.retricacameraplus",
			"com.seedonk.android.androidseedonk",
			"com.sonymobile.extras.liveware.extension.camera",
			"com.tencent.ibg.camera",
			"com.surem.sureeye",
			"com.alexvas.dvr",
			"com.tch.camera",
			"com.megapixel.jerry.trafficcam",
			"com.ucamera.ucamtablet",
			"com.covworks.uface",
			"com.androidillusion.videocamillusion",
			"com.gViewerX",
			"x.vije.cam",
			"object.xxcamera.client",
			"com.seedonk.android.androidisecurityplus",
			"me.airtake",
			"com.baidu.baiducamera",
			"info.eeebekej.ehejdlecebeked",
			"com.baidu.supercamera",
			"com.meitu.facefactory",
			"lightmeeter.com",
			"com.nemustech.ncam",
			"com.zihua.android.drivingRecords",
			"com.simpleton.android",
			"com.pipcamera.activity",
			"com.by.butter.camera",
			"com.huotu.funnycamera",
			"com.netviewtech",
			"com.itoytoy.spycams",
			"com.linever.android.horrorcamera",
			"com.vee.beauty",
			"cenix.android.camerabooth",
			"Com.piviandco.agingbooth",
			"com.Elive",
			"com.tencent.zebra",
			"Com.seventeenmiles.sketch",
			"Com.ljezny.pencilcamera",
			"Com.joeware.android.gpulumera",
			"Com.ejnet.weathercamera",
			"Com.gypsii.activity",
			"Com.arcsoft.camera",
			"Com.cyberlink.youperfect",
			"Panorama.activity",
			"com.talunte.liveCamera",
			"Com.weico.plus",
			"Com.rcplatform.tattoo",
			"Com.km.utils.silentcamera",
			"Net.qtwn.android.camera",
			"Com.cvrt.cameralite",
			"Teaonly.droideye",
			"Com.yunmall.xigua",
			"Com.layar",
			"vStudio.Android.Camera360",
			"vStudio.Android.Camera360Olympics",
			"Com.gangyun.camerabox",
			"slide.cameraZoom.propspack",
			"com.NBT.camera.my",
			"com.solo.theme.camera360Font",
			"Com.face.analysis.lpro",
			"Com.quvideo.xiaoying",
			"Com.adroidzstrone.instantheartratehg",
			"Com.ookapi.sencare",
			"Com.holiestar.newscamera",
			"Com.almalence.night",
			"Mobi.borken.android.nightvision",
			"Com.thundersoft.hz.selfportrait",
			"Com.mhc.android",
			"com.zecurisoft.mhc1109",
			"Com.youku.paike",
			"com.insasofttech.GhostCam",
			"Com.meitu.pomelo",
			"Com.cfinc.decopic",
			"obg1.FaceBlender",
			"Com.androidillusion.videocamillusionpro",
			"Com.flavionet.android.camera.lite",
			"com.bh.android.ExpenseRecorder",
			"kr.co.netcury",
			"com.logitech.android",
			"com.yeujfkflf.modke",
			"com.rongcai.show",
			"com.meitu.meipaimv",
			"com.meitu.meiyancamera",
			"com.meitu.makeup",
			"com.arcnobi.opencam",
			"com.tencent.qqcamera",
			"com.meituzhushou.ui",
			"com.allen.mpbase",
			"cn.menue.owncamera",
			"com.um.youpai",
			"com.softtiger.nicecamera",
			"com.manboker.headportrait",
			"jp.gmo_media.decoproject",
			"com.hs.app.screencam",
			"com.vdcam.jtsst",
			"com.gangyun.loverscamera",
			"com.renew.qukan",
			"com.debaclesoftware.pano",
			"HDcom.joyhd.procam",
			"com.ucamera.ucam",
			"com.InstaDaily.Activity",
			"com.arcsoft.arcnotezh",
			"com.gmb.camarahd7",
			"com.forgottensystems.multicamerafree",
			"com.gt.smartphone",
			"com.ephemerald.cameraassistant",
			"com.zecurisoft.mhc",
			"com.vtcreator.android360",
			"com.yudo.sfera",
			"vStudio.Android.Camera360Memento",
			"dennis.glowiszyn.dreid.picture.without.glasses",
			"obg1.PhotafPro",
			"com.siulun.Camera3D",
			"com.aesalert",
			"com.moblynx.cameraics",
			"photo.camera.appdolphin.artscamera",
			"com.sambardeer.app.bananacamera",
			"com.commsource.beautyplus",
			"com.tinypiece.android.cs",
			"org.rgmhpjjt.hlkqju.prvrnv",
			"vStudio.Android.Fantasy",
			"com.dama.camera2",
			"com.dooblou.SECuRETLiveStreamBETA",
			"com.perracolabs.cpd",
			"com.eyespyfx.acs",
			"object.liou.client",
			"com.cyworld.camera",
			"com.mialte.deltacam",
			"com.dermandar.panorama",
			"com.dermandar.panoramaf",
			"com.easymobile.show",
			"fr.xplod.focal",
			"ymst.android.fxcamera",
			"com.turbo.ipcamera.client",
			"com.moblynx.cameraicsplus",
			"com.july.hidecameratrial",
			"com.instagram.android",
			"si.modula.android.instantheartrate.tt",
			"com.ggxsoft.ipcamamlite",
			"net.jbong.FFmpegBasic",
			"com.dessoft.ipcamera",
			"com.ivideon.client",
			"com.oss.goodcamera2",
			"cn.com.vtion.www",
			"com.tinypiece.android.mlc",
			"com.pv610.photocomics",
			"eu.silentspycamera",
			"com.snoweye.spycamera",
			"com.ucamera.uspycam",
			"com.almalence.opencam",
			"com.gocome.opencam",
			"com.ventel.android.radardroid.lite",
			"com.example.xiaoxianrou",
			"com.caiguda.hdwallpapersbeta",
	};

}

/*
 * Base screen that hosts a JS-bridge web view and answers the page's upload requests with photos,
 * videos, audio recordings or files picked through native choosers. initWebView installs the
 * clients. The chrome client stores the page's pending callback in mFilePathCallbackOne or
 * mFilePathCallbackTwo and hands the accept types to setUpChoiceType, which routes them to
 * chooseFile, a menu dialog or a chooser. Every outcome ends in callDataToChoiceFile or
 * callDataToChoiceFile2, which answer the stored callback and clear it. setupJSPlugin must run
 * after mWebView exists. loadUrl may instead download and install the X5 core, then restart the
 * app. The screen also caches the last located position and decides what the back key closes.
 */
package com.garbenor.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.garbenor.common.choose.ChooseFileProvider;
import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.jsbridge.CustomJSFunPluginCreatorPlugin;
import com.garbenor.common.menu.Menu;
import com.garbenor.common.menu.MenuFactory;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ContentStatusViewProvider;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.FileLogger;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.file.FileInfo;
import com.garbenor.jsbridge.BridgeConstants;
import com.garbenor.jsbridge.BridgeWebView;
import com.garbenor.jsbridge.BridgeWebViewClient;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.FileUriPermissionCompat;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.web.camera.LaunchWaterPhotoActivityResultIntercepter;
import com.garbenor.web.data.ParametersInfo;
import com.garbenor.web.data.WaterConfig;
import com.garbenor.web.record.RecordActivity;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public abstract class SuperWebViewActivity extends BaseActivity implements DownloadListener, IJSChoiceMediaType, ICallUriDataToJs, XLocationManager.OnGetLocationListener, XLocationProvider {

	/**
	 * Request code for RecordActivity; onActivityResult reads the recorded file's path from the
	 * "result_file_path" extra of a result with this code.
	 */
	protected static final int REQUEST_CODE_RECORD 		= 11214;

	/**
	 * The next request code for the JS function plugins' screens: each takes its codes from here
	 * (REQUEST_BASE_CODE++), above the web screen's own codes and below those of its choosers.
	 */
	public static int REQUEST_BASE_CODE = 20000;

	
	/**
	 * Must be set before initWebView, because getWebViewClient sets its color and the chrome
	 * client feeds it load progress.
	 */
	protected WebProgress mProgressbar;

	/**
	 * Subclasses create this before initWebView and setupJSPlugin; initWebView does nothing while
	 * it is null.
	 */
	protected BridgeWebView mWebView;
	
	protected View mViewFail;
	protected View mViewFailContent;
	protected View mBtnFailExitFullScreen;
	
	
	/**
	 * Built by setupJSPlugin; registerCustomFunPlugin adds nothing while it is null, and onDestroy
	 * unregisters through it.
	 */
	private NativeMethodHelper mHelper;
	/**
	 * Calls into the page's JS; null until setupJSPlugin runs, so closeJsWindow is a no-op before
	 * then.
	 */
	private IJsMethod mJsMethod;
	
	/**
	 * Menu position the user picked in the last chooser dialog, or -1 while nothing was picked;
	 * the dismiss handlers answer the page with null only while it is -1.
	 */
	private int mChoiceType = -1;
	
	/**
	 * Pending callback from the single-Uri openFileChooser path; answered and cleared once by
	 * callDataToChoiceFile.
	 */
	protected ValueCallback<Uri> mFilePathCallbackOne;
    /**
     * Pending callback from onShowFileChooser, which can take several Uris; cleared after one
     * answer.
     */
    protected ValueCallback<Uri[]> mFilePathCallbackTwo;
    protected CaseChooseVideoProvider videoProvider;
    protected CaseChoosePhotoProvider photoProvider;
    protected ChooseFileProvider fileProvider;
    protected WebChooseFileFinishPlugin chooseFileFinish;
    
    /**
     * Last state the page reported through the WINDOW_VISIABLE event; any value of 1 or more
     * counts as an open JS window.
     */
    private int isJsWindowVisiable;
    private TextView upgradeTv;
    /**
     * Set when the X5 core download starts; the event callbacks compare against it by identity.
     */
    private Event mX5DownloadEvent;
    /**
     * Non-null only after the install overlay has been added; onBackPressed ignores the back key
     * while it is set.
     */
    private ProgressBar upgradePb;

    /**
     * When false, loadUrl skips the X5 core check and loads the page directly.
     */
    protected boolean needCheckX5 = true;
    /**
     * Last URL handed to the web view by loadUrl; reload repeats it. It stays unset when loadUrl
     * turns to the install flow.
     */
    String mCurrentUrl;
    
    private XLocation mCurrentLocation;
    private String mLocationDesc;
    private double mLocationLat;
    private double mLocationLng;
    
    /**
     * Resets the tap counter of clickCloseTimes once 1 s has passed without a further tap.
     */
    private Runnable mCloseWindowTimesRunnable = new Runnable() {
        
        @Override
        public void run() {
            mCloseWindowTimes = 0;
        }
    };
    private int mCloseWindowTimes;
	
	/**
	 * Registers the three choosers and the finish plugin, then the fail view and two event
	 * handlers. The JS plugin is added later, by setupJSPlugin.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoProvider = new CaseChooseVideoProvider(this);
		photoProvider = new CaseChoosePhotoProvider(this, this);
		fileProvider = new ChooseFileProvider();
		registerChooseProvider(videoProvider);
		registerChooseProvider(photoProvider);
		registerChooseProvider(fileProvider);
		registerPlugin(chooseFileFinish = new WebChooseFileFinishPlugin());
		// Replaces the no-result view with one whose tip area reloads the page, so showFailView
		// and hideFailView show and hide it.
		getBaseScreen().getContentStatusViewProvider().setNoResultViewProvider(new NoResultViewProvider());
		registerActivityEventHandlerEx("printSuccessCallback", new ActivityEventHandler() {
            
            @Override
            public void onHandleEventEnd(Event event, BaseActivity activity) {
                if(event.isEventCode("printSuccessCallback")){
                    // Relies on setupJSPlugin having set mJsMethod before this event arrives.
                    mJsMethod.printSuccess("0");
                }
            }
        });
		registerActivityEventHandlerEx("WINDOW_VISIABLE", new ActivityEventHandler() {
            
            @Override
            public void onHandleEventEnd(Event event, BaseActivity activity) {
                // A fresh report from the page cancels any pending counter reset from
                // clickCloseTimes.
                removeCallbacks(mCloseWindowTimesRunnable);
                isJsWindowVisiable = (Integer) event.getParamAtIndex(0);//1开 0关
            }
        });
		
		BridgeConstants.load();//加载jsbridge的JS
	}
	
	/**
	 * The result arrives later through onGetLocationFinished, since this activity is its own
	 * listener. It times out after 30000 ms, and plugins are told at once that a locate has
	 * started.
	 */
	public void requestLocate(){
        XLocationManager.requestGetLocation(this, 
                new XLocationManager.LocateParamBuilder()
                    .setAutoClear(true)
                    .setTimeOut(30000)
                    .setNeedDesc(true), getSceneName());
	    for(GetLocationPlugin plugin : getPlugins(GetLocationPlugin.class)){
	        plugin.onRequestLocate();
	    }
	}
	
	protected boolean isJsWindowVisiable(){
	    return isJsWindowVisiable >= 1;
	}
	
	/**
	 * 子类可以调用，请注意处理isJsWindowVisiable
	 */
	public void closeJsWindow(){
	    if(mJsMethod != null){
	        mJsMethod.closeJsWindow("0");
	        isJsWindowVisiable = 0;
	    }
	}
	
	/**
	 * Each tap restarts the 1 s reset timer, so three taps each within 1 s of the last mark the JS
	 * window closed. For taps at 0, 0.5 and 0.9 s the third sets the count to 3 and clears both
	 * values; a pause of over 1 s brings the count back to 0.
	 */
	private void clickCloseTimes(){
	    mCloseWindowTimes++;
	    int times = 3;
	    if(mCloseWindowTimes >= times){
	        mCloseWindowTimes = 0;
	        isJsWindowVisiable = 0;
	    }
	    removeCallbacks(mCloseWindowTimesRunnable);
	    postDelayed(mCloseWindowTimesRunnable, 1000);
	}
	
	/**
	 * Uses voice type "1".
	 */
	protected void setupJSPlugin(String configStr){
		setupJSPlugin(configStr, "1");
	}
	
	/**
	 * Order matters: the helper needs the web view and the plugin, registerAll runs before the
	 * plugin gets the helper, and registerCustomFunPlugin comes last because it needs mHelper set.
	 */
	protected void setupJSPlugin(String configStr,String voiceType) {
		JSNativePlugin jsPlugin = new JSNativePlugin();
		mHelper = new NativeMethodHelper(mWebView, jsPlugin);
		mHelper.registerAll();
		mJsMethod = new CallJSMethodHelper(mWebView);
		jsPlugin.setNativeMethodHelper(mHelper);
		jsPlugin.setICallUriDataToJs(this);
		jsPlugin.setConfigStr(configStr);
		jsPlugin.setVoiceType(voiceType);
		registerPlugin(jsPlugin);
		registerCustomFunPlugin();
	}

	@Override
	protected void onCameraResult(Intent data) {
		super.onCameraResult(data);
	}
	
	@Override
	protected void onPictureChooseResult(Intent data) {
		super.onPictureChooseResult(data);
	}
	
	/**
	 * Wraps the case client so that page start and handled URL overrides hide the fail view, and
	 * page finish reaches the onPageFinished hook.
	 */
	protected BridgeWebViewClient getWebViewClient() {
		CaseBridgeWebViewClient newClient = new CaseBridgeWebViewClient(mWebView){
		    
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        SuperWebViewActivity.this.hideFailView();
		        super.onPageStarted(view, url, favicon);
		    }
		    
		    @Override
		    public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                SuperWebViewActivity.this.onPageFinished(view, url);
		    }

		    @Override
		    protected boolean onCustomShouldOverrideUrlLoading(String url) {
		        SuperWebViewActivity.this.hideFailView();
		        return super.onCustomShouldOverrideUrlLoading(url);
		    }
		    
		    @Override
		    public void onReceivedHttpError(WebView view,
		            WebResourceRequest request, WebResourceResponse errorResponse) {
		        super.onReceivedHttpError(view, request, errorResponse);
		    }
		    
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
            
            @Override
            public void onReceivedSslError(com.tencent.smtt.sdk.WebView view, SslErrorHandler handler, SslError error) {
                // Cancels the load on any certificate error, so such pages never show.
                handler.cancel();
            }
		};
		mProgressbar.setColor(0xff28479f);
		newClient.setProgressBar(mProgressbar);
		return newClient;
	}
	
	/**
	 * Hook for page errors; by default it shows the reload view.
	 */
	protected void onPageError(WebView view){
	    showFailView();
	}
	
	/**
	 * Empty hook for subclasses; it runs after the client's own finish handling.
	 */
	protected void onPageFinished(WebView view, String url) {
	}
	
    public void showFailView(){
        getBaseScreen().showNoResultView();
    }
    
    public void hideFailView(){
        getBaseScreen().hideNoResultView();
    }
	
	protected void initWebView(){
	    if(mWebView == null){
	        return;
	    }
	    
		mWebView.setWebViewClient(getWebViewClient());
		mWebView.setDownloadListener(this);
		// The three openFileChooser variants cover the single-Uri chooser path, and
		// onShowFileChooser covers the array path. Each one stores its callback before parsing the
		// accept types.
		mWebView.setWebChromeClient(new WebChromeClient(){
		    
		    @Override
		    public void onProgressChanged(WebView view, int newProgress) {
		        super.onProgressChanged(view, newProgress);
		        mProgressbar.setWebProgress(newProgress);
		    }
		    
		    @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg);
                if(acceptType.contains(",")){
                	String[] acceptTypes = acceptType.split(",");
                	setUpChoiceType(acceptTypes);
                }else{
	                ParametersInfo parameters = new ParametersInfo();
	                setUpChoiceType(acceptType, parameters);
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg);
                if(acceptType.contains(",")){
                	String[] acceptTypes = acceptType.split(",");
                	setUpChoiceType(acceptTypes);
                }else{
	                ParametersInfo parameters = new ParametersInfo();
	                setUpChoiceType(acceptType, parameters);
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mFilePathCallbackOne = uploadMsg;
            }

            // Returning true tells the web view that the app will answer filePathCallback itself.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                mFilePathCallbackTwo = filePathCallback;
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                setUpChoiceType(acceptTypes);
                return true;
            }

		});
	}
	
	/**
	 * 需要处理 请重写
	 * @param acceptTypes
	 * @return
	 */
	protected String[] setUpChoiceTypePre(String[] acceptTypes){
		List<String> acceptTypesNew = new ArrayList<>();
		for(String type : acceptTypes){
			if(type.contains(",")){
				String[] typeNew = type.split(",");
				ArrayList<String> typeList = new ArrayList<>(Arrays.asList(typeNew));
				acceptTypesNew.addAll(typeList);
			}else{
				acceptTypesNew.add(type);
			}
		}
		return acceptTypesNew.toArray(new String[]{});
	}
	
	private void setUpChoiceType(String[] acceptTypes) {
		FileLogger.getInstance("web").log("media accept list : "+Arrays.toString(acceptTypes));
		acceptTypes = setUpChoiceTypePre(acceptTypes);
		// Clears only the camera launch interceptor here; chooseFile clears the result interceptor
		// too and sets both again for the photo types.
		photoProvider.setLaunchCameraIntercepter(null);
		if(acceptTypes != null && acceptTypes.length > 0){
			String acceptType = acceptTypes[0];
			try {
				String strVideoQuality = findAcceptTypes(acceptTypes, "quality");
				// Quality 0 is used when no "quality" entry exists. A malformed one is caught
				// before setQuality, so the provider keeps its earlier quality.
				if(TextUtils.isEmpty(strVideoQuality)){
					videoProvider.setQuality(0);
				}else{
					String[] videoQualities = strVideoQuality.split("/");
					int quality = 0;
					quality = Integer.valueOf(videoQualities[1]);
					videoProvider.setQuality(quality);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			String strCount = findAcceptTypes(acceptTypes, "count");//count/1
			String strWaterConfig = findAcceptTypes(acceptTypes, "water");
			
			String strParameters = findAcceptTypes(acceptTypes, "parameters");
			ParametersInfo parameters = new ParametersInfo();
			// Only the segment between the first and second slash is decoded, so the JSON must
			// come URL-encoded. If parsing fails, the default ParametersInfo is kept.
			if(!TextUtils.isEmpty(strParameters)){
			    try {
			    	String[] war = strParameters.split("/");
			        parameters = JsonParseUtils.buildObject(ParametersInfo.class, new JSONObject(URLDecoder.decode(war[1])));
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
			try {
				int count = 1;
				// Count defaults to 1. A bad number, or a missing value after the slash, throws
				// into the catch below, which retries with the single-type parser.
				if(!TextUtils.isEmpty(strCount)){
					count = Integer.valueOf(strCount.split("/")[1]);
				}
				WaterConfig water = null;
				if(!TextUtils.isEmpty(strWaterConfig)){
					try {
						// A water value that fails to parse leaves water null and is only logged;
						// the choice still goes ahead.
						water = JsonParseUtils.buildObject(WaterConfig.class, new JSONObject(URLDecoder.decode(strWaterConfig.split("/")[1])));
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				chooseFile(acceptType,count,water, parameters);
			} catch (Exception e) {
				e.printStackTrace();
				setUpChoiceType(acceptType,parameters);
			}
		}else{
			ParametersInfo parameters = new ParametersInfo();
			showChoiceFileDialog(1, true, 0, parameters.getChooseFileConf());
		}
	}
	
	
	/**
	 * Returns the first entry that starts with key, so it matches by prefix, and an entry such as
	 * "countx/2" also answers "count". Returns null if none match.
	 */
	public String findAcceptTypes(String[] ats,String key){
	    for(String at : ats){
	        if(at.startsWith(key)){
	            return at;
	        }
	    }
	    return null;
	}
	
	private void setUpChoiceType(String acceptType, ParametersInfo parameters) {
	    FileLogger.getInstance("web").log("media accept:"+acceptType);
		try {
			FileProtocol fileProtocol = JsonParseUtils.buildObject(FileProtocol.class, new JSONObject(acceptType));
			if(fileProtocol != null){
				chooseFile(fileProtocol, parameters);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both camera interceptors are cleared before the branch, so only the photo codes carry
		// the ones they set next.
		photoProvider.setLaunchCameraActivityResultIntercepter(null);
		photoProvider.setLaunchCameraIntercepter(null);
        if(!TextUtils.isEmpty(acceptType)){
        	if("1/*".equals(acceptType)){
        		photoProvider.setChooseType(1);
        		photoProvider.setLaunchCameraIntercepter(XApplication.getLastManager(PhotoCaptureIntercepter.class));
    			photoProvider.setLaunchCameraActivityResultIntercepter(XApplication.getLastManager(PhotoCaptureIntercepter.class));
				choicePhoto(0);
	        }else if("2/*".equals(acceptType)){
	        	photoProvider.setChooseType(0);
	        	photoProvider.setLaunchCameraIntercepter(XApplication.getLastManager(PhotoCaptureIntercepter.class));
	            photoProvider.setLaunchCameraActivityResultIntercepter(XApplication.getLastManager(PhotoCaptureIntercepter.class));
				photoProvider.setWaterPhotoChooseIntercepter(XApplication.getLastManager(WaterPhotoChooseIntercepter.class));
				photoProvider.setWaterPhotoActivityResultIntercepter(XApplication.getLastManager(LaunchWaterPhotoActivityResultIntercepter.class));
				choicePhoto(0);
	        }else if("3/*".equals(acceptType)){
	        	videoProvider.setChooseType(1);
	        	choiceVideo();
	        }else if("4/*".equals(acceptType)){
	        	videoProvider.setChooseType(0);
	        	choiceVideo();
	        }else if("5/*".equals(acceptType)){
	        	showChoiceFileDialog(1, true, parameters.getCompressSize(), parameters.getChooseFileConf());
	        }else if("6/*".equals(acceptType)){
	        	showChoiceFileDialog2(parameters.getCompressSize(), parameters.getChooseFileConf());
	        }else if("8/*".equals(acceptType)){
	        	showChoiceFileDialog(1, false, parameters.getCompressSize(), null);
	        } else {
	        	showChoiceFileDialog(1, true, parameters.getCompressSize(), parameters.getChooseFileConf());
	        }
        }else{
        	showChoiceFileDialog(1, true, parameters.getCompressSize(), parameters.getChooseFileConf());
        }
	}
	
	/**
	 * Stores the water config and parameters in both the finish plugin and the photo provider
	 * before any chooser starts, so a finished choice can use them. A config that needs location
	 * asks the provider to check location first.
	 */
	public void chooseFile(String acceptType,int fileCount,WaterConfig waterConfig,ParametersInfo parameters){
		chooseFileFinish.setWaterConfig(waterConfig);
		chooseFileFinish.setParametersInfo(parameters);
		photoProvider.setWaterConfig(waterConfig);
	    photoProvider.setParameters(parameters);
	    if(waterConfig != null && waterConfig.isLocation()){
	        photoProvider.checkRequestLocation();
	    }
	    photoProvider.setLaunchCameraActivityResultIntercepter(null);
	    photoProvider.setLaunchCameraIntercepter(null);
        if(!TextUtils.isEmpty(acceptType)){
        	if("1/*".equals(acceptType)){
	            photoProvider.setChooseType(1);
	            photoProvider.setLaunchCameraIntercepter(XApplication.getLastManager(PhotoCaptureIntercepter.class));
	            photoProvider.setLaunchCameraActivityResultIntercepter(XApplication.getLastManager(PhotoCaptureIntercepter.class));
				choicePhoto(fileCount,parameters.getCompressSize());
	        }else if("2/*".equals(acceptType)){
	        	photoProvider.setChooseType(0);
	        	photoProvider.setLaunchCameraIntercepter(XApplication.getLastManager(PhotoCaptureIntercepter.class));
	            photoProvider.setLaunchCameraActivityResultIntercepter(XApplication.getLastManager(PhotoCaptureIntercepter.class));
				photoProvider.setWaterPhotoChooseIntercepter(XApplication.getLastManager(WaterPhotoChooseIntercepter.class));
				photoProvider.setWaterPhotoActivityResultIntercepter(XApplication.getLastManager(LaunchWaterPhotoActivityResultIntercepter.class));
				choicePhoto(fileCount,parameters.getCompressSize());
	        }else if("3/*".equals(acceptType)){
	        	videoProvider.setChooseType(1);
	        	choiceVideo();
	        }else if("4/*".equals(acceptType)){
	        	videoProvider.setChooseType(0);
	        	choiceVideo();
	        }else if("5/*".equals(acceptType)){
	        	showChoiceFileDialog(fileCount, true, parameters.getCompressSize(), parameters.getChooseFileConf());
	        }else if("6/*".equals(acceptType)){
	        	showChoiceFileDialog2(parameters.getCompressSize(), parameters.getChooseFileConf());
	        }else if("8/*".equals(acceptType)){
	        	showChoiceFileDialog(fileCount, false, parameters.getCompressSize(), null);
	        }else if("9/*".equals(acceptType)){
	            // 9/* 不处理
	        }else if("10/*".equals(acceptType)){
	            // When checkRecordAudio returns true, the recorder starts at once. Otherwise the
	            // listener starts it once permission is granted, or answers the page with null and
	            // shows a toast when it is refused.
	            if(PermissionManager.getInstance().checkRecordAudio(this, new PermissionManager.SimpleRequestPermissionsListener(){
	                
	                @Override
	                protected void onRequestPermissionsResultOk(BaseActivity activity, String[] permissions) {
	                    super.onRequestPermissionsResultOk(activity, permissions);
	                    SystemUtils.launchActivityForResult(SuperWebViewActivity.this, RecordActivity.class, 
	                            REQUEST_CODE_RECORD);
	                }
	                @Override
	                protected void onRequestPermissionsResultNo(BaseActivity activity, String permission) {
	                    super.onRequestPermissionsResultNo(activity, permission);
	                    callDataToChoiceFile(null);
	                    ToastManager.getInstance().show(R.string.toast_audio_record_permission_forbid);
	                }
	            })){
	                SystemUtils.launchActivityForResult(this, RecordActivity.class, REQUEST_CODE_RECORD);
	            }
	        }else {
	        	showChoiceFileDialog(fileCount, true, parameters.getCompressSize(), parameters.getChooseFileConf());
	        }
        }else{
        	showChoiceFileDialog(fileCount, true, parameters.getCompressSize(), parameters.getChooseFileConf());
        }
	}
	
	/**
	 * Handles a type that arrived as JSON, using its chooseCount for photos. It sets no camera
	 * interceptors, so the photo provider keeps whichever were last set.
	 */
	public void chooseFile(FileProtocol acceptType, ParametersInfo parameters){
		if(!TextUtils.isEmpty(acceptType.acceptType)){
        	if("1/*".equals(acceptType.acceptType)){
        		photoProvider.setChooseType(1);
				choicePhoto(acceptType.chooseCount);
	        }else if("2/*".equals(acceptType.acceptType)){
	        	photoProvider.setChooseType(0);
				choicePhoto(acceptType.chooseCount);
	        }else if("3/*".equals(acceptType.acceptType)){
	        	videoProvider.setChooseType(1);
	        	choiceVideo();
	        }else if("4/*".equals(acceptType.acceptType)){
	        	videoProvider.setChooseType(0);
	        	choiceVideo();
	        }else if("5/*".equals(acceptType.acceptType)){
	        	showChoiceFileDialog(1, true, parameters.getCompressSize(), parameters.getChooseFileConf());
	        } else if("6/*".equals(acceptType.acceptType)){
	        	showChoiceFileDialog2(parameters.getCompressSize(), parameters.getChooseFileConf());
	        }else if("8/*".equals(acceptType.acceptType)){
	        	showChoiceFileDialog(1, false, parameters.getCompressSize(), null);
	        } else if ("9/*".equals(acceptType.acceptType)) {
	            // 9/* 不处理
	        } else {
	        	showChoiceFileDialog(1, true, parameters.getCompressSize(), parameters.getChooseFileConf());
	        }
        }else{
        	showChoiceFileDialog(1, true, parameters.getCompressSize(), parameters.getChooseFileConf());
        }
	}
	
	/**
	 * Menu ids are 1 to 3, but the click handler branches on the position, so position 0 is photo,
	 * 1 is video and 2 is file. Dropping the file item only removes the last position, so the
	 * others still match.
	 */
	private void showChoiceFileDialog(final int choicePhotoCount,boolean isNeedFile,final int compressSize,final ParametersInfo.ChooseFileConf fileConf){
		Context mContext = getDialogContext();
		List<Menu> array = new ArrayList<Menu>();
		array.add(new Menu(1, getString(R.string.web_case_camera_take_photo)));
		array.add(new Menu(2, getString(R.string.web_case_camera_take_video)));
		if(isNeedFile){
			array.add(new Menu(3, getString(R.string.web_case_choice_file)));
		}
		// Reset before showing, so the dismiss listener can tell a cancelled dialog from one where
		// a row was picked.
		mChoiceType = -1;
		Dialog dialog = MenuFactory.getInstance().createMenuDialog(mContext, array, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Recording the pick also keeps the video chooser's dismiss handler from answering
				// null, since that handler checks for -1 as well.
				mChoiceType = which;
				if(which == 0){
					photoProvider.setChooseType(1);
					photoProvider.setLaunchCameraIntercepter(XApplication.getLastManager(PhotoCaptureIntercepter.class));
					photoProvider.setLaunchCameraActivityResultIntercepter(XApplication.getLastManager(PhotoCaptureIntercepter.class));
					choicePhoto(choicePhotoCount,compressSize);
				}else if(which == 1){
					videoProvider.setChooseType(1);
					choiceVideo();
				}else if(which == 2){
					choiceFile(compressSize, fileConf);
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissed without a pick, so the page gets null and its upload input is
				// released.
				if(mChoiceType == -1){
					callDataToChoiceFile(null);
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Two-item variant: position 0 is video and position 1 is file. No photo row is offered.
	 */
	private void showChoiceFileDialog2(final int compressSize, final ParametersInfo.ChooseFileConf fileConf) {
		Context mContext = getDialogContext();
		List<Menu> array = new ArrayList<Menu>();
		array.add(new Menu(2, getString(R.string.web_case_camera_take_video)));
		array.add(new Menu(3, getString(R.string.web_case_choice_file)));
		mChoiceType = -1;
		Dialog dialog = MenuFactory.getInstance().createMenuDialog(mContext, array, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mChoiceType = which;
				if (which == 0) {
					videoProvider.setChooseType(1);
					choiceVideo();
				} else if (which == 1) {
					choiceFile(compressSize, fileConf);
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mChoiceType == -1) {
					callDataToChoiceFile(null);
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * 选择任意文件
	 * @param fileConf 
	 */
	public void choiceFile(final int compressSize,ParametersInfo.ChooseFileConf fileConf){
	    // Hands the picked path to the finish plugin with the compression size; that plugin
	    // produces the page's answer.
	    launchFileChoose(new ChooseFileProvider.ChooseFileCallback() {
            
            @Override
            public void onFileChoosed(String path) {
                chooseFileFinish.chooseFileFinish(path, compressSize);
            }
        });
	}
	
	public Uri uriFromFile(File file){
		return FileUriPermissionCompat.adaptUri(this, file);
	}
	
	public void choicePhoto(int count){
		choicePhoto(count,0);
	}
	
	
	/**
	 * The count is clamped to at least 1, so 0 or a negative count asks for a single photo.
	 */
	public void choicePhoto(int choicePhotoCount,final long compressSize){
		Bundle b = new Bundle();
		b.putInt("maxchoosecount", Math.max(choicePhotoCount, 1));//默认至少1张
		chooseProvider(15001,b,new CasePhotoChooseCallBack() {
			
			@Override
			public void onPhotoChoosed(Activity activity,List<FileInfo> list) {
				// More than one result goes to the array callback. Missing or empty files are
				// skipped with a toast, so the array can end up shorter than the list, even empty.
				// A single result goes to both callbacks, and null answers an empty list.
				if(list != null && list.size() > 1){
					List<Uri> result = new ArrayList<Uri>();
					for (int i = 0; i < list.size(); i++) {
						File file = new File(list.get(i).getPath());
						if(file.exists() && file.length() > 0){
							result.add(uriFromFile(new File(file.getAbsolutePath())));
						}else{
							ToastManager.getInstance().show(R.string.file_exception);
							FileLogger.getInstance("info").log("file not find");
						}
					}
					callDataToChoiceFile2(result.toArray(new Uri[] {}));
				}else if(list != null && list.size() > 0){
					File file = new File(list.get(0).getPath());
					if(file.exists() && file.length() > 0){
						callDataToChoiceFile(uriFromFile(new File(file.getAbsolutePath())));
					}else{
						ToastManager.getInstance().show(R.string.file_exception);
						FileLogger.getInstance("info").log("file not find");
						callDataToChoiceFile(null);
					}
				}else{
					callDataToChoiceFile(null);
				}
			}
			
			@Override
			public void onDialogDismiss() {
				// Closing the chooser without a result releases the page's callback with null.
				callDataToChoiceFile(null);
			}
		});
	}
	
	public void choiceVideo(){
		chooseProvider(15002,new CaseChooseVideoProvider.ChooseVideoCallback() {
			
			@Override
			public void onVideoChoosed(Uri uri) {
				callDataToChoiceFile(uri);
			}

			@Override
			public void onDialogDisMiss() {
				// Sends null only when no menu row led here. When the video row of a menu dialog
				// was picked, mChoiceType is not -1 and nothing is sent.
				if(mChoiceType == -1){
					callDataToChoiceFile(null);
				}
			}
		});
	}
	
	/**
	 * A request code whose cancel should not answer the page with null; 0 until a subclass sets
	 * one.
	 */
	private int requestCodeHandleCancel = 0;
	public void specialRequestCodeHandleCancel(int code){
	    requestCodeHandleCancel = code;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    // Any cancelled result releases the pending upload with null, unless it came from the
	    // excluded request code. This holds even for results started by other screens.
	    if(resultCode == RESULT_CANCELED){
	        if(requestCode != requestCodeHandleCancel){
	            callDataToChoiceFile(null);
	        }
	    } else if(requestCode == REQUEST_CODE_RECORD && data != null){
            String path = data.getStringExtra("result_file_path");
            if (!TextUtils.isEmpty(path)) {
                callDataToChoiceFile(uriFromFile(new File(path)));
            } else {
                callDataToChoiceFile(null);
            }
	    }
	}
	
	/**
	 * Answers whichever callback is pending and then clears it, so each upload request gets one
	 * answer. On the array path a single Uri is wrapped, so "a" becomes ["a"].
	 */
	public void callDataToChoiceFile(Uri url) {
		if (mFilePathCallbackOne != null) {
			mFilePathCallbackOne.onReceiveValue(url);
			mFilePathCallbackOne = null;
		}
		if(mFilePathCallbackTwo != null){
			if(url == null){
				mFilePathCallbackTwo.onReceiveValue(null);
			}else{
				mFilePathCallbackTwo.onReceiveValue(new Uri[]{url});
			}
			mFilePathCallbackTwo = null;
		}
	}
	
	@Override
	public void callDataToChoiceFile2(Uri[] uris) {
		if(mFilePathCallbackTwo != null){
			if(uris == null){
				mFilePathCallbackTwo.onReceiveValue(null);
			}else{
				mFilePathCallbackTwo.onReceiveValue(uris);
			}
			mFilePathCallbackTwo = null;
		}else{
			ToastManager.getInstance().show(R.string.web_choose_file_count_exception);
		}
	}

	@Override
	public void onBackPressed() {
	    // While the X5 install overlay is up, the back key does nothing.
	    if(upgradePb!=null){
	        return;
	    }
	    // Plugins get the back key first, in registration order, and the first one returning true
	    // consumes it.
	    for(WebViewOriginHandlerCancel cancel:getPlugins(WebViewOriginHandlerCancel.class)){
	        if(cancel.cancel()){
	            return;
	        }
	    }
		// Then an open JS window is closed, then web history goes back one step; the activity
		// closes only when neither applies.
		if(isJsWindowVisiable()){
		    closeJsWindow();
		}else{
		    if(mWebView != null && mWebView.canGoBack()){
		        mWebView.goBack();
		    }else{
		        super.onBackPressed();
		    }
		}
	}

	@Override
	protected void onDestroy() {
		// The helper is unregistered and the web view destroyed after the base class has torn
		// down.
		super.onDestroy();
		if(mHelper != null){
			mHelper.unRegisterAll();
		}
		if(mWebView != null){
			mWebView.destroy();
		}
	}
	
	/**
	 * Asks every registered creator for a plugin and skips nulls; an exception stops the loop and
	 * is only printed.
	 */
	protected void registerCustomFunPlugin(){
		try {
			for(CustomJSFunPluginCreatorPlugin creator : XApplication.getManagers(CustomJSFunPluginCreatorPlugin.class)){
				BaseCustomJSFunPlugin plugin = creator.create(this);
				if(plugin != null){
					registerCustomFunPlugin(plugin);
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	/**
	 * Registers the plugin with the activity and the JS helper. Without mHelper, that is before
	 * setupJSPlugin, the plugin is dropped without notice.
	 */
	protected void registerCustomFunPlugin(BaseCustomJSFunPlugin plugin) throws Exception{
		if(mHelper != null){
			registerPlugin(plugin);
			plugin.setNativeMethodHelper(mHelper);
			mHelper.registerCustomFun(plugin);
		}
	}

	@Override
	public void onDownloadStart(final String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
	    FileLogger.getInstance("web").log("downloadUrl:"+url);
	    // The file name is derived and the download started on a background thread, off the web
	    // view's callback.
	    XApplication.runOnBackground(new Runnable() {
            
            @Override
            public void run() {
                String fileName = CaseUtils.getFileNameFromUrl(url);
                FileLogger.getInstance("web").log("fileName:"+fileName);
                DownloadHelper.getInstance(SuperWebViewActivity.this,fileName, url).startDownloadFile();
            }
        });
	}

	@Override
	public void setChoiceType(int choiceType) {
		this.mChoiceType = choiceType;
	}
	
	/**
	 * The first supported ABI picks the file. "arm64-v8a" and any ABI containing "64", such as
	 * "x86_64", take the arm64 file, and everything else takes the armeabi file. The URL and
	 * version getters use the same test, so path, download and installed version stay in step.
	 */
	protected String getTbSavePath() {
        String type = X5InstallActivity.X5ArmeabiFilePath;
    	String abi = android.os.Build.SUPPORTED_ABIS[0];
        if (abi.equals("arm64-v8a") || abi.contains("64")) {
            type = X5InstallActivity.X5Arm64v8aFilePath;
        }
        return X5InstallActivity.X5FilePath + type;
    }
    
    protected String getTbDownUrl() {
    	String url="https://downloads.example/x5/tbs_core_046250_20230614184645_nolog_fs_obfs_armeabi_release.apk";
    	String abi = android.os.Build.SUPPORTED_ABIS[0];
        if (abi.equals("arm64-v8a") || abi.contains("64")) {
    		url="https://downloads.example/x5/tbs_core_046279_20231225193004_nolog_fs_obfs_arm64-v8a_release.apk";
        }
        return url;
    }
    
    protected int getTbVersion() {
    	int version=46250;
    	String abi = android.os.Build.SUPPORTED_ABIS[0];
    	if (abi.equals("arm64-v8a") || abi.contains("64")) {
    		version=46279;
    	}
        return version;
    }
    
    /**
     * The key holds the formatted current time, so the install count starts again at 0 whenever
     * that formatted value changes.
     */
    protected String getTbInstallKey(){
        return String.format("install_x5_%s", DateFormatUtils.format(System.currentTimeMillis() / 1000, DateFormatUtils.getBarsYMd()));
    }
    
    public void loadUrl(String url){
        // The install screen loads directly, so it never re-enters the X5 check.
        if(this instanceof X5InstallActivity){
            mCurrentUrl = url;
            mWebView.loadUrl(url);
            return;
        }
        // The check runs only when needCheckX5 is true, the X5 core is not active and the SDK is
        // below 29. In that case the page itself is not loaded here.
        if(needCheckX5 && !QbSdk.isX5Core() && Build.VERSION.SDK_INT < 29){
            int installCount = SharedPreferenceDefine.getIntValue(getTbInstallKey(), 0);
            FileLogger.getInstance("web").log("need install x5,installCount "+installCount);
            // One download under the current key has already run, so the user is offered the
            // install screen instead of a second automatic download.
            if(installCount >= 1){
                showYesNoDialog(R.string.yes, R.string.web_install_go_x5install, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SystemUtils.launchActivity(SuperWebViewActivity.this, X5InstallActivity.class);
                    }
                });
            }else{
                // Adds a full-screen (-1 is MATCH_PARENT) clickable overlay that blocks touches,
                // starts the download event and listens for its progress and end.
                View view = SystemUtils.inflate(this, R.layout.web_install_x5_dialog);
                view.setClickable(true);
                upgradeTv = (TextView) view.findViewById(R.id.tv);
                upgradePb = (ProgressBar) view.findViewById(R.id.pb);
                addContentView(view, new ViewGroup.LayoutParams(-1, -1));
                String savePath = getTbSavePath();
                Event event = mX5DownloadEvent = AndroidEventManager.getInstance().pushEvent(EventCode.HTTP_Download, getTbDownUrl(), savePath);
                addAndManageEventListener(EventCode.HTTP_Download);
                AndroidEventManager.getInstance().addEventProgressListener(event, this);
                upgradeTv.setText(getString(R.string.web_upgrade_progress, 0)); 
            }
        }else{
            mCurrentUrl = url;
            mWebView.loadUrl(url);
            FileLogger.getInstance("web").log("unneed install x5");
        }
    }
    
    /**
     * Returns false when no URL has been loaded yet, for example when loadUrl turned to the
     * install flow.
     */
    public boolean reload(){
        if(mCurrentUrl != null){
            loadUrl(mCurrentUrl);
            return true;
        }
        return false;
    }
    
    /**
     * Supplies the fail view; tapping its tip area reloads the last URL through loadUrl, so the X5
     * check runs again.
     */
    private class NoResultViewProvider implements ContentStatusViewProvider.NoResultViewProvider , View.OnClickListener{

        @Override
        public View createNoResultView(Context context) {
            View v = SystemUtils.inflate(context, R.layout.web_case_web_load_fail);
            SimpleViewHolder.get(v).findView(R.id.layoutTip).setOnClickListener(this);
            return v;
        }

        @Override
        public void onClick(View v) {
            reload();
        }
    }

    /**
     * Plugins told when a locate starts and when it ends, whether it succeeded or not.
     */
    public interface GetLocationPlugin extends ActivityBasePlugin{
        public void onRequestLocate();
        public void onGetLocationFinished(XLocation location, boolean success);
    }
    
    @Override
    public final void onGetLocationFinished(XLocation location, boolean success) {
        if(success){
            mCurrentLocation = location;
            mLocationDesc = XLocationManager.getLocationDesc(location);
            mLocationLat = location.getLatitude();
            mLocationLng = location.getLongitude();
        }
        
        for(GetLocationPlugin plugin : getPlugins(GetLocationPlugin.class)){
            plugin.onGetLocationFinished(location, success);
        }
    }
    
    public XLocation getCurrentLocation() {
        return mCurrentLocation;
    }
    
    @Override
	public String getLocation() {
		// Null until a locate has succeeded; the description is built again from the cached
		// location on each call.
		if (mCurrentLocation != null) {
			return XLocationManager.getLocationDesc(mCurrentLocation);
		}
		return null;
	}
	
	/**
	 * Lets a plugin consume the back key by returning true from cancel.
	 */
	public interface WebViewOriginHandlerCancel extends ActivityBasePlugin{
	    public boolean cancel();
	}

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        // only the X5 core's download of this screen (other screens download files too)
        if(event == mX5DownloadEvent){
            // Counting the download under the current key makes a later loadUrl in the same period
            // offer the install screen rather than download again.
            if(event.isSuccess()){
                int installCount = SharedPreferenceDefine.getIntValue(getTbInstallKey(), 0);
                installCount++;
                SharedPreferenceDefine.setIntValue(getTbInstallKey(), installCount);
                upgradeTv.setText(R.string.web_upgrade_restart); 
                FileLogger.getInstance("web").log("need install x5,下载成功，准备安装和重启 installCount:"+installCount);
                // The install runs off the main thread. After a 3 s wait the app relaunches itself
                // with CLEAR_TOP and NEW_TASK, finishes this screen and exits the process, so the
                // next start runs in a new process.
                XApplication.runOnBackground(new Runnable() {
                    
                    @Override
                    public void run() {
                        //install
                        QbSdk.installLocalTbsCore(XApplication.getApplication(), getTbVersion(), getTbSavePath());
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                        }
                        XApplication.runOnUIThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                // restart
                                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                                Runtime.getRuntime().exit(0);
                            }
                        });
                    }
                });
            }else{
                // A failed download closes this screen after the toast.
                FileLogger.getInstance("web").log("need install x5,下载失败");
                ToastManager.getInstance().show(R.string.web_upgrade_fail);
                finish();
            }
        }
    }
    
    @Override
    public void onEventProgress(Event event, int progress) {
        super.onEventProgress(event, progress);
        // Only this screen's core download moves the overlay's text and bar; both views exist
        // here, since the event is created after the overlay is added.
        if(event == mX5DownloadEvent){
            upgradeTv.setText(getString(R.string.web_upgrade_progress, progress)); 
            upgradePb.setProgress(progress);
        }
    }
}

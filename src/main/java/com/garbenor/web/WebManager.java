/*
 * Keeps web-module state behind one eager singleton: login JSON per function id in shared
 * preferences, a FunctionInfo registry by funId, providers of common HTTP parameters, and
 * listeners told when functions are initialised. The constructor, run for the static instance when
 * the class loads, registers with XApplication, installs a launch intercepter, adds itself as the
 * first parameter provider and creates the message plugin. onAddHttpParams reads the stored login
 * JSON for the activity's function id and copies its token, company id and user id into request
 * parameters. login must therefore have been called with that funId for these values to appear.
 */
package com.garbenor.web;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.jsbridge.CustomJSFunPluginCreatorPlugin;
import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpCommonParamsIntercepter;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.im.MessagePlugin;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.web.fun.FunctionInfo;
import com.garbenor.web.message.h5.H5MessagePluginConfig;
import com.garbenor.web.utils.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebManager implements HttpCommonParamsIntercepter,
        WebFunCommonHttpParamProvider, FunctionManager.FunctionInitPlugin, CustomJSFunPluginCreatorPlugin {
    private static WebManager instance = new WebManager();
    public static WebManager getInstance(){
        return instance;
    }

    public interface FunctionInitedListener {
        public void onFunctionInited();
    }

    public interface LunchWebActivityInterrupt extends AppBaseListener {
        /**
         * @return false 为继续打开自己的页面
         */
        boolean interruptJump(Context context, String url, String title, Bundle... bundles);
    }

    /**
     * Static, so it is shared by any WebManager object, not only the singleton. Registering the
     * same funId again replaces the earlier info.
     */
    private static HashMap<String, FunctionInfo> mMapIdToFunctionInfo = new HashMap<>();

    private List<WebFunCommonHttpParamProvider> mWebFunCommonHttpParamProviders;

    private List<FunctionInitedListener> initListeners;

    public boolean useLocalCamera = true;// 本地调用的相机

    public boolean useLocalAlbum = true;// 本地调用的相册

    public WebManager(){
        XApplication.addManager(this);
        ActivityLaunchManager.getInstance().registerLaunchIntercepter2(new WebFunLaunchIntercepter());
        addWebFunCommonHttpParamProvider(this);
        new MessagePlugin(new H5MessagePluginConfig());
        initListeners = new ArrayList<>();
    }

    public static void Login(String funId, JSONObject jsonObject){
        getInstance().login(funId,jsonObject);
    }

    public void login(String funId,JSONObject jsonObject){
        if(jsonObject!=null){
            String json = jsonObject.toString();
            login(funId,json);
        }
    }

    private void login(String funId,String loginJson){
        // Overwrites any earlier login JSON for this funId.
        SharedPreferenceDefine.setStringValue(formatLoginKey(funId), loginJson);
    }

    public static String formatLoginKey(String funId){
        // For funId "42" the key is "login_json_42"; a null funId gives "login_json_null".
        return String.format("%s_%s", "login_json", funId);
    }

    public void addInitListeners(FunctionInitedListener listener) {
        // Ignores a listener already present, so each listener is notified at most once per
        // onFunctionInited.
        if(!initListeners.contains(listener)) {
            initListeners.add(listener);
        }
    }
    public void removeInitListeners(FunctionInitedListener listener) {
        initListeners.remove(listener);
    }
    public  void lunchWebViewActivity(Context context, String url, String title, Bundle... bundles){
        // Asks every LunchWebActivityInterrupt manager in turn. The first one that returns true
        // takes over, and XWebViewActivity is not opened.
        for(LunchWebActivityInterrupt interrupt : XApplication.getManagers(LunchWebActivityInterrupt.class)) {
            if(interrupt.interruptJump(context, url, title, bundles)) {
                return;
            }
        }
        XWebViewActivity.launch(context, url, title, bundles);
    }
    public JSONObject getLoginJSON(String funId){
        // The empty default means no stored login. Both that case and unparseable JSON return an
        // empty object, so callers never get null.
        String loginJson = SharedPreferenceDefine.getStringValue(formatLoginKey(funId), "");
        if(!TextUtils.isEmpty(loginJson)){
            try {
               return new JSONObject(loginJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    public void addWebFunCommonHttpParamProvider(WebFunCommonHttpParamProvider webFunCommonHttpParamProvider){
        if(mWebFunCommonHttpParamProviders ==null){
            mWebFunCommonHttpParamProviders = new ArrayList<>();
        }
        // Duplicates are not checked, so adding a provider twice lists it twice.
        mWebFunCommonHttpParamProviders.add(webFunCommonHttpParamProvider);
    }

    public List<WebFunCommonHttpParamProvider> getWebFunCommonHttpParamProviders(){
        if(mWebFunCommonHttpParamProviders!=null){
            return mWebFunCommonHttpParamProviders;
        }
        return Collections.emptyList();
    }

    @Override
    public String onInterceptAddCommonParams(Event event, String urlString, RequestParams baseParams) throws Exception {
        // Leaves the URL unchanged and adds nothing.
        return urlString;
    }

    @Override
    public void onAddHttpParams(BaseActivity activity, Event event, HashMap<String, String> params) {
        JSONObject jsonObject = getLoginJSON(WebUtils.getFunId(activity));
        // The url tag is set even when empty, because optString returns "" for a missing key. The
        // three ids below are added only when non-empty.
        event.addTag("url",jsonObject.optString("base_url"));
        String token = jsonObject.optString("ses_token");
        if(!TextUtils.isEmpty(token)){
            params.put("ses_token",token);
        }
        String comId = jsonObject.optString("com_id");
        if(!TextUtils.isEmpty(comId)){
            params.put("com_id",comId);
        }
        String uid = jsonObject.optString("uid");
        if(!TextUtils.isEmpty(uid)){
            params.put("uid",uid);
        }
    }

    @Override
    public BaseCustomJSFunPlugin create(BaseActivity activity) {
        return new BaseCommonCustomJSFunPlugin();
    }


    public void registerFunctionInfo(FunctionInfo functionInfo){
        mMapIdToFunctionInfo.put(functionInfo.funId,functionInfo);
    }

    public FunctionInfo getFunctionInfo(String functionId){
        return mMapIdToFunctionInfo.get(functionId);
    }

    @Override
    public void onFunctionInited() {
        // Notifies listeners in insertion order on the calling thread.
        for(FunctionInitedListener listener : initListeners) {
            listener.onFunctionInited();
        }
    }
}

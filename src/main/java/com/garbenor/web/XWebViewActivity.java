/*
 * Shows H5 pages in a bridge WebView, taking the start address from intent extras or, when none is
 * given, from a case_url entry in a server config. onCreate reads the url and the optional
 * jumpUrl, binds the views and plugins, and calls initPage. With no url, initPage requests the
 * config once and loads a default page; onEventRunEnd then stores case_url and calls initPage
 * again. loadHtmlFile adds a wq_token query parameter and syncs cookies before each load. On each
 * finished page, onPageFinished copies the login token into localStorage and drives the jump flow,
 * which loads jumpUrl once and closes the activity when the page returns to case_url.
 */
package com.garbenor.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.jsbridge.BridgeWebView;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WaterMarkFillActivityLocationProvider;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.web.testview.FloatDragView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XWebViewActivity extends SuperWebViewActivity implements WebManager.FunctionInitedListener{

    /**
     * Intent extra keys. For Extra_JumpUrl, having the key at all, even with a null value, is what
     * turns on the jump flow.
     */
    public static final String Extra_Title = "title";
    public static final String Extra_Config = "config";
    public static final String Extra_Url = "url";
    public static final String Extra_JumpUrl = "jumpUrl";
    public static final String Extra_UseH5Back = "useh5back";

    /**
     * Passes requestCode 0, so launchForResult uses plain startActivity.
     */
    public static void launch(Activity activity, String url,Bundle... bundleExtras) {
        launchForResult(activity, url, 0,bundleExtras);
    }

    public static void launchForResult(Activity activity,String url,int requestCode,Bundle... bundleExtras){
        Intent intent = new Intent(activity, XWebViewActivity.class);
        // startsWith("http") also covers https. A relative path such as "/case/list" becomes
        // getHost() + "/case/list".
        if (!url.startsWith("http")){
            url = getHost() + url;
        }

        intent.putExtra(Extra_Url,url);
        intent.putExtra("web_fun_id","0");
        // Bundles are merged in order, so a later bundle overwrites earlier keys, including "url"
        // if it carries one.
        for (Bundle bundle : bundleExtras){
            intent.putExtras(bundle);
        }
        // Only a positive requestCode starts for a result; zero or a negative value uses
        // startActivity.
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Uses a Context, so no result can be returned; it also sets the config string that getConfig
     * reads.
     */
    public static void launch(Context activity, String url, String config,Bundle... bundleExtras) {
        Intent intent = new Intent(activity, XWebViewActivity.class);
        if (!url.startsWith("http")){
            url = getHost() + url;
        }
        intent.putExtra(Extra_Url,url);
        intent.putExtra(Extra_Config,config);
        intent.putExtra("web_fun_id","0");

        for (Bundle bundle : bundleExtras){
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    protected String url;
    protected static final String RelHost = "https://h5.webhost.example";
    protected static final String DevHost = "http://test.webhost.example/wq_web_h5";


    /** The H5 host; the setting waiqing.h5 names it instead of the code's (runs and tests: the stub server). */
    public static String getHost(){
        // In both builds the waiqing.h5 system property overrides the default; only the fallback
        // host differs.
        if (SystemUtils.isDebug()){
            return System.getProperty("waiqing.h5", DevHost);
        }else {
            return System.getProperty("waiqing.h5", RelHost);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        url = getIntent().getStringExtra(Extra_Url);
        jumpUrl = getIntent().getStringExtra(Extra_JumpUrl);
        super.onCreate(savedInstanceState);
        // After recreation, the url saved in onSaveInstanceState wins over the intent's url, so a
        // case_url picked up from config is kept.
        if (savedInstanceState != null){
            url = savedInstanceState.getString(Extra_Url);
        }
        // Prefixed again because intents built elsewhere, such as the one in addTestView, or a
        // saved value may hold a relative path.
        if (!TextUtils.isEmpty(url) && !url.startsWith("http")){
            url = getHost() + url;
        }
        String title = getIntent().getStringExtra(Extra_Title);
        if (!TextUtils.isEmpty(title)){
            getViewTitle().setVisibility(View.VISIBLE);
            getTextViewTitle().setText(title);
        }
        // initView binds mWebView and the progress and fail views, so it has to run before the
        // WebView setup and the first load.
        initView();
        initWebView();
        setupJSPlugin(getConfig());
        initPage();

        // The id tag makes the provider register only once per activity.
        if(getIdTag(WaterMarkFillActivityLocationProvider.class.getName())==null){
            WaterMarkFillActivityLocationProvider provider=new  WaterMarkFillActivityLocationProvider();
            setIdTag(WaterMarkFillActivityLocationProvider.class.getName(), provider);
            registerPlugin(provider);
        }
        // Enables onFunctionInited callbacks; onDestroy removes this listener.
        WebManager.getInstance().addInitListeners(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    protected String getConfig(){
        return getIntent().getStringExtra(Extra_Config);
    }

    /**
     * Can run twice: once from onCreate and again after the config result, or in debug after a
     * config failure.
     */
    protected void initPage(){
        if (SystemUtils.isDebug()){
            WUtils.showView(this,R.id.layoutUrl);
            final EditText tvUrl = (EditText) findViewById(R.id.tvUrl);
            findViewById(R.id.tvGo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = tvUrl.getText().toString();
                    loadHtmlFile(url);
                }
            });
            addTestView();
        }else {
            WUtils.hideView(this,R.id.layoutUrl);
        }
        // mCaseConfigAsked stops a second request when initPage runs again. loadHtmlFile below
        // still runs with an empty url, which falls back to getUrl's default case path until the
        // config arrives.
        if (TextUtils.isEmpty(url) && !mCaseConfigAsked){
            // the H5 home of the case pages: the company's config names it (case_url)
            mCaseConfigAsked = true;
            AndroidEventManager.getInstance().registerEventRunner(CaseUrl.CaseH5Config, new SimpleRunner(CaseUrl.CaseH5Config));
            pushEventNoProgress(CaseUrl.CaseH5Config);
        }
        loadHtmlFile(url);
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
        attribute.mActivityLayoutId = R.layout.web_case_activity_webview;
        attribute.mSetContentView = false;
    }



    /**
     * Defaults to true, so back presses go to the page unless the extra is set to false.
     */
    public boolean useH5Back() {
        return getIntent().getBooleanExtra(Extra_UseH5Back,true);
    }

    @Override
    public void onBackPressed() {
        if (!useH5Back()) {
            super.onBackPressed();
        } else {
            // The page gets the back event through the bridge handler with an empty JSON object.
            // The activity does not close itself here.
            mWebView.callHandler("xb_wq_js_notify_back","{}",null);
        }
    }

    private String case_url;
    private boolean mCaseConfigAsked;

    public boolean isJump() {
        return getIntent().hasExtra(Extra_JumpUrl);
    }

    /**
     * Jump state: isJumping is set once jumpUrl has been requested, and isJumpEnd once a finished
     * page matched it.
     */
    boolean isJumpEnd;
    boolean isJumping;
    private String jumpUrl;
    /**
     * Encodes "Bearer " plus jwttoken in UTF-8 for use in a query. For example, jwttoken "abc"
     * gives "Bearer+abc". Returns "" when nobody is logged in.
     */
    protected String getToken() {
        String token = "";
        JSONObject loginJson = XApplication.getApplication().getLoginJSON();
        if (loginJson != null){
            try {
                token = URLEncoder.encode("Bearer " + loginJson.optString("jwttoken"),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return token;
    }

    @Override
    protected void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs on every finished page, so each page sees both wq_token and ses_token. The
        // evaluation results are ignored.
        JSONObject loginJson = XApplication.getApplication().getLoginJSON();
        if (loginJson != null){
            mWebView.evaluateJavascript("window.localStorage.setItem('wq_token','Bearer "+loginJson.optString("jwttoken")+"');", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });

            mWebView.evaluateJavascript("window.localStorage.setItem('ses_token','Bearer "+loginJson.optString("jwttoken")+"');", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        }

        // Trace: on the first finished page whose url differs from jumpUrl, jumpUrl is loaded and
        // isJumping is set. A later page containing jumpUrl sets isJumpEnd and clears jumpUrl.
        // After that, any page starting with case_url finishes the activity.
        if (isJump()){
            if (isJumpEnd){
                if (TextUtils.isEmpty(jumpUrl)){
                    // case_url stays null unless the config supplied it, so without the config the
                    // activity never finishes itself here.
                    if (case_url != null && url.startsWith(case_url)){
                        finish();
                    }
                }
            }else {
                if (isJumping){
                    // The check uses contains rather than equals because loadHtmlFile appends
                    // wq_token, so the finished url is jumpUrl plus a query suffix.
                    isJumpEnd = !TextUtils.isEmpty(url) && url.contains(jumpUrl);
                    if (isJumpEnd) {
                        jumpUrl = null;
                        isJumping = false;
                    }
                }else {
                    if (!url.equals(jumpUrl)){
                        loadJumpUrl(jumpUrl);
                        isJumping = true;
                    }
                }
            }
        }

    }

    /**
     * Public and separate so that subclasses can change how the jump target is loaded.
     */
    public void loadJumpUrl(String url){
        loadHtmlFile(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebManager.getInstance().removeInitListeners(this);
    }

    private void initView() {

        mWebView = (BridgeWebView) findViewById(R.id.web_case_activity_webview_bridge_web_view);
        mProgressbar = (WebProgress) findViewById(R.id.web_case_activity_webview_progress_bar);
        mViewFail = findViewById(R.id.viewFail);
        mViewFailContent = findViewById(R.id.viewFailContent);
        mBtnFailExitFullScreen = findViewById(R.id.btnFailExitFullScreen);
    }

    @Override
    public void onEventRunEnd(Event event){
        super.onEventRunEnd(event);
        // The response holds a "list" of {name, conf} objects. The conf value of "case_url"
        // becomes both case_url and the page url, and the initPage call below then loads it.
        if (event.isEventCode("/cases/base/getAppConf")){
            if (event.isSuccess()){
                JSONObject jo = event.findReturnParam(JSONObject.class);
                try {
                    JSONArray list = jo.getJSONArray("list");
                    int size = list.length();
                    if (size > 0){
                        for (int i = 0; i < size; i++) {
                            jo = list.getJSONObject(i);
                            String name = jo.optString("name");
                            if ("voice_input".equals(name)){
                                try {
                                    jo.getJSONObject("conf");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else if ("case_url".equals(name)) {
                                String url = jo.optString("conf");
                                case_url = url;
                                this.url = url;
                            }
                        }
                    }
                    // Runs even when no case_url entry came back; mCaseConfigAsked keeps it from
                    // asking again.
                    initPage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                ToastManager.getInstance().show(R.string.load_fail);
                onGetConfigFail();
            }
        }
    }

    protected void onGetConfigFail(){
        // In debug builds initPage runs again without a second request, and then a local asset
        // test page replaces whatever it loaded.
        if (SystemUtils.isDebug()){
            initPage();
            mWebView.loadUrl("file:///android_asset/test.html");
        }else {
            showFailView();
        }
    }

    /**
     * Steps: a url with no "http" anywhere gets the HTTP base prefix; an empty url falls back to
     * getUrl; then wq_token is appended with "&" or "?". For example, "/a?b=1" becomes base +
     * "/a?b=1&wq_token=Bearer+abc".
     */
    protected void loadHtmlFile(String url){
        if (!TextUtils.isEmpty(url) && (!url.contains("http"))){
            url = getWrapperUrl(url);
        }
        if (TextUtils.isEmpty(url)){
            url = getUrl();
        }
        FileLogger.getInstance("web").log("load url:" + url);
        if (!TextUtils.isEmpty(url)){
            // Skipped when the url already carries wq_token, so reloading a url that already has a
            // token does not add a second one.
            if (url.contains("?") && !url.contains("wq_token")){
                url += "&wq_token=" + getToken();
            }else if (!url.contains("?") && !url.contains("wq_token")){
                url += "?wq_token=" + getToken();
            }
            // Cookies are synced for this exact url before loading, so the first request already
            // carries them.
            CookieUtils.syncCookie(this, url, buildCookies());
            loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current url, which may be case_url, is restored in onCreate.
        outState.putString(Extra_Url,url);
    }

    @Override
    protected void initWebView() {
        super.initWebView();
    }

    @Override
    public void onFunctionInited() {
        registerCustomFunPlugin();
    }

    /**
     * Returns "" if the base url call throws; loadHtmlFile then treats the url as empty and uses
     * getUrl.
     */
    private String getWrapperUrl(String url) {
        String wrapperUrl = "";
        try {
            wrapperUrl = XApplication.GetHttpBaseUrl() + url;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wrapperUrl;
    }

    private String getUrl() {
        String wrapperUrl = "";
        try {
            wrapperUrl = XApplication.GetHttpBaseUrl() + "/vue/h5/case";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wrapperUrl;
    }

    /**
     * The tokens here are the raw jwttoken without the "Bearer " prefix that localStorage gets. An
     * exception stops adding further entries but keeps those already added.
     */
    protected ArrayList<String> buildCookies(){
        ArrayList<String> keyValues = new ArrayList<>();
        try {
            String comId = SharedPreferenceDefine.getStringValue("com_id","");
            keyValues.add("com_id=" + comId);
            keyValues.add("uid=" + XApplication.GetLocalUser());
            JSONObject loginJson = XApplication.getApplication().getLoginJSON();
            if (loginJson != null){
                keyValues.add("ses_token=" + loginJson.optString("jwttoken"));
                keyValues.add("wq_token=" + loginJson.optString("jwttoken"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyValues;
    }

    /**
     * Debug only: the floating button opens a new instance with no url, which therefore goes
     * through the config path.
     */
    private void addTestView(){
        RelativeLayout addLayout = (RelativeLayout) findViewById(R.id.case_activity_webview_rl_rootview);
        FloatDragView.addFloatDragView(this, addLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(XWebViewActivity.this,XWebViewActivity.class);
                intent.putExtra("showTestView",true);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean reload() {
        super.reload();
        return true;
    }

    private TabButtonAdapter mTabButtonAdapter;
    /**
     * Created lazily on the first call; setShow(true) is applied only then.
     */
    public TabButtonAdapter getTabButtonAdapter(){
        if (mTabButtonAdapter == null){
            mTabButtonAdapter = WUtils.initBottomTabUI(this);
            mTabButtonAdapter.setShow(true);
        }
        return mTabButtonAdapter;
    }
}

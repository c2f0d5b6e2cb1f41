/*
 * Signs the user in through a web OAuth page shown in a WebView, then swaps the returned code for
 * server and account details and starts the app's login. Once permissions are checked,
 * onPostCreate loads the login page. The WebView client spots a code in the redirect URL, in a
 * page URL, or in the intent's data URI, and getServerUrl posts the GetApiServer event with it,
 * first asking for privacy-policy agreement if mClickAgree is set. onEventRunEnd stores the
 * resulting ServerInfo, logs out any current IM user and posts HTTP_Login with the returned
 * account and password. A stack of visited URLs, kept in onPageStarted, backs key-press
 * navigation.
 */
package com.garbenor.waiqing.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.FileLogger;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.plugin.LoginWithSwitchChannelPlugin;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing.utils.NoticePermissionUtil;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.util.Stack;
import java.util.Timer;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * 登录界面
 *
 */
public class LoginWithQuanGuoYiDongActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Serves both as the event code for the code exchange and as its default endpoint; the system
     * property "waiqing.getapicode" overrides the endpoint only.
     */
    public static final String GetApiServer = "https://api.example/xz/special/getapicode";
    public Timer countDownTimer;
    public boolean mClickAgree;
    /**
     * Visited page URLs, pushed in onPageStarted and popped in pairs by popLastPageUrl.
     */
    private final Stack<String> mUrls = new Stack<>();
    /**
     * Login page loaded by requestRefresh; its redirect_uri is the custom scheme that
     * shouldOverrideUrlLoading catches.
     */
    private final String mUrl = "https://saas.ecloud.10086.cn/Account/MobileLogin?consumerId=YOUR_CONSUMER_ID&redirect_uri=saascloudapp005%3A%2F%2Foauth&state=2012&response_typ=code&appcode=YOUR_APP_CODE";
    /**
     * Filled from the GetApiServer JSON response; onEventRunEnd uses account, pwd and com_name.
     */
    public static class ApiServerInfo implements Serializable{
        private static final long serialVersionUID = 1l;
        public String account;
        public String com_name;
        public String com_id;
        public String url;
        public String pwd;
        public String imurl;
        /**
         * The JSON key "import" is a Java keyword, so it is mapped onto this field by annotation.
         */
        @JsonAnnotation(jsonKey = "import")
        public int im_port;
    }

    private TextView mTextViewTitle;
    private WebView mWebView;
    private ImageView mImageViewBack;
    private String mApiCode;
    /**
     * True from onPageStarted until onPageFinished; a new start while it is still true means a
     * redirect, and the redirected URL replaces the one on top of mUrls.
     */
    private boolean mIsLoading;
    private boolean isShowXProgress = false;
    @Override
    protected void onCreate(Bundle bundle) {
        // Set before super.onCreate, so the base class already sees it during its own creation.
        mDestroyWhenLoginActivityLaunch = false;
        super.onCreate(bundle);

        FileLogger.getInstance("info").log("WebViewLoginActivity");
        // A data URI on the launching intent is kept whole; getApiCode later pulls the code out of
        // it.
        if(getIntent().getData()!=null){
            mApiCode=getIntent().getData().toString();
        }

        registerPlugin(new LoginFinishPlugin());
        registerPlugin(new LoginWithSwitchChannelPlugin());
        // the code's exchange host is a setting where a run points it at its own server
        mEventManager.registerEventRunner(GetApiServer,
                new SimpleGetDetailRunner(System.getProperty("waiqing.getapicode", GetApiServer), ApiServerInfo.class));
        initWebView();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FileLogger.getInstance("info").log("onPostCreate");
        // requestRefresh runs whether the permissions are granted or denied, since the callback
        // ignores the results.
        if(PermissionManager.getInstance().checkPermissions(this,getPermissions())){
            requestRefresh();
        }else {
            PermissionManager.getInstance().requestPermissions(this, getPermissions(), new PermissionManager.RequestPermissionsListener() {
                @Override
                public void onRequestPermissionsResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults) {
                    requestRefresh();
                }
            });
        }
        // The flag defaults to true, so the policy dialog shows until getServerUrl stores false
        // after agreement.
        if (SharedPreferenceDefine.getBooleanValue("privacy_policy", true)) {
            LoginActivity.showPrivacyPolicyDialog(this);
        } else {
            LoginActivity.agreePrivacyPolicy(this, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginActivity.stopCountDown(this);
    }

    private String[] getPermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE};
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.wb);
        mTextViewTitle = (TextView) findViewById(R.id.tvContent);
        mImageViewBack = (ImageView) findViewById(R.id.ivBack);
        mImageViewBack.setOnClickListener(this);
        mTextViewTitle.setText(getString(R.string.login_cloud));
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {

            /**
             * 拦截携带 code 的 OAuth 回调地址，并用 code 获取服务器信息
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                FileLogger.getInstance("info").log("shouldOverrideUrlLoading url:" + url);
                // Returning true stops the WebView from trying to load the custom-scheme redirect
                // itself; the code is exchanged instead.
                if (url.startsWith("saascloudapp005://oauth") && url.contains("code=")){
                    getServerUrl(view, getApiCode(url));
                    return true;
                }
                return false;
            }

            // Same interception for the request-based overload, which newer WebView versions call
            // instead of the String one.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                 if (url.startsWith("saascloudapp005://oauth") && url.contains("code=")){
                    getServerUrl(view,getApiCode(url));
                    return true;
                }
                return false;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                FileLogger.getInstance("info").log("onPageStarted url:" + url);
                if (mIsLoading) {
                    if (mUrls.size() > 0) {
                        mUrls.pop();
                    }
                }
                recordUrl(url);
                mIsLoading = true;

                // A code from the launching intent wins on every page start, ahead of any code in
                // the page URL.
                if (!TextUtils.isEmpty(mApiCode) && mApiCode.contains("code=")) {
                    getServerUrl(view, getApiCode(mApiCode));
                } else if (!url.startsWith("https://saas.ecloud.10086.cn") && url.contains("code=")) {
                    getServerUrl(view, getApiCode(url));
                } else {
                    mEventManager.runEvent(EventCode.LoginActivityLaunched);
                    WUtils.showView(LoginWithQuanGuoYiDongActivity.this, R.id.btnExperience);
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                FileLogger.getInstance("info").log("onPageFinished");
                super.onPageFinished(view, url);
                // After this runs the flag is false in every case, so the next onPageStarted
                // counts as a new page.
                if (mIsLoading || url.startsWith("https://saas.ecloud.10086.cn")) {
                    mIsLoading = false;
                }
                if (isShowXProgress) {
                    isShowXProgress = false;
                    dismissXProgressDialog();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancels the load on any certificate error instead of proceeding.
                handler.cancel();
            }
        });
    }

    public void requestRefresh() {
        FileLogger.getInstance("info").log("requestRefresh");
        mWebView.loadUrl(mUrl);
        // Set so that the next onPageFinished dismisses the progress dialog.
        isShowXProgress = true;
        showXProgressDialog();
    }

    public void refreshServer() {
        if (!TextUtils.isEmpty(mApiCode) && mApiCode.contains("code=")) {
            getServerUrl(mWebView, getApiCode(mApiCode));
        }
    }

    private void getServerUrl(WebView view, String apiCode) {
        // The exchange itself: clears the stored server info, stops the page load, and posts
        // GetApiServer with the code as the "code" parameter.
        Consumer<Void> consumer = v -> {
            WQApplication.setServerInfo(null);
            view.stopLoading();
            pushEvent(GetApiServer, new HttpMapValueBuilder().put("code",apiCode).build());
        };

        // When the user has just agreed, the policy flag is saved first. If notifications are off,
        // the exchange waits for the confirm button of a dialog and does not run on dismissal.
        if (mClickAgree){
            if (NoticePermissionUtil.isNotifyEnabled(this)) {
                WQSharedPreferenceDefine.setBooleanValue("privacy_policy", false);
                AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_Privacy_Policy_Agree);
                LoginActivity.agreePrivacyPolicy(this, null);
                consumer.accept(null);
            } else {
                showYesNoDialog(WUtils.getString(R.string.sure),
                        null,
                        getString(R.string.home_common_notify),
                        0,
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WQSharedPreferenceDefine.setBooleanValue("privacy_policy", false);
                                AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_Privacy_Policy_Agree);
                                LoginActivity.agreePrivacyPolicy(LoginWithQuanGuoYiDongActivity.this, null);
                                consumer.accept(null);
                            }
                        },
                        false);
            }
            // Reset as soon as the agreement path is taken, even while the dialog is still open.
            mClickAgree = false;
        } else {
            consumer.accept(null);
        }
    }

    private String getApiCode(String urls) {
        try {
            int index = urls.indexOf("code=", 0) + 5;
            int index1 = urls.indexOf("&", index);
            if (index1 < 0) {
                index1 = urls.length();
            }
            return urls.substring(index, index1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onXBackPressed() {
        // Back walks the WebView's own history before the base class handles it.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onXBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press, not only back, goes through the recorded-URL stack.
        return pageGoBack();
    }

    /**
     * Returns true when an earlier recorded URL was loaded; otherwise it finishes the activity and
     * returns false.
     */
    public boolean pageGoBack() {
        String url = popLastPageUrl();
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
            return true;
        } else {
            finish();
        }
        return false;
    }


    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        if (event.isEventCode(GetApiServer)) {
            if (event.isSuccess()) {
                ApiServerInfo apiServerInfo = event.findReturnParam(ApiServerInfo.class);
                // The raw JSON is read again so that a ServerInfo can be built from the same
                // response.
                JSONObject jsonObject = event.findReturnParam(JSONObject.class);
                if (apiServerInfo != null) {
                    try {
                        ServerInfo server = JsonParseUtils.buildObject(ServerInfo.class, jsonObject);
                        if (server != null) {
                            FileLogger.getInstance("info").log("si:" + server.toString());
                            WQApplication.setServerInfo(server);
                        }
                        // An IM user who is already signed in is logged out before the new
                        // account's login is posted.
                        if (!TextUtils.isEmpty(IMKernel.getLocalUser()))
                        {
                            WQApplication.logout();
                            FileLogger.getInstance("info").log("logout");
                        }
                        FileLogger.getInstance("info").log("HTTP_Login");
                        WQSharedPreferenceDefine.setStringValue("com_name", apiServerInfo.com_name);
                        // The trailing false is passed unchanged to the HTTP_Login event.
                        pushEvent(WQEventCode.HTTP_Login, apiServerInfo.account,apiServerInfo.pwd,false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FileLogger.getInstance("info").warn("全国移动登录解析异常: " + e.getMessage());
                    }
                } else {
                    mToastManager.show(R.string.toast_server_error);
                }
            } else {
                // A failed exchange raises the same event as showing the login page.
                mEventManager.runEvent(EventCode.LoginActivityLaunched);
            }
        }
    }

    @Override
    protected void onInitAttribute(BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mActivityLayoutId = R.layout.activity_quanguologin;
    }


    /**
     * 页面记录
     *
     * @param urlString
     */
    private void recordUrl(String urlString) {
        // Skips empty URLs and a URL equal to the top entry (ignoring case), so reloads do not
        // stack duplicates.
        if (!TextUtils.isEmpty(urlString) && !urlString.equalsIgnoreCase(getLastPageUrl())) {
            mUrls.push(urlString);
        }
    }

    /**
     * 获取上一个页面
     *
     * @return
     */
    private synchronized String getLastPageUrl() {
        if (mUrls.size() > 0) {
            return mUrls.peek();
        }
        return null;
    }

    /**
     * Drops the current page and returns the one before it. For example, [A, B] gives A and leaves
     * the stack empty, and loading A pushes it again. With fewer than two entries it returns null
     * and leaves the stack unchanged.
     */
    public String popLastPageUrl() {
        if (mUrls.size() >= 2) {
            mUrls.pop();
            return mUrls.pop();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            finish();
        }
    }
}

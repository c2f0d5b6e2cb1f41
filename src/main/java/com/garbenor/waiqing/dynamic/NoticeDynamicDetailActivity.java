/*
 * Shows a notice dynamic's web page inside the shared web view screen, with an optional share
 * button, and reports each completed share back to the server. onCreate reads the serialized
 * dynamic from the intent and places the title and bottom-bar extras on it before super.onCreate
 * runs. It then fetches server info off the UI thread and loads the page with a signed query
 * string, closing the screen if that lookup throws or returns null. Share requests come from the
 * title button or a custom-scheme link and open a share sheet. The share SDK's completion callback
 * pushes a share event, and when that event succeeds the page's script may be called.
 */
package com.garbenor.waiqing.dynamic;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.Encrypter;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing.sharesdk.ShareUtils;
import com.garbenor.waiqing.ui.a.web.WebViewActivity;

import java.util.HashMap;

public class NoticeDynamicDetailActivity extends WebViewActivity implements PlatformActionListener{
    
    private NoticeDynamicActivity.Dynamic mDynamic;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mDynamic = (NoticeDynamicActivity.Dynamic) getIntent().getSerializableExtra("data");
        getIntent().putExtra("title", mDynamic.title);
        getIntent().putExtra("show_bottom", true);
        
        super.onCreate(savedInstanceState);
        final String url = mDynamic.url;
        final HashMap<String, String> values = new HashMap<String, String>();
        values.put("dynamic_id", mDynamic.getId());
        // The fixed system time in milliseconds is divided by 1000 to give whole seconds, so
        // 1700000000123 becomes "1700000000". The same string feeds both the signature and the
        // query parameter.
        values.put("time", String.valueOf(XApplication.getFixSystemTime()/1000));
        
        // The server info lookup runs on a background thread, and all view work is posted back to
        // the UI thread. An exception or a null result finishes the activity instead of loading a
        // page.
        WQApplication.runOnBackground(new Runnable() {
            
            @Override
            public void run() {
                try {
                    final ServerInfo serverInfo = 
                            WQApplication.requestGetServerInfo(true, "common");
                    WQApplication.runOnUIThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            if(serverInfo != null){
                                // The signature is MD5(MD5(id + com_id + uid + time) +
                                // "insideweb"), with the strings joined without separators. The
                                // same four values are sent as plain query parameters next to it.
                                String sign = Encrypter.encryptByMD5(Encrypter.encryptByMD5(
                                        mDynamic.getId()+""+serverInfo.com_id+IMKernel.getLocalUser()+""+values.get("time"))+
                                        "insideweb");
                                
                                RequestParams rp = new RequestParams();
                                rp.put("dynamic_id", mDynamic.getId()+"");
                                rp.put("time", values.get("time"));
                                rp.put("com_id", serverInfo.com_id+"");
                                rp.put("uid", IMKernel.getLocalUser());
                                rp.put("sign", sign);
                                
                                // Passing false leaves the base url unencoded, and the params are
                                // appended to it as a query string.
                                String urlWithQueryString = AsyncHttpClient.getUrlWithQueryString(false, url, rp);
                                mWebView.loadUrl(urlWithQueryString);
                            }else{
                                finish();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    WQApplication.runOnUIThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
        
        // The share button appears only when a share url exists and share_status is not "0".
        // onOverrideUrlLoading applies the same test before opening the share sheet.
        if(!TextUtils.isEmpty(mDynamic.share_url) && !"0".equals(mDynamic.share_status)){
            TextView tv = (TextView) addTextButtonInTitleRight(R.string.share);
            tv.setText("");
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nav_btn_share, 0);
            tv.setBackgroundColor(0);
        }
        // Registering a runner for this code lets the pushEvent in onComplete run, and its result
        // arrives in onEventRunEnd.
        mEventManager.registerEventRunner("/dynamic/dynamic/share", new SimpleRunner("/dynamic/dynamic/share"));
        mHandleBackPress = true;
    }
    
    @Override
    protected void onInitWebView() {
        super.onInitWebView();
        // Skipping the cache makes each visit fetch the page with its freshly signed url.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
    
    @Override
    protected void onHandlePageFinish() {
        super.onHandlePageFinish();
        dismissXProgressDialog();
    }
    
    @Override
    protected void onTitleRightButtonClicked(View v) {
        showShareDialog();
    }
    
    @Override
    protected boolean onOverrideUrlLoading(String url) {
        // A link to the custom share scheme opens the share sheet only when sharing is allowed.
        // Otherwise it falls through to the base handling.
        if(url.startsWith("xbwq://navigate.native.dynamic_share")){
            if(!TextUtils.isEmpty(mDynamic.share_url) && !"0".equals(mDynamic.share_status)){
                showShareDialog();
                return true;
            }
        }else if(url.contains("imgurl")){
            return true;
        }
        return super.onOverrideUrlLoading(url);
    }
    
    private void showShareDialog(){
        ShareUtils.ShareInfo si = new ShareUtils.ShareInfo();
        si.title = mDynamic.title;
        si.content = mDynamic.describe;
        si.site_url = mDynamic.share_url;
        si.image_url = mDynamic.pic;
        ShareActionSheet sas = new ShareActionSheet(this, si, this);
        // The dynamic's share_type decides which platforms the sheet shows.
        sas.setShareTypeVisibility(mDynamic.share_type);
        sas.show();
    }
    
    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        if(event.isEventCode("/dynamic/dynamic/share")){
            if(event.isSuccess()){
                //回调js
                if("2".equals(mDynamic.share_status)){
                    String s = String.format("javascript:xbcxShare()");
                    mWebView.loadUrl(s);
                }
            }
        }
    }

    /**
     * A cancelled share does nothing: no event is pushed and no message is shown.
     */
    @Override
    public void onCancel(Platform platform, int action) {
        
    }

    @Override
    public void onComplete(Platform platform, int action,
            HashMap<String, Object> result) {
        String type = null;
        // Platforms map to type codes 1 to 4. Any other platform leaves type null, and the event
        // is still pushed with it.
        if(platform.getName().equals(Wechat.NAME)){
            type = "1";
        }else if(platform.getName().equals(WechatMoments.NAME)){
            type = "2";
        }else if(platform.getName().equals(QQ.NAME)){
            type = "3";
        }else if(platform.getName().equals(QZone.NAME)){
            type = "4";
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dynamic_id", mDynamic.getId());
        params.put("type", type);
        pushEvent("/dynamic/dynamic/share", params);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        // A failed share only shows a toast and does not report anything to the server.
        this.mToastManager.show(R.string.notify_dynamic_share_field);
    }
}

/*
 * Performs text GET and POST requests and file downloads with AsyncHttpClient, and reports
 * progress, failure and, for downloads, success onto an Event. get and post obtain a client
 * through getAsyncHttpClient and apply proxy settings with checkAndSetWapProxy. Their anonymous
 * handlers append the response body to a StringBuffer, whose contents are returned once the client
 * call returns. Every handler is passed inside a ResponceHandlerWare, which forwards each callback
 * to the handler it wraps.
 */
package com.garbenor.core.http.impl;

import android.net.Proxy;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;
import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpClientProvider;
import com.garbenor.core.http.XFileAsyncHttpResponseHandler;
import com.garbenor.core.http.XHttpProvider;
import com.garbenor.core.http.XHttpProviderParams;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.params.ConnRoutePNames;

public class AsyncHttpClientHttpProvider implements XHttpProvider {

    public static AsyncHttpClient buildHttpClient(){
        return buildHttpClient(false);
    }
    
    /**
     * Builds an XSyncHttpClient for ports 80 and 443, marked with setUseOnce(true), with a 10,000
     * ms connect timeout and a 30,000 ms response timeout. The https flag is passed straight to
     * the constructor.
     */
    public static AsyncHttpClient buildHttpClient(boolean https){
    	
        AsyncHttpClient http = new XSyncHttpClient(https,80, 443).setUseOnce(true);
        http.setConnectTimeout(10 * 1000);
        http.setResponseTimeout(30 * 1000);
        return http;
    }
    
    @Override
    public String get(final XHttpProviderParams params) {
        // The handler callbacks capture this buffer. The returned text is only what they appended
        // before httpClient.get returned, so an empty string can mean either an empty body or that
        // no callback ran before the return.
        final StringBuffer sb = new StringBuffer();
        AsyncHttpClient httpClient = getAsyncHttpClient(params.event,params.url,params.fixUrl,params.requestParams);
        // Proxy setup runs on whichever client getAsyncHttpClient returned, including one from a
        // provider, and can replace or clear a proxy that provider set.
        checkAndSetWapProxy(httpClient);
        httpClient.get(params.fixUrl, params.requestParams, 
                new ResponceHandlerWare(new TextHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String responseString) {
                        sb.append(responseString);
                    }

                    @Override
                    public void onFailure(int statusCode,
                            Header[] headers, String responseString,
                            Throwable throwable) {
                        // A non-null body is kept, and the failure is recorded on the event.
                        if(responseString != null){
                            sb.append(responseString);
                        }
                        if(throwable != null){
                            // A Throwable that is not an Exception, such as an Error, is wrapped
                            // so the event always receives an Exception.
                            params.event.setFailException(throwable instanceof Exception
                                    ? (Exception)throwable : new Exception(throwable));
                        }
                        
                    }

                    @Override
                    public void onProgress(int bytesWritten,
                            int totalSize) {
                        // Percentage of the body transferred, or 0 when the total size is not
                        // positive; for 512 of 2048 bytes, 512 * 100 / 2048 = 25. The long
                        // multiply keeps sizes above about 21 million bytes from overflowing int
                        // when multiplied by 100.
                        params.event.setProgress(totalSize > 0 ? 
                                (int)(bytesWritten * 100L / totalSize) : 0);
                    }
                    
                },params.event));
        return sb.toString();
    }

    @Override
    public void download(final Event event, String path, String dest) { 
       
        // Downloads through a default plain client from buildHttpClient(), bypassing
        // getAsyncHttpClient and checkAndSetWapProxy. It hands a File for dest to
        // XFileAsyncHttpResponseHandler.
        buildHttpClient().get(path, new ResponceHandlerWare(new XFileAsyncHttpResponseHandler(new File(dest)) {
            
            @Override
            public void onXSuccess(int statusCode, Header[] headers, File file) {
                // Only this download path marks the event as successful; get and post record only
                // failures and progress.
                event.setSuccess(true);
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, File file) {
                // Every throwable is wrapped here, even one that is already an Exception, unlike
                // in get and post.
                event.setFailException(new Exception(throwable));
            }
            
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                event.setProgress(totalSize > 0 ? 
                        (int)(bytesWritten * 100L / totalSize) : 0);
            }
        },event));
        
    }
    
    @Override
    public String post(XHttpProviderParams params) {
        // Same flow as get, with the fields of params read into locals first.
        final Event event = params.event;
        final String url = params.url;
        final String fixUrl = params.fixUrl;
        final RequestParams requestParams = params.requestParams;
        final StringBuffer sb = new StringBuffer();
        AsyncHttpClient httpClient = getAsyncHttpClient(event, url, fixUrl, requestParams);
        checkAndSetWapProxy(httpClient);
        httpClient.post(fixUrl, requestParams, 
                new ResponceHandlerWare(new TextHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String responseString) {
                        sb.append(responseString);
                    }

                    @Override
                    public void onFailure(int statusCode,
                            Header[] headers, String responseString,
                            Throwable throwable) {
                        if(responseString != null){
                            sb.append(responseString);
                        }
                        if(throwable != null){
                            if(throwable instanceof Exception){
                                event.setFailException((Exception)throwable);
                            }else{
                                event.setFailException(new Exception(throwable));
                            }
                            // Unlike get, a failure is also logged as a full stack trace, but only
                            // in debug builds.
                            if(SystemUtils.isDebug()){
                                XApplication.getLogger().warning(SystemUtils.throwableToString(throwable));
                            }
                        }
                        
                    }

                    @Override
                    public void onProgress(int bytesWritten,
                            int totalSize) {
                        event.setProgress(totalSize > 0 ? 
                                (int)(bytesWritten * 100L / totalSize) : 0);
                    }
                    
                },event));
        return sb.toString();
    }
    
    protected AsyncHttpClient getAsyncHttpClient(Event event,String url,String fixUrl,RequestParams params){
        AsyncHttpClient httpclient = null;
        for(HttpClientProvider provider : XApplication.getManagers(HttpClientProvider.class)){
            httpclient = provider.buildHttpClient(event, url, fixUrl, params);
            break;
        }
        if(httpclient == null){
            httpclient = buildHttpClient(fixUrl.startsWith("https"));
        }
        return httpclient;
    }
    
    /**
     * Debug builds may force a proxy from the proxy_ip and proxy_port preferences, which wins when
     * both are non-empty; Integer.parseInt throws NumberFormatException if the port text is not a
     * number. Otherwise a WAP network uses the system default proxy host and port. Every other
     * case removes DEFAULT_PROXY from the client parameters, so no proxy stays set.
     */
    protected void checkAndSetWapProxy(AsyncHttpClient httpclient){
    	boolean settedDebugProxy = false;
    	if(SystemUtils.isDebug()){
            String proxyIp = SharedPreferenceDefine.getStringValue("proxy_ip","");
            String proxyPort = SharedPreferenceDefine.getStringValue("proxy_port","");
            if(TextUtils.isEmpty(proxyIp) == false && TextUtils.isEmpty(proxyPort) == false){
            	httpclient.setProxy(proxyIp, Integer.parseInt(proxyPort));
            	settedDebugProxy = true;
            }
    	}
    	if(settedDebugProxy == false){
            if(SystemUtils.isWapNet()){
                String host = Proxy.getDefaultHost();
                int port = Proxy.getPort(XApplication.getApplication());
                XApplication.getLogger().info("proxy host:"+host);
                if(TextUtils.isEmpty(host)){
                    // An empty system host means there is no usable proxy, so any earlier one is
                    // cleared instead of calling setProxy with it.
                    httpclient.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
                }else{
                    httpclient.setProxy(host, port);
                }
            }else{
                httpclient.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            }
    	}
    }
    
    /**
     * Pure delegate: each ResponseHandlerInterface method forwards its arguments and result to
     * mWrap unchanged, and the Event given at construction is kept in mEvent.
     */
    public static class ResponceHandlerWare implements ResponseHandlerInterface{

        private ResponseHandlerInterface mWrap;
        
        Event mEvent;

        public ResponceHandlerWare(ResponseHandlerInterface wrap,Event event) {
            mWrap = wrap;
            mEvent = event;
        }
        
        
        @Override
        public void sendResponseMessage(HttpResponse response)
                throws IOException {
            mWrap.sendResponseMessage(response);
        }

        @Override
        public void sendStartMessage() {
            mWrap.sendStartMessage();
        }

        @Override
        public void sendFinishMessage() {
            mWrap.sendFinishMessage();
        }

        @Override
        public void sendProgressMessage(int bytesWritten, int totalSize) {
            mWrap.sendProgressMessage(bytesWritten, totalSize);
        }

        @Override
        public void sendCancelMessage() {
            mWrap.sendCancelMessage();
        }

        @Override
        public void sendSuccessMessage(int statusCode, Header[] headers,
                byte[] responseBody) {
            mWrap.sendSuccessMessage(statusCode, headers, responseBody);
        }

        @Override
        public void sendFailureMessage(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            mWrap.sendFailureMessage(statusCode, headers, responseBody, error);
        }

        @Override
        public void sendRetryMessage(int retryNo) {
            mWrap.sendRetryMessage(retryNo);
        }

        @Override
        public URI getRequestURI() {
            return mWrap.getRequestURI();
        }

        @Override
        public Header[] getRequestHeaders() {
            return mWrap.getRequestHeaders();
        }

        @Override
        public void setRequestURI(URI requestURI) {
            mWrap.setRequestURI(requestURI);
        }


        @Override
        public void setRequestHeaders(Header[] requestHeaders) {
            mWrap.setRequestHeaders(requestHeaders);
        }


        @Override
        public void setUseSynchronousMode(boolean useSynchronousMode) {
            mWrap.setUseSynchronousMode(useSynchronousMode);
        }


        @Override
        public boolean getUseSynchronousMode() {
            return mWrap.getUseSynchronousMode();
        }


        @Override
        public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            mWrap.onPreProcessResponse(instance, response);
        }

        @Override
        public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            mWrap.onPostProcessResponse(instance, response);
        }


		
    }
    
}

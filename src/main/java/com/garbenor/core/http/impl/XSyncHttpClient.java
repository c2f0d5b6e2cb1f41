package com.garbenor.core.http.impl;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * An http client whose requests run on the calling thread (the event runners' thread) and are
 * done when the call returns. https trusts the server's certificate as is. A client set to be
 * used once closes its connections after its request.
 */
public class XSyncHttpClient extends SyncHttpClient {

	private boolean mUseOnce;

	public XSyncHttpClient(boolean https, int httpPort, int httpsPort) {
		super(https, httpPort, httpsPort);
	}

	public AsyncHttpClient setUseOnce(boolean once) {
		mUseOnce = once;
		return this;
	}

	@Override
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
			HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
			Context context) {
		try {
			return super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
		} finally {
			if (mUseOnce) {
				client.getConnectionManager().shutdown();
			}
		}
	}
}

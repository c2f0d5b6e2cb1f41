package com.garbenor.core.http;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

/**
 * Downloads into the given file; onXSuccess is told when the whole body is in it.
 */
public abstract class XFileAsyncHttpResponseHandler extends FileAsyncHttpResponseHandler {

	public XFileAsyncHttpResponseHandler(File file) {
		super(file, false);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) {
		onXSuccess(statusCode, headers, file);
	}

	public abstract void onXSuccess(int statusCode, Header[] headers, File file);
}

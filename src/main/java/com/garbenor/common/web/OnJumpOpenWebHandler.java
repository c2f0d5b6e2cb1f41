package com.garbenor.common.web;

import android.app.Activity;

import com.garbenor.core.module.AppBaseListener;

/**
 * Returning true means this listener took over opening the page.
 */
public interface OnJumpOpenWebHandler extends AppBaseListener{

	/**
	 * 
	 * @param ctx
	 * @param url
	 * @param title
	 * @return 是否处理
	 */
	public boolean jumpToWeb(Activity ctx,String url,String title);
}

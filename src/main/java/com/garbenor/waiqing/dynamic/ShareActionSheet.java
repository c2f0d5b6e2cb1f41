/*
 * A titleless dialog that spans the width of the screen at its foot, with four platform entries
 * and a cancel button. Every tap closes the sheet first. A platform entry then passes that
 * platform's name, the share info and the listener to ShareUtils.share. setShareTypeVisibility
 * hides the entries that the share types do not list.
 */
package com.garbenor.waiqing.dynamic;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.garbenor.waiqing.sharesdk.ShareUtils;
import com.garbenor.waiqing_core.R;

import java.util.Arrays;
import java.util.List;

/**
 * The sheet at the bottom of the screen that shares a page to WeChat, WeChat Moments, QQ or QZone.
 * The share types ("1" WeChat, "2" Moments, "3" QQ, "4" QZone, comma separated) say which show; none
 * given shows all.
 */
public class ShareActionSheet extends Dialog implements View.OnClickListener{

	private final ShareUtils.ShareInfo mShareInfo;
	private final PlatformActionListener mListener;

	public ShareActionSheet(Activity activity, ShareUtils.ShareInfo si, PlatformActionListener listener) {
		super(activity);
		mShareInfo = si;
		mListener = listener;
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_share_action_sheet);
		Window window = getWindow();
		// Bottom gravity together with the full-width layout anchors the sheet across the foot of
		// the screen.
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.viewWechat).setOnClickListener(this);
		findViewById(R.id.viewWechatMoments).setOnClickListener(this);
		findViewById(R.id.viewQQ).setOnClickListener(this);
		findViewById(R.id.viewQZone).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	public void setShareTypeVisibility(String shareType){
		// A null or empty type string leaves every entry as it is.
		if(TextUtils.isEmpty(shareType)){
			return;
		}
		// The tokens must match exactly. "1,3" shows WeChat and QQ, but "1, 3" yields " 3", so
		// only WeChat shows.
		List<String> types = Arrays.asList(shareType.split(","));
		findViewById(R.id.viewWechat).setVisibility(types.contains("1") ? View.VISIBLE : View.GONE);
		findViewById(R.id.viewWechatMoments).setVisibility(types.contains("2") ? View.VISIBLE : View.GONE);
		findViewById(R.id.viewQQ).setVisibility(types.contains("3") ? View.VISIBLE : View.GONE);
		findViewById(R.id.viewQZone).setVisibility(types.contains("4") ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Cancel and any other view leave the platform null, so they only close the sheet.
		String platform = null;
		if(id == R.id.viewWechat){
			platform = Wechat.NAME;
		}else if(id == R.id.viewWechatMoments){
			platform = WechatMoments.NAME;
		}else if(id == R.id.viewQQ){
			platform = QQ.NAME;
		}else if(id == R.id.viewQZone){
			platform = QZone.NAME;
		}
		// The sheet is dismissed before sharing starts.
		dismiss();
		if(platform != null){
			ShareUtils.share(platform, mShareInfo, mListener);
		}
	}
}

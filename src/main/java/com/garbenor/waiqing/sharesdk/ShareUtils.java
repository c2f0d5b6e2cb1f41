package com.garbenor.waiqing.sharesdk;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * Shares a web page (title, text, link, picture) to a ShareSDK platform (Wechat, WechatMoments, QQ,
 * QZone); the listener learns how it went.
 */
public class ShareUtils {

	public static class ShareInfo{
		public String title;
		public String content;
		public String site_url;
		public String image_url;
	}

	/**
	 * False when the platform is unknown.
	 */
	public static boolean share(String platformName, ShareInfo si, PlatformActionListener listener){
		Platform platform = ShareSDK.getPlatform(platformName);
		if(platform == null){
			return false;
		}
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(si.title);
		sp.setText(si.content);
		sp.setUrl(si.site_url);
		sp.setImageUrl(si.image_url);
		platform.setPlatformActionListener(listener);
		platform.share(sp);
		return true;
	}
}

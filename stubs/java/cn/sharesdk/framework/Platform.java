/*
 * Stand-in for ShareSDK (cn.sharesdk), an outside share service: a share platform, known by its
 * name. A share can't reach the outside service: the stand-in keeps what was shared (getLastShare)
 * and tells the listener the share is done.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {

	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_SHARE = 9;

	private static ShareParams sLastShare;

	private PlatformActionListener mListener;

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public void share(ShareParams params) {
		synchronized (Platform.class) {
			sLastShare = params;
		}
		if (mListener != null) {
			mListener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	/** The last thing shared through any platform. */
	public static synchronized ShareParams getLastShare() {
		return sLastShare;
	}

	/** What a share sends: a web page with its title, text, link and picture. */
	public static class ShareParams {
		private String mTitle;
		private String mText;
		private String mUrl;
		private String mImageUrl;
		private int mShareType;

		public void setTitle(String title) {
			mTitle = title;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setText(String text) {
			mText = text;
		}

		public String getText() {
			return mText;
		}

		public void setUrl(String url) {
			mUrl = url;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setImageUrl(String imageUrl) {
			mImageUrl = imageUrl;
		}

		public String getImageUrl() {
			return mImageUrl;
		}

		public void setShareType(int shareType) {
			mShareType = shareType;
		}

		public int getShareType() {
			return mShareType;
		}
	}
}

/*
 * Manages an overlay that covers the whole activity, showing a picked image with an optional video
 * marker and a bottom bar. The overlay is inflated and attached lazily on the first showChooseView
 * call and is reused after that. Later calls only change its visibility. The hide and bottom-bar
 * methods do nothing until the overlay exists.
 */
package com.garbenor.web.ocr;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.web.R;

public class ChooseViewHelper {
	View mChooseView;
	BaseActivity mActivity;

	public ChooseViewHelper(BaseActivity baseActivity) {
		mActivity = baseActivity;
	}

	public View showChooseView(Bitmap bmBmp, boolean isVideo) {
		// The isVideo flag is applied only here, when the overlay is first created. Later calls
		// ignore it and keep the marker state from the first call.
		if (mChooseView == null) {
			mChooseView = SystemUtils.inflate(mActivity,
					R.layout.layout_choose);
			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			mActivity.addContentView(mChooseView, layout);
			if (isVideo)
				mChooseView.findViewById(R.id.thumbVideo).setVisibility(
						View.VISIBLE);
			else
				mChooseView.findViewById(R.id.thumbVideo).setVisibility(
						View.GONE);
		} else {
			mChooseView.setVisibility(View.VISIBLE);
		}
		// A null bitmap leaves the image shown earlier, and its tag, in place.
		if (bmBmp != null) {
			ImageView imageView = SimpleViewHolder.get(mChooseView).findView(
					R.id.ivPic);
			imageView.setImageBitmap(bmBmp);
			// the bitmap is also kept as the view's tag
			imageView.setTag(bmBmp);
		}
		return mChooseView;
	}

	public void hideChooseView() {
		// Before the first show this does nothing, because no overlay has been created yet.
		if (mChooseView != null)
			mChooseView.setVisibility(View.GONE);
	}

	public void showBottom() {
		if (mChooseView != null)
			SimpleViewHolder.get(mChooseView).findView(R.id.layoutBottom)
					.setVisibility(View.VISIBLE);
	}

	public void hideBottom() {
		if (mChooseView != null)
			SimpleViewHolder.get(mChooseView).findView(R.id.layoutBottom)
					.setVisibility(View.GONE);
	}

}

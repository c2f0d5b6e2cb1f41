/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: the view that shows the
 * camera's preview (here the picture the camera stand-in gives), scaled as the scale type says and
 * enlarged by the zoom.
 */
package io.fotoapparat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.fotoapparat.parameter.ScaleType;

public class CameraView extends FrameLayout {

	private final ImageView mPreview;

	public CameraView(Context context) {
		this(context, null);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPreview = new ImageView(context);
		addView(mPreview, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setPreview(Bitmap preview, ScaleType scaleType) {
		mPreview.setScaleType(scaleType == ScaleType.CenterInside ? ImageView.ScaleType.FIT_CENTER
				: ImageView.ScaleType.CENTER_CROP);
		mPreview.setImageBitmap(preview);
	}

	public void setZoomScale(float scale) {
		mPreview.setScaleX(scale);
		mPreview.setScaleY(scale);
	}
}

/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: collects the camera's
 * settings.
 */
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.FpsRange;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;
import kotlin.jvm.functions.Function1;

public class FotoapparatBuilder {

	final Context mContext;
	CameraView mCameraView;
	FocusView mFocusView;
	ScaleType mScaleType = ScaleType.CenterCrop;
	Function1<Iterable<LensPosition>, LensPosition> mLensPosition = LensPositionSelectorsKt.back();
	Function1<Iterable<Resolution>, Resolution> mPreviewResolution;
	Function1<Iterable<Integer>, Integer> mJpegQuality;
	Logger mLogger;
	CameraErrorListener mCameraErrorListener;
	final CameraConfiguration.Builder mConfiguration = CameraConfiguration.builder();

	FotoapparatBuilder(Context context) {
		mContext = context;
	}

	public FotoapparatBuilder into(CameraView cameraView) {
		mCameraView = cameraView;
		return this;
	}

	/**
	 * The focus view is stored but Fotoapparat never reads it, so tapping to focus does nothing,
	 * unlike the library, where this view takes focus taps.
	 */
	public FotoapparatBuilder focusView(FocusView focusView) {
		mFocusView = focusView;
		return this;
	}

	public FotoapparatBuilder previewScaleType(ScaleType scaleType) {
		mScaleType = scaleType;
		return this;
	}

	public FotoapparatBuilder lensPosition(Function1<Iterable<LensPosition>, LensPosition> selector) {
		mLensPosition = selector;
		return this;
	}

	public FotoapparatBuilder previewFpsRange(Function1<Iterable<FpsRange>, FpsRange> selector) {
		mConfiguration.previewFpsRange(selector);
		return this;
	}

	public FotoapparatBuilder photoResolution(Function1<Iterable<Resolution>, Resolution> selector) {
		mConfiguration.photoResolution(selector);
		return this;
	}

	public FotoapparatBuilder previewResolution(Function1<Iterable<Resolution>, Resolution> selector) {
		mPreviewResolution = selector;
		return this;
	}

	public FotoapparatBuilder jpegQuality(Function1<Iterable<Integer>, Integer> selector) {
		mJpegQuality = selector;
		return this;
	}

	public FotoapparatBuilder frameProcessor(FrameProcessor frameProcessor) {
		mConfiguration.frameProcessor(frameProcessor);
		return this;
	}

	public FotoapparatBuilder logger(Logger logger) {
		mLogger = logger;
		return this;
	}

	public FotoapparatBuilder cameraErrorCallback(CameraErrorListener listener) {
		mCameraErrorListener = listener;
		return this;
	}

	public Fotoapparat build() {
		if (mCameraView == null) {
			throw new IllegalStateException("CameraView is not set");
		}
		return new Fotoapparat(this);
	}
}

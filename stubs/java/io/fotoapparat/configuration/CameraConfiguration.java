/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: the camera settings, each
 * given as a selector over what the camera offers; a setting left out keeps the camera's own.
 */
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.FpsRange;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.FrameProcessor;
import kotlin.jvm.functions.Function1;

public class CameraConfiguration {

	public final Function1<Iterable<Flash>, Flash> flashMode;
	public final Function1<Iterable<FocusMode>, FocusMode> focusMode;
	public final Function1<Iterable<FpsRange>, FpsRange> previewFpsRange;
	public final Function1<Iterable<Integer>, Integer> sensorSensitivity;
	public final Function1<Iterable<Resolution>, Resolution> photoResolution;
	public final FrameProcessor frameProcessor;

	private CameraConfiguration(Builder b) {
		flashMode = b.mFlash;
		focusMode = b.mFocusMode;
		previewFpsRange = b.mPreviewFpsRange;
		sensorSensitivity = b.mSensorSensitivity;
		photoResolution = b.mPhotoResolution;
		frameProcessor = b.mFrameProcessor;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		/**
		 * These start null and stay null unless set; Fotoapparat's builder starts from its default
		 * configuration, so there an unset setting such as flash or photo size still has a default
		 * selector.
		 */
		private Function1<Iterable<Flash>, Flash> mFlash;
		private Function1<Iterable<FocusMode>, FocusMode> mFocusMode;
		private Function1<Iterable<FpsRange>, FpsRange> mPreviewFpsRange;
		private Function1<Iterable<Integer>, Integer> mSensorSensitivity;
		private Function1<Iterable<Resolution>, Resolution> mPhotoResolution;
		private FrameProcessor mFrameProcessor;

		public Builder flash(Function1<Iterable<Flash>, Flash> selector) {
			mFlash = selector;
			return this;
		}

		public Builder focusMode(Function1<Iterable<FocusMode>, FocusMode> selector) {
			mFocusMode = selector;
			return this;
		}

		public Builder previewFpsRange(Function1<Iterable<FpsRange>, FpsRange> selector) {
			mPreviewFpsRange = selector;
			return this;
		}

		public Builder sensorSensitivity(Function1<Iterable<Integer>, Integer> selector) {
			mSensorSensitivity = selector;
			return this;
		}

		public Builder photoResolution(Function1<Iterable<Resolution>, Resolution> selector) {
			mPhotoResolution = selector;
			return this;
		}

		public Builder frameProcessor(FrameProcessor frameProcessor) {
			mFrameProcessor = frameProcessor;
			return this;
		}

		public CameraConfiguration build() {
			return new CameraConfiguration(this);
		}
	}
}

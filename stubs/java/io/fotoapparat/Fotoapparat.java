/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library whose camera cannot run here.
 * The camera is a picture file that the run gives in the system property "camera.picture" (a JPEG
 * or PNG path); with it, a back and a front camera are offered, each showing that picture as its
 * preview, handing it to the frame processor (as NV21 frames, a few a second) and taking it as the
 * photo, at the sizes the selectors pick among the picture's own size and its halves and quarters,
 * cropped by the zoom. Without it no camera is available and start reports the error.
 */
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.FpsRange;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.view.CameraView;
import kotlin.jvm.functions.Function1;

public class Fotoapparat {

	/** The system property naming the picture file that stands in for the camera. */
	public static final String PICTURE_PROPERTY = "camera.picture";

	/**
	 * The camera's capabilities are fixed lists here (every flash and focus mode, three FPS
	 * ranges, four sensitivities), where the library reads them from the device's camera.
	 */
	private static final List<Flash> FLASHES = Arrays.asList(Flash.values());
	private static final List<FocusMode> FOCUS_MODES = Arrays.asList(FocusMode.values());
	private static final List<FpsRange> FPS_RANGES = Arrays.asList(new FpsRange(15000, 30000),
			new FpsRange(20000, 20000), new FpsRange(30000, 30000));
	private static final List<Integer> SENSITIVITIES = Arrays.asList(100, 200, 400, 800);
	private static final float MAX_ZOOM_RATIO = 4f;
	private static final long FRAME_INTERVAL_MS = 250;

	private final CameraView mCameraView;
	private final ScaleType mScaleType;
	private final Function1<Iterable<Resolution>, Resolution> mPreviewResolutionSelector;
	private final Function1<Iterable<Integer>, Integer> mJpegQualitySelector;
	private final Logger mLogger;
	private final CameraErrorListener mErrorListener;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Function1<Iterable<LensPosition>, LensPosition> mLensSelector;
	private CameraConfiguration mConfiguration;
	private boolean mStarted;
	private LensPosition mLens;
	private Flash mFlash;
	private Resolution mPhotoResolution;
	private Resolution mPreviewResolution;
	private float mZoom;
	private ScheduledExecutorService mFrameExecutor;

	Fotoapparat(FotoapparatBuilder b) {
		mCameraView = b.mCameraView;
		mScaleType = b.mScaleType;
		mLensSelector = b.mLensPosition;
		mPreviewResolutionSelector = b.mPreviewResolution;
		mJpegQualitySelector = b.mJpegQuality;
		mLogger = b.mLogger;
		mErrorListener = b.mCameraErrorListener;
		mConfiguration = b.mConfiguration.build();
	}

	public static FotoapparatBuilder with(Context context) {
		return new FotoapparatBuilder(context);
	}

	private static File pictureFile() {
		String path = System.getProperty(PICTURE_PROPERTY);
		File file = path == null ? null : new File(path);
		return file != null && file.isFile() ? file : null;
	}

	private static List<LensPosition> availableLenses() {
		return pictureFile() == null ? Collections.<LensPosition>emptyList() : Arrays.asList(LensPosition.values());
	}

	public boolean isAvailable(Function1<Iterable<LensPosition>, LensPosition> selector) {
		return selector.invoke(availableLenses()) != null;
	}

	public void start() {
		log("start");
		if (mStarted) {
			return;
		}
		mLens = mLensSelector.invoke(availableLenses());
		if (mLens == null) {
			error(new CameraException("No camera is available"));
			return;
		}
		File picture = pictureFile();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picture.getPath(), bounds);
		if (bounds.outWidth <= 0) {
			error(new CameraException("The camera gives no picture: " + picture));
			return;
		}
		List<Resolution> sizes = new ArrayList<Resolution>();
		for (int div = 1; div <= 4; div *= 2) {
			sizes.add(new Resolution(bounds.outWidth / div, bounds.outHeight / div));
		}
		mPhotoResolution = select(mConfiguration.photoResolution, sizes);
		mPreviewResolution = select(mPreviewResolutionSelector, sizes);
		mFlash = mConfiguration.flashMode == null ? Flash.Off : mConfiguration.flashMode.invoke(FLASHES);
		// Focus mode, FPS range and sensitivity are only checked for some acceptable value, and
		// the chosen values are then dropped, where the library sets them on the camera.
		if (mFlash == null || (mConfiguration.focusMode != null && mConfiguration.focusMode.invoke(FOCUS_MODES) == null)
				|| (mConfiguration.previewFpsRange != null && mConfiguration.previewFpsRange.invoke(FPS_RANGES) == null)
				|| (mConfiguration.sensorSensitivity != null
						&& mConfiguration.sensorSensitivity.invoke(SENSITIVITIES) == null)) {
			error(new CameraException("The camera offers none of the settings asked for"));
			return;
		}
		Bitmap preview = load(picture, mPreviewResolution);
		if (preview == null) {
			error(new CameraException("The camera gives no picture: " + picture));
			return;
		}
		mStarted = true;
		mCameraView.setPreview(preview, mScaleType);
		mCameraView.setZoomScale(zoomRatio());
		startFrames(preview);
	}

	public void stop() {
		log("stop");
		mStarted = false;
		if (mFrameExecutor != null) {
			mFrameExecutor.shutdownNow();
			mFrameExecutor = null;
		}
	}

	/** zoom from 0 (none) to 1 (the most). */
	public void setZoom(float zoom) {
		mZoom = Math.max(0, Math.min(1, zoom));
		mCameraView.setZoomScale(zoomRatio());
	}

	/**
	 * Only the update's flash mode is read, and the flash lights nothing; the library also applies
	 * the update's other settings, such as focus mode and FPS range.
	 */
	public void updateConfiguration(UpdateConfiguration update) {
		if (update.flashMode != null) {
			Flash flash = update.flashMode.invoke(FLASHES);
			if (flash == null) {
				error(new CameraException("The camera offers no such flash mode"));
			} else {
				mFlash = flash;
				log("flash " + flash);
			}
		}
	}

	public void switchTo(Function1<Iterable<LensPosition>, LensPosition> lensSelector, CameraConfiguration configuration) {
		boolean wasStarted = mStarted;
		stop();
		mLensSelector = lensSelector;
		mConfiguration = configuration;
		if (wasStarted) {
			start();
		}
	}

	public PhotoResult takePicture() {
		log("takePicture");
		final boolean started = mStarted;
		final File picture = pictureFile();
		final Resolution size = mPhotoResolution;
		final float zoom = zoomRatio();
		final int quality = mJpegQualitySelector == null ? 90 : value(mJpegQualitySelector.invoke(range(0, 100)), 90);
		return new PhotoResult(new Callable<byte[]>() {

			@Override
			public byte[] call() throws Exception {
				if (!started || picture == null) {
					throw new CameraException("The camera is not started");
				}
				Bitmap bitmap = load(picture, size);
				if (bitmap == null) {
					throw new CameraException("The camera gives no picture: " + picture);
				}
				// Zoom is imitated by cropping the middle 1/ratio of the picture, so zoom 0.5
				// (ratio 2.5) turns a 2000×1000 photo into its central 800×400, smaller than the
				// chosen resolution; the library zooms the camera itself.
				if (zoom > 1f) {
					int w = Math.round(bitmap.getWidth() / zoom), h = Math.round(bitmap.getHeight() / zoom);
					bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
				return out.toByteArray();
			}
		}, 0);
	}

	private float zoomRatio() {
		return 1f + mZoom * (MAX_ZOOM_RATIO - 1f);
	}

	private void startFrames(Bitmap preview) {
		final FrameProcessor processor = mConfiguration.frameProcessor;
		if (processor == null) {
			return;
		}
		final Frame frame = new Frame(new Resolution(preview.getWidth(), preview.getHeight()), toNv21(preview), 0);
		mFrameExecutor = Executors.newSingleThreadScheduledExecutor();
		// The single frame made from the preview is handed over again every 250 ms on this
		// executor's thread until stop shuts it down, where the library passes each new preview
		// frame.
		mFrameExecutor.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				processor.process(frame);
			}
		}, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	private static Resolution select(Function1<Iterable<Resolution>, Resolution> selector, List<Resolution> sizes) {
		Resolution r = selector == null ? null : selector.invoke(sizes);
		return r != null ? r : ResolutionSelectorsKt.highestResolution().invoke(sizes);
	}

	private static Bitmap load(File picture, Resolution size) {
		Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
		if (bitmap == null || size == null || (bitmap.getWidth() == size.width && bitmap.getHeight() == size.height)) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, size.width), Math.max(1, size.height), true);
	}

	/** The bitmap as NV21: a Y plane, then V and U interleaved at half resolution. */
	private static byte[] toNv21(Bitmap bitmap) {
		int w = bitmap.getWidth() & ~1, h = bitmap.getHeight() & ~1;
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] nv21 = new byte[w * h * 3 / 2];
		int uv = w * h;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = argb[j * w + i];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
				nv21[j * w + i] = (byte) Math.max(0, Math.min(255, y));
				if ((j & 1) == 0 && (i & 1) == 0) {
					int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
					int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
					nv21[uv++] = (byte) Math.max(0, Math.min(255, v));
					nv21[uv++] = (byte) Math.max(0, Math.min(255, u));
				}
			}
		}
		return nv21;
	}

	private static List<Integer> range(int from, int to) {
		List<Integer> values = new ArrayList<Integer>();
		for (int i = from; i <= to; i++) {
			values.add(i);
		}
		return values;
	}

	private static int value(Integer value, int fallback) {
		return value == null ? fallback : value;
	}

	private void log(String message) {
		if (mLogger != null) {
			mLogger.log(message);
		}
	}

	private void error(final CameraException e) {
		log(e.getMessage());
		if (mErrorListener != null) {
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					mErrorListener.onError(e);
				}
			});
		}
	}
}

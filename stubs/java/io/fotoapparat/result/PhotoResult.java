/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: a photo taken, as JPEG bytes.
 */
package io.fotoapparat.result;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import io.fotoapparat.parameter.Resolution;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class PhotoResult {

	private final Callable<byte[]> mJpeg;
	private final int mRotationDegrees;

	public PhotoResult(Callable<byte[]> jpeg, int rotationDegrees) {
		mJpeg = jpeg;
		mRotationDegrees = rotationDegrees;
	}

	public PendingResult<BitmapPhoto> toBitmap() {
		return toBitmap(null);
	}

	/** The photo decoded at the size that the transformer makes of its own size. */
	public PendingResult<BitmapPhoto> toBitmap(final Function1<Resolution, Resolution> sizeTransformer) {
		return new PendingResult<BitmapPhoto>(new Callable<BitmapPhoto>() {

			@Override
			public BitmapPhoto call() throws Exception {
				byte[] data = mJpeg.call();
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) {
					return null;
				}
				if (sizeTransformer != null) {
					Resolution size = sizeTransformer.invoke(new Resolution(bitmap.getWidth(), bitmap.getHeight()));
					if (size.width != bitmap.getWidth() || size.height != bitmap.getHeight()) {
						bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, size.width), Math.max(1, size.height), true);
					}
				}
				return new BitmapPhoto(bitmap, mRotationDegrees);
			}
		});
	}

	public PendingResult<Unit> saveToFile(final File file) {
		return new PendingResult<Unit>(new Callable<Unit>() {

			@Override
			public Unit call() throws Exception {
				File dir = file.getParentFile();
				if (dir != null) {
					dir.mkdirs();
				}
				// Only the JPEG bytes are written, so the rotation is lost; Fotoapparat's
				// saveToFile also writes it into the file's EXIF orientation tag.
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(mJpeg.call());
				}
				return Unit.INSTANCE;
			}
		});
	}
}

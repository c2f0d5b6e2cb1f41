/*
 * Working replacement for LargeImageView (com.shizhefei.view.largeimage): decodes an image from
 * a stream, sampled down so that its longer side stays within a given size.
 */
package com.shizhefei.view.largeimage.factory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamBitmapDecoderFactory {

	private final InputStream mInputStream;

	public InputStreamBitmapDecoderFactory(InputStream inputStream) {
		mInputStream = inputStream;
	}

	/** Reads and closes the stream; null when it holds no image. */
	public Bitmap decode(int maxSide) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = mInputStream.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		} finally {
			mInputStream.close();
		}
		byte[] data = out.toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}

/*
 * Shrinks images to a target byte size or to fit a bounding box, and runs batches of tasks on a
 * shared thread pool. The byte-size path decodes the file with a sample size, then searches JPEG
 * quality through the Bitmap overload. The box path computes a fitted size, decodes with a
 * power-of-two sample size from calculateInSampleSize, and draws the result scaled onto a new
 * bitmap before encoding. Both write JPEG bytes to the output path and report failures by logging
 * or printing rather than throwing.
 */
package com.garbenor.web.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.garbenor.core.FileLogger;
import com.garbenor.utils.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PicUtils {
	
	/**
	 * Shared by every syncExecute call, so at most three submitted tasks run at a time across all
	 * callers.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(3);
	
	/**
	 * Submits every task before waiting, so they can run in parallel, then blocks on each future
	 * in submission order. A task's exception or an interrupt is printed and the loop moves on, so
	 * the caller never sees either.
	 */
	public static void syncExecute(List<Runnable > tasks){
		List<Future<?>> futures = new ArrayList<Future<?>>();
		for(Runnable t : tasks){
			Future<?> future = executorService.submit(t);
			futures.add(future);
		}
		for(Future<?> future : futures){
			try {
				future.get();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	private static final String TAG = "ImageCompressor";

	/**
	 * Tolerance of 50 KB: a size within this of the target counts as close enough.
	 */
	private static final int rangeSize = 50 * 1024;

	/**
	 * Overwrites the source file in place.
	 */
	public static void compressImage(String imagePath, long maxPicSize) {
		compressImage(imagePath, imagePath,maxPicSize);
	}
	
	/**
	 * Returns an empty stream when maxPicSize is not positive; otherwise it returns the JPEG bytes
	 * from the last quality tried.
	 */
	public static ByteArrayOutputStream  compressImage(Bitmap bitmap, long maxPicSize){
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		if(maxPicSize <= 0){
			return os;
		}
		int maxQ = 100;
		int minQ = 25;
		int q = maxQ;
		bitmap.compress(Bitmap.CompressFormat.JPEG, maxQ, os);
		if(maxPicSize + rangeSize >= os.toByteArray().length){
			return os;
		}
		long diff = Math.abs(maxPicSize
				- os.toByteArray().length);
		// binary search on JPEG quality until the size is within rangeSize of the target
		while (diff > rangeSize && (maxQ - q > 1 || q == 100)) {
			// Example with a 200 KB target: q=100 gives 600 KB, so maxQ=100 and q=62; if that
			// gives 300 KB, maxQ=62 and q=43; if that gives 220 KB, diff is 20 KB and the loop
			// stops. q never drops below 25, and the loop also ends once maxQ - q is 1 or less,
			// even while the size is still too large.
			if (os.toByteArray().length > maxPicSize) {
				maxQ = q;
			} else {
				minQ = q;
			}
			q = (maxQ + minQ) / 2;
			os.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, q, os);

			diff = Math
					.abs(maxPicSize
							- os.toByteArray().length);
		}
		return os;
	}

	public static void compressImage(String imagePath, String outputPath,
			long maxPicSize) {
		File f = new File(outputPath);
		try {
			// A file already within rangeSize of the target is only copied, or left alone when
			// input and output are the same path. A file far smaller than the target also goes
			// through decoding and the quality search.
			if (Math.abs(new File(imagePath).length() - maxPicSize) > rangeSize) {

				BitmapFactory.Options opt = new BitmapFactory.Options();

				// This first pass reads only the dimensions, so b stays null.
				opt.inJustDecodeBounds = true;
				Bitmap b = BitmapFactory.decodeFile(imagePath, opt);
				
				FileLogger.getInstance("pic").log("compressImage decodeFile: "+opt.outWidth+"x"+opt.outHeight);
				
				// Example: width 3000 gives desWidth 1500 and sample size 2; width 1800 gives
				// desWidth 1024 and round(1.76) = 2; width 1500 gives round(1.46) = 1.
				if (opt.outWidth > 1024) {
					int desWidth = Math.max(1024, opt.outWidth / 2);
					float sampleSize = (float) opt.outWidth / (float) desWidth;
					opt.inSampleSize = Math.round(sampleSize);

				} else {
					opt.inSampleSize = 1;
				}
				
				opt.inJustDecodeBounds = false;
				b = BitmapFactory.decodeFile(imagePath, opt);
				ByteArrayOutputStream os = compressImage(b, maxPicSize);
				try {
					FileOutputStream fOut = new FileOutputStream(f);
					try {
						fOut.write(os.toByteArray());
						fOut.flush();
					} finally {
						fOut.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "Error compressing image: " + e.getMessage());
				}

			}else{
				if(!imagePath.equals(outputPath)){
					FileHelper.copyFile(imagePath, outputPath);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Fits the image inside maxWidth x maxHeight keeping the aspect ratio and writes a JPEG.
	 * Returns null when decoding runs out of memory or writing fails.
	 */
	public static File compressImage(String imagePath,int maxWidth,int maxHeight,int jpegQuality,String outputPath) {
		File f = null;
		int outHeight;
		int outWidth;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		Bitmap b = BitmapFactory.decodeFile(imagePath,opt);

		outHeight = opt.outHeight;
		outWidth = opt.outWidth;
		float imageRatio = (float)outWidth / (float)outHeight;
		float maxRatio = (float)maxWidth / (float)maxHeight;

		// fit inside maxWidth x maxHeight keeping the aspect ratio
		if (outHeight > maxHeight || outWidth > maxWidth) {
			// Example: fitting 4000x3000 into 1280x720, the image ratio 1.33 is below 1.78, so
			// height becomes 720 and width becomes 720/3000*4000 = 960.
			if (imageRatio < maxRatio) {
				outHeight = maxHeight;
				outWidth = (int)(((float)maxHeight / opt.outHeight) * opt.outWidth);
			} else if (imageRatio > maxRatio) {
				outWidth = maxWidth;
				outHeight = (int)(((float)maxWidth / opt.outWidth) * opt.outHeight);
			} else {
				outWidth = maxWidth;
				outHeight = maxHeight;
			}
		}

		// For 960x720 requested from 4000x3000, calculateInSampleSize returns 4, so the decode is
		// about 1000x750 instead of full size.
		opt.inSampleSize = calculateInSampleSize(opt, outWidth, outHeight);
		opt.inJustDecodeBounds = false;
		opt.inTempStorage = new byte[16 * 1024];

		try {
			b = BitmapFactory.decodeFile(imagePath, opt);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}

		Bitmap tmp = null;
		try {
			tmp = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		// After the full decode, opt.outWidth and opt.outHeight hold the sampled bitmap's size, so
		// these ratios scale the decoded bitmap (for example 1000 wide) to the exact target (960),
		// about the centre where it is drawn.
		float ratioX = outWidth / (float)opt.outWidth;
		float ratioY = outHeight / (float)opt.outHeight;
		float middleX = outWidth / 2.0f;
		float middleY = outHeight / 2.0f;

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

		if (tmp != null && b != null) {
			Canvas canvas = new Canvas(tmp);
			canvas.setMatrix(scaleMatrix);
			canvas.drawBitmap(b, middleX - b.getWidth() / 2, middleY - b.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
		}

		if (b != null) {
			b.recycle();
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// If tmp could not be allocated, os stays empty, and a zero-byte file is still written and
		// returned.
		if (tmp != null) {
			tmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, os);
		}

		byte[] imgByte = os.toByteArray();

		try {
			f = new File(outputPath);
			FileOutputStream fOut = new FileOutputStream(f);
			try {
				fOut.write(imgByte);
				fOut.flush();
			} finally {
				fOut.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Error compressing image: " + e.getMessage());
			f = null;
		}

		return f;
	}


	/**
	 * Returns the largest power of two that keeps both decoded sides at least the requested size,
	 * or 1 when the image already fits. Example: 4000x3000 for 960x720 doubles to 2, then 4, and
	 * stops because 2000/4 = 500 < 960.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}


	/**
	 * On success src is recycled, unless it is itself returned, and must not be used again. After a second out-of-memory error,
	 * src is returned unrecycled.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight) {
		Bitmap scaledBitmap = null;
		try {
			scaledBitmap = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
			if (scaledBitmap != src) src.recycle();
		} catch (OutOfMemoryError e) {
			// Requests a collection and retries once before giving up.
			System.gc();
			try {
				scaledBitmap = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
				if (scaledBitmap != src) src.recycle();
			} catch (OutOfMemoryError ex) {
				System.gc();
				return src;
			}
		}
		return scaledBitmap;
	}
}

package com.garbenor.waiqing.utils;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap: a box blur of the given radius run three times over the rows and the columns
 * (close to a Gaussian blur).
 */
public class FastBlurHelper {
	
	/**
	 * The blurred bitmap: the given one when canReuseInBitmap (and it is mutable), else a copy;
	 * null for a radius below 1.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap){
		if(radius < 1){
			return null;
		}
		Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap 
				: sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[pix.length];
		for(int pass = 0; pass < 3; pass++){
			boxBlur(pix, tmp, w, h, radius, true);
			boxBlur(tmp, pix, w, h, radius, false);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}
	
	/**
	 * Each pixel of out: the mean of the 2 * radius + 1 pixels around it along a row (horizontal)
	 * or a column, the edges repeated.
	 */
	private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal){
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int size = radius * 2 + 1;
		for(int line = 0; line < lines; line++){
			int a = 0, r = 0, g = 0, b = 0;
			for(int i = -radius; i <= radius; i++){
				int p = in[index(line, clamp(i, len), w, horizontal)];
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for(int i = 0; i < len; i++){
				out[index(line, i, w, horizontal)] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
				int pOut = in[index(line, clamp(i - radius, len), w, horizontal)];
				int pIn = in[index(line, clamp(i + radius + 1, len), w, horizontal)];
				a += (pIn >>> 24) - (pOut >>> 24);
				r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}
	
	private static int clamp(int i, int len){
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
	
	private static int index(int line, int i, int w, boolean horizontal){
		return horizontal ? line * w + i : i * w + line;
	}
}

package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.garbenor.core.FileLogger;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The version 2 watermark: the provider's view (time, module, user, location), as wide as the
 * picture, is drawn over the bottom of a copy of the picture (at most 1280 px wide), which is
 * saved at the given JPEG quality and, when asked, also into the phone's gallery.
 */
public class WaterMarkHandler {
	
	private static final int MaxWidth = 1280;
	
	private WaterBmpProvider	mWaterBmpProvider;
	private boolean				mSaveWaterPhoto;
	
	public WaterBmpProvider getWaterBmpProvider(){
		return mWaterBmpProvider;
	}
	
	public WaterMarkHandler setWaterBmpProvider(WaterBmpProvider provider){
		mWaterBmpProvider = provider;
		return this;
	}
	
	/**
	 * Whether the watermarked picture is also saved into the gallery.
	 */
	public WaterMarkHandler setSaveWaterPhoto(boolean save){
		mSaveWaterPhoto = save;
		return this;
	}
	
	/**
	 * Writes srcPath with the watermark to destPath at JPEG quality waterSize; false when the
	 * picture can't be read or written.
	 */
	public boolean addWaterMark(Activity activity,String srcPath,String destPath,int waterSize){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sample = 1;
		while(options.outWidth / sample > MaxWidth){
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		options.inMutable = true;
		Bitmap bmp = BitmapFactory.decodeFile(srcPath, options);
		if(bmp == null){
			FileLogger.getInstance("water").log("addWaterMark can't decode " + srcPath);
			return false;
		}
		if(!bmp.isMutable()){
			Bitmap copy = bmp.copy(Bitmap.Config.ARGB_8888, true);
			bmp.recycle();
			bmp = copy;
		}
		if(mWaterBmpProvider != null){
			View water = mWaterBmpProvider.onCreateWaterView(activity, bmp.getWidth());
			if(water != null){
				water.measure(View.MeasureSpec.makeMeasureSpec(bmp.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int height = Math.min(water.getMeasuredHeight(), bmp.getHeight());
				water.layout(0, 0, bmp.getWidth(), height);
				if(height > 0){
					Canvas canvas = new Canvas(bmp);
					canvas.translate(0, bmp.getHeight() - height);
					water.draw(canvas);
				}
			}
		}
		File dest = new File(destPath);
		if(dest.getParentFile() != null){
			dest.getParentFile().mkdirs();
		}
		boolean saved = FileHelper.saveBitmapToFile(destPath, bmp, waterSize);
		bmp.recycle();
		if(saved && mSaveWaterPhoto){
			String name = String.format("IMG_%s.jpg", 
					new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));
			SystemUtils.saveImageToGallery(activity, destPath, name);
		}
		return saved;
	}
	
	/**
	 * Makes the watermark's view for a picture of this width.
	 */
	public static interface WaterBmpProvider{
		public View onCreateWaterView(Context context,int width);
	}
}

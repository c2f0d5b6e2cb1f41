/*
 * Burns a watermark into a photo and writes the result to a file. addWaterMark first decodes the
 * source, at half resolution when it is wide. It then lets the WaterBmpProvider fill an inflated
 * layout from the bitmap and the WaterConfig, renders that layout into its own bitmap and draws it
 * across the top of the photo. The provider must be set first, or addWaterMark returns false; the
 * config it is given may be null. The output is either saved at quality 100 or compressed in
 * memory toward a byte limit through PicUtils and then written out.
 */
package com.garbenor.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.web.data.WaterConfig;
import com.garbenor.web.utils.PicUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WaterMarkHandler {

    /**
     * Fills the watermark layout; addWaterMark returns false while this is null, and
     * WebChooseFileFinishPlugin sets one on first use.
     */
    private WaterBmpProvider mWaterBmpProvider;

    /**
     * Passed as is to the provider and may be null, which the log line before drawing allows for.
     */
    private WaterConfig mWaterConfig;

    private static final SimpleDateFormat df = new SimpleDateFormat("y-M-d HH:mm",Locale.CHINA);

    /**
     * The setters return this so calls can be chained.
     */
    public WaterMarkHandler setWaterBmpProvider(WaterBmpProvider waterBmpProvider) {
        mWaterBmpProvider = waterBmpProvider;
        return this;
    }

    public WaterMarkHandler setWaterConfig(WaterConfig waterConfig) {
        mWaterConfig = waterConfig;
        return this;
    }

    public WaterBmpProvider getWaterBmpProvider() {
        return mWaterBmpProvider;
    }

    /**
     * Returns false when no provider is set, or when the source cannot be decoded.
     * A maxSize of zero or less saves at quality 100; otherwise maxSize goes to
     * PicUtils.compressImage.
     */
    public boolean addWaterMark(String sourceFile, String outputFilePath, int maxSize) throws RuntimeException {
        FileLogger.getInstance("water").log("addWaterMark:"+sourceFile+" "+outputFilePath+" "+maxSize);
        if(mWaterBmpProvider == null){
            return false;
        }

        // Load up the image's dimensions not the image itself
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so bmp here
        // is not a usable image.
        bmpFactoryOptions.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(sourceFile, bmpFactoryOptions);
        FileLogger.getInstance("pic").log("addWaterMark compressImage decodeFile: " + bmpFactoryOptions.outWidth
                + "x" + bmpFactoryOptions.outHeight);

        // Downsample images wider than 1024 px
        int scale;
        int maxScale = 1024;
        if(bmpFactoryOptions.outWidth> maxScale){
            // scale is at least half the width, so the ratio rounds to 1 or 2. Example: width 3000
            // gives scale 1500 and inSampleSize 2; width 1500 gives scale 1024, ratio 1.46 and
            // inSampleSize 1.
            scale = Math.max(maxScale,bmpFactoryOptions.outWidth/2);
            bmpFactoryOptions.inSampleSize = Math.round(((float)bmpFactoryOptions.outWidth/scale));
        }else{
            bmpFactoryOptions.inSampleSize = 1;
        }

        // Decode bitmap with inSampleSize set
        bmpFactoryOptions.inJustDecodeBounds = false;
        Context context = XApplication.getApplication();
        // This second decode uses the sample size and yields null for an unreadable file, which
        // sends the method to its final return false.
        bmp = BitmapFactory.decodeFile(sourceFile, bmpFactoryOptions);
        if(bmp != null){
            // The layout is inflated fresh on every call, so each image gets its own view.
            View view = SystemUtils.inflate(context, R.layout.web_common_water);
            //通过接口填充View
            FileLogger.getInstance("water").log("addWaterMark onDrawWaterBmp:"+(mWaterConfig == null ? "":
                    mWaterConfig.name+" "+mWaterConfig.time+" "+mWaterConfig.islocation+" "+mWaterConfig.tel));
            mWaterBmpProvider.onDrawWaterBmp(view,bmp,mWaterConfig);
            // Width is forced to the photo width and height is left free, so the layout wraps its
            // content at that width.
            view.measure(View.MeasureSpec.makeMeasureSpec(bmp.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap bmpWater = null;
            // A layout measured to zero width or height yields no watermark bitmap; the photo is
            // still saved below without one.
            if(view.getMeasuredWidth()>0 && view.getMeasuredHeight()>0){
                FileLogger.getInstance("water").log("view getMeasuredWidth > 0");
                bmpWater = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas myCanvasShapka = new Canvas(bmpWater);
                view.draw(myCanvasShapka);
            }else{
                FileLogger.getInstance("water").log("view getMeasuredWidth = 0");
            }
            // Canvas needs a mutable bitmap, so a mutable copy is made in RGB_565, which drops
            // alpha and takes 2 bytes per pixel. If memory runs out, the unmarked photo is saved
            // at quality 40 and true is still returned.
            if(!bmp.isMutable()){
                Bitmap tmp;
                try{
                    tmp = bmp.copy(Bitmap.Config.RGB_565,true);
                }catch (OutOfMemoryError o){
                    FileHelper.saveBitmapToFile(outputFilePath, bmp,40);
                    return true;
                }
                try{
                    bmp.recycle();
                    bmp = tmp;
                }catch (OutOfMemoryError o){
                    FileHelper.saveBitmapToFile(outputFilePath, tmp,40);
                    return true;
                }
            }
            Canvas canvas = new Canvas(bmp);
            if(bmpWater != null){
                FileLogger.getInstance("water").log("view waterBmp !=null");
                Rect rect = new Rect();
                int padding = SystemUtils.dipToPixel(context,6);//水印间隔padding
                // This centers the watermark but keeps a padding gap on each side. Because the
                // layout was measured at the photo width, left becomes the padding and right the
                // width minus the padding. Example: width 1000 and padding p give a rect from p to
                // 1000 - p, squeezing the watermark by 2p.
                rect.left = Math.max((bmp.getWidth()-bmpWater.getWidth())/2,padding);
                rect.right = Math.min(rect.left + bmpWater.getWidth(),bmp.getWidth() - padding);
                rect.top = Math.max(0,0);
                // Top is always 0 and bottom is clipped to the photo height; drawBitmap with a
                // null source rect scales the whole watermark into rect.
                rect.bottom = Math.min(rect.top+bmpWater.getHeight(),bmp.getHeight());
                canvas.drawBitmap(bmpWater,null,rect,new Paint(Paint.ANTI_ALIAS_FLAG));
            }
            // A maxSize of zero or less saves at quality 100, and the bitmap is recycled whether
            // or not saving throws.
            if(maxSize <= 0){
                try {
                    FileHelper.saveBitmapToFile(outputFilePath, bmp,100);
                } catch (Exception e) {
                    ToastManager.getInstance().show(R.string.file_create_fail);
                    FileLogger.getInstance("pic").log(e);
                    e.printStackTrace();
                    return false;
                } finally {
                    bmp.recycle();
                }
                return true;
            }
            // Otherwise the bitmap is compressed in memory under the maxSize limit and the bytes
            // are written out; the finally block closes the stream again if the write failed.
            ByteArrayOutputStream newByteArrayOutputStream = PicUtils.compressImage(bmp, maxSize);
            FileOutputStream savefile = null;
            try {
                savefile = new FileOutputStream(outputFilePath);
                savefile.write(newByteArrayOutputStream.toByteArray());
                savefile.flush();
                savefile.close();
            } catch (IOException e) {
                // This runs off the main thread, so the toast is posted. A permission-denied error
                // is rethrown, while other IO errors are logged and the method returns false.
                if(e.getMessage().contains("denied")){
                    XApplication.getMainThreadHandler().post(new Runnable(){
                        @Override
                        public void run() {
                            ToastManager.getInstance().show(R.string.file_create_fail_check);
                        }
                    });
                    throw new RuntimeException(e.getMessage());
                }else{
                    FileLogger.getInstance("pic").log(e);
                    return false;
                }
            } finally {
                if(savefile != null){
                    try {
                        savefile.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Implemented by callers to bind text and images into the inflated view; it is called once per
     * addWaterMark, before the view is measured.
     */
    public static interface  WaterBmpProvider{
        void onDrawWaterBmp(View view,Bitmap srcBitmap,WaterConfig waterConfig);
    }
}

/*
 * Draws a square gray overlay with a transparent circle of 140 dp radius cut from its centre, then
 * draws the face_ellipse image scaled into a 310 dp square around the same centre, forming a
 * face-capture frame. The image is decoded once at construction and reused on every draw.
 * getUseWidth and getUseMarginTop give a 290 dp width and the top offset that centres a box of
 * that width in the view, letting callers align content with the circle.
 */
package com.garbenor.waiqing.face.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.face.R;

/**
 * 绘制一个圆形透明区域的view
 */
public class CircularTransparentView extends View {
    private Paint paint;
    private Bitmap imageBitmap;

    public CircularTransparentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CircularTransparentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularTransparentView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // 初始化画笔
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        imageBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.face_ellipse);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is forced to the measured width, so the view is square and centerY equals
        // centerX; getUseMarginTop relies on this.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int saveCount = 0;

        // 使用离屏图层，使 CLEAR 只作用于该图层
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        }

        // 绘制背景
        paint.setColor(0xFFDCDCDC); // 可以根据需要设置颜色
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // CLEAR makes every pixel the next shape covers fully transparent, whatever colour the
        // paint has.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // 绘制圆形透明区域
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = SystemUtils.dipToPixel(getContext(), 140);
        // The image square's 155 dp half-width exceeds the hole's 140 dp radius, so the ellipse
        // image extends 15 dp past the hole's edge on each side.
        float radius2 = SystemUtils.dipToPixel(getContext(), 155);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // 恢复画布
        paint.setXfermode(null);
        // The xfermode is reset before this, so the bitmap drawn next with the same paint
        // composites normally instead of clearing.
        canvas.restoreToCount(saveCount);

        // 以 (centerX, centerY) 为中心绘制位图
        if (imageBitmap != null && !imageBitmap.isRecycled()) {

            // 计算绘制的矩形区域
            Rect rect = new Rect(
                (int) (centerX - radius2),
                (int) (centerY - radius2),
                (int) (centerX + radius2),
                (int) (centerY + radius2));
            
            // 绘制位图
            canvas.drawBitmap(imageBitmap, null, rect, paint);
        }
    }


    public int getUseWidth(){
        return SystemUtils.dipToPixel(getContext(), 290);
    }

    public int getUseMarginTop(){
        // For example, a 700 px wide view at density 2 gives 350 - 290 = 60 px, the top at which a
        // 290 dp (580 px) box sits centred.
        return getWidth()/2-SystemUtils.dipToPixel(getContext(), 145);
    }



}

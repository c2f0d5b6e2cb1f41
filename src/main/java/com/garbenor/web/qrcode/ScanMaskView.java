/*
 * Draws a QR scanning overlay: a dark mask over the whole view with a square hole at the screen
 * centre, a white frame border, blue corner marks, a hint line below the frame and a laser bitmap
 * sweeping down inside it. Each time the view is made visible, an expansion animator grows the
 * hole from the centre while the mask lightens. Its end listener then resets the frame rect to
 * full size and starts the looping laser animator. Both animators only store an offset and call
 * invalidate. onDraw reads those offsets, and mIsScanFrameExpanded chooses between the expanding
 * and the normal drawing path. All drawing shares one Paint, so each draw step sets the style,
 * colour and mode it needs.
 */
package com.garbenor.web.qrcode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.garbenor.core.XApplication;
import com.garbenor.web.R;

public class ScanMaskView extends View {

    private Bitmap mLaserBitmap; // 扫描线
    /**
     * Taken from the laser bitmap's width in initView, so the frame is exactly as wide as the
     * laser line.
     */
    private int mScanFrameSize; // 取景框尺寸（宽度和高度一样）
    private int mScanFrameTopPadding; // 取景框离屏幕顶部的高度
    private int mScreenWidth, mScreenHeight; // 当前屏幕的宽度和高度
    /**
     * Shared and mutated: onDraw rewrites it on each expanding frame, the expand end listener
     * restores full size, and getScanFrameRect hands out this same object.
     */
    private Rect mScanFrameRect; // 描绘的取景框矩形

    private ValueAnimator mMoveAnimator, mExpandAnimator; // 移动动画和扩展动画
    private int mMoveOffset, mExpandOffset; // 扫描线偏移量，取景框扩张偏移量
    private boolean mIsScanFrameExpanded; // 扩展动画是否结束，用来区分是否在取景框扩展中
    private int mScanFrameBorderWidth; // 取景框边框宽度
    private int mCornerColor; // 四个角的颜色
    private int mCornerWidth; // 四个角的宽度
    private int mCornerLength; // 四个角的长度
    /**
     * Built once from the full-size rect, so the corners do not follow the rect while it expands;
     * this is why onDraw draws them only after expansion.
     */
    private float[] mCornerLines; // 用于描绘四个角的 float集合（便于调用 drawLines）

    private Paint mPaint; // 画笔工具
    private Xfermode mModeSrcOut; // 用于擦除
    private int mBlackColor, mWhiteColor, mTransprantColor, mTextColor; // 颜色

    public ScanMaskView(Context context) {
        this(context, null);
    }

    public ScanMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mBlackColor = 0xFF000000;
        mCornerColor = 0xFF289DF5;
        mWhiteColor = 0xFFFFFFFF;
        mTextColor = 0x99FFFFFF;
        mTransprantColor = 0x00000000;

        // 扫描线条
        mLaserBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qur_scan);

        // 取景框宽度
        mScreenWidth = XApplication.getScreenWidth();
        mScreenHeight = XApplication.getScreenHeight();
        mScanFrameBorderWidth = QrUtils.dipToPixel(1);
        mScanFrameTopPadding = QrUtils.dipToPixel(72);
        mScanFrameSize = mLaserBitmap.getWidth();
        mScanFrameRect = new Rect();
        // Centred on the screen size, not the view size; integer halving truncates, so an odd size
        // such as 301 gives a rect 300 pixels wide.
        mScanFrameRect.left = mScreenWidth / 2 - mScanFrameSize / 2;
        mScanFrameRect.top = mScreenHeight / 2 - mScanFrameSize / 2;
        mScanFrameRect.right = mScreenWidth / 2 + mScanFrameSize / 2;
        mScanFrameRect.bottom = mScreenHeight / 2 + mScanFrameSize / 2;

        // 四个角
        mCornerWidth = QrUtils.dipToPixel(1);
        mCornerLength = QrUtils.dipToPixel(40);
        // Eight segments of four floats each (x0, y0, x1, y1), one horizontal and one vertical arm
        // of mCornerLength per corner, with the right-side arms running leftward and the bottom
        // arms running upward.
        mCornerLines = new float[] {mScanFrameRect.left, mScanFrameRect.top, mScanFrameRect.left + mCornerLength,
                mScanFrameRect.top, mScanFrameRect.left, mScanFrameRect.top, mScanFrameRect.left,
                mScanFrameRect.top + mCornerLength,

                mScanFrameRect.left, mScanFrameRect.bottom, mScanFrameRect.left + mCornerLength, mScanFrameRect.bottom,
                mScanFrameRect.left, mScanFrameRect.bottom, mScanFrameRect.left, mScanFrameRect.bottom - mCornerLength,

                mScanFrameRect.right, mScanFrameRect.top, mScanFrameRect.right - mCornerLength, mScanFrameRect.top,
                mScanFrameRect.right, mScanFrameRect.top, mScanFrameRect.right, mScanFrameRect.top + mCornerLength,

                mScanFrameRect.right, mScanFrameRect.bottom, mScanFrameRect.right - mCornerLength,
                mScanFrameRect.bottom, mScanFrameRect.right, mScanFrameRect.bottom, mScanFrameRect.right,
                mScanFrameRect.bottom - mCornerLength};

        // 画笔
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAlpha(0xFF);

        // 擦除模式
        mModeSrcOut = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

        // 移动动画定义：无限循环
        mMoveAnimator = ValueAnimator.ofInt(0, mScanFrameSize - mLaserBitmap.getHeight());
        // The offset runs from 0 to frame size minus laser height, so the laser's bottom edge
        // stops at the frame's bottom; with the default restart mode each cycle jumps back to the
        // top.
        mMoveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mMoveOffset = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        mMoveAnimator.setDuration(1500);
        mMoveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mMoveAnimator.setRepeatCount(ValueAnimator.INFINITE);

        // 扩张动画定义
        mExpandAnimator = ValueAnimator.ofInt(0, mScanFrameSize / 2);
        // Runs from 0 to half the frame size, which is the half-width onDraw uses to build the
        // growing rect around the screen centre.
        mExpandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mExpandOffset = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        mExpandAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mIsScanFrameExpanded = true; // 取景框扩展完毕
                // onDraw overwrote the rect during expansion, so it is restored to the full-size
                // bounds before the laser starts drawing against it.
                mScanFrameRect.left = mScreenWidth / 2 - mScanFrameSize / 2;
                mScanFrameRect.top = mScreenHeight / 2 - mScanFrameSize / 2;
                mScanFrameRect.right = mScreenWidth / 2 + mScanFrameSize / 2;
                mScanFrameRect.bottom = mScreenHeight / 2 + mScanFrameSize / 2;
                mMoveAnimator.start();
            }
        });
        mExpandAnimator.setInterpolator(new AccelerateInterpolator());
        mExpandAnimator.setDuration(300);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The animators are null until initView has run.
        if (mExpandAnimator != null) {
            // Cancelling the expansion runs its end listener, which starts the laser, so stop that after.
            mExpandAnimator.cancel();
            mMoveAnimator.cancel();
        }
        if (visibility == VISIBLE) {
            // 每次出现的时候，都做一次取景框扩张的过程
            if (mExpandAnimator != null) {
                // Cleared so onDraw takes the expanding path from the restart's first frame.
                mIsScanFrameExpanded = false;
                mExpandAnimator.start();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mExpandAnimator != null) {
            mExpandAnimator.cancel();
            mMoveAnimator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (mIsScanFrameExpanded) {
            // 通常情况下
            drawMask(canvas, width, height);
            drawFocusRect(canvas);
            drawFocusAngle(canvas);
            drawTipText(canvas, width, height);
            // Drawn at the frame's top-left plus the move offset, and drawn last so the laser sits
            // over the mask and border.
            canvas.drawBitmap(mLaserBitmap, mScanFrameRect.left, mScanFrameRect.top + mMoveOffset, mPaint);
        } else {
            // 动画扩展过程中
            mScanFrameRect.left = mScreenWidth / 2 - mExpandOffset;
            mScanFrameRect.top = mScreenHeight / 2 - mExpandOffset;
            mScanFrameRect.right = mScreenWidth / 2 + mExpandOffset;
            mScanFrameRect.bottom = mScreenHeight / 2 + mExpandOffset;
            drawMask(canvas, width, height);
            drawFocusRect(canvas);
        }
    }

    private void drawMask(Canvas canvas, int width, int height) {
        // 黑色背景（透明度逐渐改变）
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBlackColor);
        // Fades from 255 at offset 0 to 127 at full expansion; with a frame size of 600, offset
        // 150 gives 255 - 150/300*128 = 191. The alpha stays at 127 afterwards because
        // mExpandOffset keeps its final value.
        int opacity = 0xff - (int) (mExpandOffset / (mScanFrameSize / 2.0f) * 128.0f);
        mPaint.setAlpha(opacity);
        canvas.drawRect(0, 0, width, height, mPaint);

        // 擦除取景框里面的矩形
        mPaint.setXfermode(mModeSrcOut);
        mPaint.setColor(mTransprantColor);
        canvas.drawRect(mScanFrameRect, mPaint);

        // Reset so later draws with the shared paint composite normally and do not keep the
        // transparent colour's zero alpha.
        mPaint.setXfermode(null);
        mPaint.setAlpha(0xff);
    }

    private void drawFocusRect(Canvas canvas) {
        // 通常在取景框后立即绘制
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mWhiteColor);
        mPaint.setStrokeWidth(mScanFrameBorderWidth);
        canvas.drawRect(mScanFrameRect, mPaint);
    }

    private void drawFocusAngle(Canvas canvas) {
        // 通常在取景框后立即绘制
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mCornerColor);
        mPaint.setStrokeWidth(mCornerWidth);
        canvas.drawLines(mCornerLines, mPaint);
    }

    private void drawTipText(Canvas canvas, int width, int height) {
        int textMarginTop = QrUtils.dipToPixel(26);
        mPaint.setColor(mTextColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(QrUtils.dipToPixel(12));
        String scanText = getResources().getString(R.string.qr_code_auto_scan_notification);
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        // Shifts the baseline so the text's vertical centre, not its baseline, lands textMarginTop
        // below the frame; for example, top -30 and bottom 8 give 38/2 - 8 = 11.
        float deltaHeight = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        float textY = mScanFrameRect.bottom + textMarginTop + deltaHeight;
        float textWidth = mPaint.measureText(scanText);
        canvas.drawText(scanText, (width - textWidth) / 2.0f, textY, mPaint);
    }

    // 获取取景框矩形
    public Rect getScanFrameRect() {
        // Returns the live field, so callers see the shrunk bounds while the frame is expanding.
        return mScanFrameRect;
    }
}

/*
 * Shows a photo whose file path comes from a serializable WatermarkPhoto in the launch intent, and
 * lets the user place a single coloured text sticker over it through an overlay editing panel. The
 * fields originalBitmap, sticker, watermarkText, colorResId and isPreview are shared by the click
 * handlers, the panel and the save path. On save, the sticker is drawn into a transparent layer on
 * the main thread. A background thread then writes that layer as a PNG, merges it into the photo
 * and writes a new JPEG. The updated WatermarkPhoto is returned as the activity result. In preview
 * mode the panel opens at once, the text layer is appended to previewTexts, and leaving never
 * deletes the image file.
 */
package com.garbenor.waiqing.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WatermarkUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片预览处理界面
 */
public class PuzzlePreviewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code tied to this screen; the save path returns RESULT_OK with the updated photo
     * under "pics" and its dataContextId under "id".
     */
    public static final int RequestCode_PuzzlePreview = 3003;

    private ImageView ivBack;
    private TextView tvSave;
    private ImageView ivImage;
    private LinearLayout llEdit;
    private FrameLayout flImage;

    /**
     * Decoded from the file at watermarkPuzzle.getId(); on save it is replaced by the merged
     * bitmap before being written out as JPEG.
     */
    private Bitmap originalBitmap;

    //水印文字贴纸
    private TextSticker sticker;
    /**
     * Last text confirmed with Done; empty means no sticker is on screen, which makes save skip
     * the text layer and the panel show its placeholder.
     */
    private String watermarkText;//水印文字（回显用）
    /**
     * Persists across panel openings; a new sticker takes it through its constructor, an existing
     * one only when Done is tapped.
     */
    private int colorResId = R.color.color_red;//字体颜色

    //水印拼图
    private WatermarkPhoto watermarkPuzzle;
    //是否预览
    private boolean isPreview = false;

    @Override
    protected void onInitAttribute(BaseAttribute ba) {
        super.onInitAttribute(ba);
        // initView looks up ivBack, tvSave, ivImage, llEdit and flImage, so this layout must
        // contain all five ids.
        ba.mActivityLayoutId = R.layout.activity_puzzle_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initData touches ivImage and llEdit and may open the panel, and
        // initListener attaches to the same views, so both need initView first.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvSave = (TextView) findViewById(R.id.tvSave);
        ivImage = (ImageView) findViewById(R.id.ivImage);
        llEdit = (LinearLayout) findViewById(R.id.llEdit);
        flImage = (FrameLayout) findViewById(R.id.flImage);
    }

    private void initData() {
        // Defaults to false, so a missing extra selects editing mode, where back and cancel delete
        // the image file.
        isPreview = getIntent().getBooleanExtra("is_preview", false);
        if (getIntent() != null && getIntent().hasExtra("watermark_Puzzle")) {
            watermarkPuzzle = (WatermarkPhoto) getIntent().getSerializableExtra("watermark_Puzzle");
            if (watermarkPuzzle != null) {
                // getId() holds the image file path; the decoded bitmap is kept for compositing
                // and also handed to Glide for display.
                originalBitmap = BitmapFactory.decodeFile(watermarkPuzzle.getId());
                Glide.with(this).load(originalBitmap).into(ivImage);
            }
        }

        if (isPreview) {
            llEdit.setVisibility(View.GONE);
            // In preview mode the edit button stays hidden and the text panel opens immediately.
            showWatermarkTextDialog();
        }
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        llEdit.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivBack) {
            // Outside preview mode, leaving without saving removes the image file; saving instead
            // deletes it and writes a replacement.
            if (!isPreview) {
                FileHelper.deleteFile(watermarkPuzzle.getId());
            }
            finish();
        } else if (id == R.id.tvSave) {
            // Dismissed only in the runnable posted back to the main thread once the new file has
            // been written.
            showXProgressDialog(getString(R.string.camera_photo_saving));

            // The sticker is a live view, so it is rendered on the main thread before the work
            // moves off it.
            Bitmap stickerBitmap = null;
            // Done and onDelete clear watermarkText whenever they remove the sticker, so a
            // non-empty text means a confirmed sticker to render.
            if (!TextUtils.isEmpty(watermarkText)) {
                // The using state is cleared before the sticker is drawn, so the bitmap captures
                // it with that state off.
                if (sticker.isUsing()) {
                    sticker.setUsing(false);
                }
                stickerBitmap = getWatermarkTextBitmap(originalBitmap, sticker, flImage);
            }
            // Effectively final copy, so the background lambda can capture the result.
            final Bitmap watermarkTextBitmap = stickerBitmap;

            // A fresh single-thread executor per save; shutdown right after execute still lets the
            // queued task finish, after which the thread ends.
            ExecutorService service = Executors.newSingleThreadExecutor();
            Handler mHandler = new Handler(Looper.getMainLooper());
            service.execute(() -> {
                //1、合并水印图
                if (watermarkTextBitmap != null) {
                    // PNG keeps the transparent pixels around the text, so the layer can be stored
                    // separately from the photo.
                    String watermarkTextPhotoPath = WatermarkUtils.generatePhotoPath(".png");
                    WatermarkUtils.saveBitmapToFile(watermarkTextBitmap, Bitmap.CompressFormat.PNG, watermarkTextPhotoPath);

                    // Preview mode appends the layer path to previewTexts, creating the list if
                    // needed; editing mode overwrites watermarkText with the single path.
                    if (isPreview) {
                        watermarkPuzzle.isPreview = true;
                        if (watermarkPuzzle.previewTexts != null) {
                            watermarkPuzzle.previewTexts.add(watermarkTextPhotoPath);
                        } else {
                            List<String> previewTexts = new ArrayList<>();
                            previewTexts.add(watermarkTextPhotoPath);
                            watermarkPuzzle.previewTexts = previewTexts;
                        }
                    } else {
                        watermarkPuzzle.watermarkText = watermarkTextPhotoPath;
                    }

                    // The merged bitmap replaces originalBitmap, so the JPEG written next contains
                    // the text.
                    originalBitmap = addWatermarkBitmapToBitmap(originalBitmap, watermarkTextBitmap);
                }

                //2、删除旧图片，生成新图片
                FileHelper.deleteFile(watermarkPuzzle.getId());
                // A new JPEG is written even when there is no text layer, and setId points the
                // returned object at it, since the old file has just been deleted.
                String watermarkTextPhotoPath = WatermarkUtils.generatePhotoPath(".jpg");
                WatermarkUtils.saveBitmapToFile(originalBitmap, Bitmap.CompressFormat.JPEG, watermarkTextPhotoPath);
                watermarkPuzzle.setId(watermarkTextPhotoPath);

                // Dialog, result and finish are view and activity calls, so they are posted to the
                // main looper rather than run on the worker thread.
                mHandler.post(() -> {
                    //3、刷新界面
                    dismissXProgressDialog();
                    Intent intent = new Intent();
                    intent.putExtra("id", watermarkPuzzle.dataContextId);
                    intent.putExtra("pics", watermarkPuzzle);
                    setResult(RESULT_OK, intent);
                    finish();
                });
            });
            service.shutdown();


        } else if (id == R.id.llEdit) {
            // The edit button stays hidden while the panel is open; Done or a sticker delete shows
            // it again only when no text remains.
            llEdit.setVisibility(View.GONE);
            showWatermarkTextDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Same cleanup as the back icon, so the system back gesture leaves no unsaved file behind.
        if (!isPreview) {
            FileHelper.deleteFile(watermarkPuzzle.getId());
        }
        super.onBackPressed();
    }

    /**
     * 添加水印文字
     *
     * @param context    上下文
     * @param text       水印文字
     * @param viewGroup   容器
     */
    public void addTextSticker(Context context, String text, ViewGroup viewGroup) {
        // Only one sticker is kept; any previous one is detached before the new one is added.
        if (sticker != null) {
            viewGroup.removeView(sticker);
        }

        // Positioned at the container's centre, for example 540 and 720 for a 1080 by 1440
        // container; if the container has not been laid out yet, both values are 0.
        sticker = new TextSticker(context, text, colorResId, viewGroup.getWidth() / 2, viewGroup.getHeight() / 2);
        sticker.setOnStickerClickListener(new OnStickerClickListener() {
            @Override
            public void onDelete() {
                // Clearing the text makes save skip rendering and makes the next panel show the
                // placeholder.
                watermarkText = "";
                viewGroup.removeView(sticker);
                sticker = null;
                llEdit.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEditor() {
                // Hidden while editing; Done makes it visible again with the new text and colour.
                sticker.setVisibility(View.GONE);
                showWatermarkTextDialog();
            }

            @Override
            public void onTop() {

            }

            @Override
            public void onUsing() {

            }
        });
        viewGroup.addView(sticker);
    }

    /**
     * 文字水印设置
     */
    public void showWatermarkTextDialog() {
        // Inflated without a parent and laid over the whole window with addContentView; Done
        // removes it again through its parent, and setClickable keeps taps from reaching the views
        // underneath.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(PuzzlePreviewActivity.this).inflate(R.layout.dialog_watermark_text, null, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        getWindow().addContentView(viewGroup, lp);
        viewGroup.setClickable(true);

        final TextView tvWatermark = viewGroup.findViewById(R.id.tvWatermark);
        final EditText edInput = viewGroup.findViewById(R.id.edInput);
        final ImageView ivRed = viewGroup.findViewById(R.id.ivRed);
        final ImageView ivYellow = viewGroup.findViewById(R.id.ivYellow);
        final ImageView ivBlue = viewGroup.findViewById(R.id.ivBlue);
        final ImageView ivGreen = viewGroup.findViewById(R.id.ivGreen);
        final ImageView ivPurple = viewGroup.findViewById(R.id.ivPurple);
        final ImageView ivBlack = viewGroup.findViewById(R.id.ivBlack);
        final ImageView ivWhite = viewGroup.findViewById(R.id.ivWhite);
        final TextView tvDone = viewGroup.findViewById(R.id.tvDone);

        // The preview text starts in the current colour, and any saved text pre-fills the field
        // with the cursor placed at its end.
        SystemUtils.setTextColorResId(tvWatermark, colorResId);
        if (TextUtils.isEmpty(watermarkText)) {
            tvWatermark.setText("请输入");
        } else {
            tvWatermark.setText(watermarkText);
            edInput.setText(watermarkText);
            edInput.setSelection(watermarkText.length());
        }

        // Posted so focus is requested and the keyboard shown only after the panel has been
        // attached to the window.
        edInput.post(() -> {
            edInput.requestFocus();
            showSoftKeyboard(edInput);
        });
        ivRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each colour button changes only colorResId and the preview text; the sticker
                // receives the colour when Done is tapped.
                colorResId = R.color.color_red;
                SystemUtils.setTextColorResId(tvWatermark, colorResId);
            }
        });
        ivYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorResId = R.color.color_yellow;
                SystemUtils.setTextColorResId(tvWatermark, colorResId);
            }
        });
        ivBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorResId = R.color.color_blue;
                SystemUtils.setTextColorResId(tvWatermark, colorResId);
            }
        });
        ivGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorResId = R.color.color_green;
                SystemUtils.setTextColorResId(tvWatermark, colorResId);
            }
        });
        ivPurple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorResId = R.color.color_purple;
                SystemUtils.setTextColorResId(tvWatermark, colorResId);
            }
        });
        ivBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorResId = R.color.color_black;
                SystemUtils.setTextColorResId(tvWatermark, colorResId);
            }
        });
        ivWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorResId = R.color.color_white;
                SystemUtils.setTextColorResId(tvWatermark, colorResId);
            }
        });

        edInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the field into the preview, falling back to the placeholder when the
                // field is emptied.
                String text = s.toString();
                if (TextUtils.isEmpty(text)) {
                    tvWatermark.setText("请输入");
                } else {
                    tvWatermark.setText(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty entry removes the sticker and brings back the edit button; otherwise
                // the existing sticker is updated in place, or a new one is created in flImage.
                watermarkText = edInput.getText().toString();
                if (TextUtils.isEmpty(watermarkText)) {
                    tvWatermark.setText("");
                    flImage.removeView(sticker);
                    sticker = null;
                    llEdit.setVisibility(View.VISIBLE);
                } else {
                    if (sticker != null) {
                        sticker.setTextColor(ContextCompat.getColor(PuzzlePreviewActivity.this, colorResId));
                        sticker.resetText(watermarkText);
                        sticker.setVisibility(View.VISIBLE);
                    } else {
                        addTextSticker(PuzzlePreviewActivity.this, watermarkText, flImage);
                    }
                    llEdit.setVisibility(View.GONE);
                }
                ((ViewGroup) viewGroup.getParent()).removeView(viewGroup);
            }
        });
    }

    /**
     * 把View转成Bitmap
     *
     * @param srcBitmap    原图
     * @param view         View
     * @param rootLayout   View容器
     */
    private Bitmap getWatermarkTextBitmap(Bitmap srcBitmap, View view, ViewGroup rootLayout) {
        // UNSPECIFIED specs let the sticker measure its own natural size, and it is then laid out
        // from the origin for drawing.
        int widthMeasSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasSpec, heightMeasSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // The layer has the container's size, and ARGB_8888 leaves everything except the drawn
        // sticker transparent.
        Bitmap viewBitmap = Bitmap.createBitmap(rootLayout.getWidth(), rootLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(viewBitmap);
        view.draw(bitmapCanvas);

        // The container-sized layer is passed to WatermarkUtils with the photo's width and height;
        // the result is later drawn at the photo's origin without scaling.
        return WatermarkUtils.cropBitmapAccordingToAspect(viewBitmap, srcBitmap.getWidth(), srcBitmap.getHeight());
    }

    /**
     * 添加水印到Bitmap
     *
     * @param srcBitmap    原图
     * @param watermark    水印
     */
    private Bitmap addWatermarkBitmapToBitmap(Bitmap srcBitmap, Bitmap watermark) {
        // The output has the photo's size, and both bitmaps are drawn at 0,0 unscaled. With a 1200
        // by 1600 layer over a 1000 by 1500 photo, only the layer's top-left 1000 by 1500 region
        // appears.
        Bitmap watermarkedBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(watermarkedBitmap);
        canvas.drawBitmap(srcBitmap, 0, 0, null);
        canvas.drawBitmap(watermark, 0, 0, null);
        return watermarkedBitmap;
    }

    /**
     * 显示软键盘
     */
    public static void showSoftKeyboard(View view) {
        // getSystemService can return null, in which case nothing is shown; otherwise
        // showSoftInput is posted so it runs after the view is ready to take input.
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            view.post(() -> inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT));
        }
    }
}

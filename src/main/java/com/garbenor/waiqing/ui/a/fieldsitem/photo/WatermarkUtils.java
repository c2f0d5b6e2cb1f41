/*
 * Turns the photos handed to a FillActivity through its intent into watermarked JPEG files in the
 * external cache. handleWatermarkPhoto reads the WatermarkPhoto list and fills the watermark
 * fields through getWatermarkList. For each photo, handleWatermark inflates a watermark layout
 * with getWatermarkView and draws it onto the decoded image with addWatermarkToBitmap, or onto
 * each puzzle part before mergeBitmaps tiles the parts. Optional text images are then laid on top
 * and the result is written to a fresh path. A photo's id holds the path of its current output, so
 * a successful run hands back a new path and either deletes the old file or records it in
 * replacePhotos for deleteCachePhoto. The remaining static helpers crop, scale, rotate, merge and
 * save bitmaps.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.FileHelper;
import com.garbenor.waiqing.activity.WatermarkPhoto;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.locate.LocateMockManager;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class WatermarkUtils {

    /**
     * Combined with the tag name by PhotoFieldsItem.formatWaterTagId to build the activity tag key
     * that holds the watermark on/off flag read in handleWatermark.
     */
    private static final String FUNCTION_ID = "114";

    /**
     * Copies the serialized "watermark_photos" extra into a new list, or returns an empty list
     * when the extra is absent; the unchecked cast requires the extra to be a List of
     * WatermarkPhoto.
     */
    @NonNull
    public static List<WatermarkPhoto> getWatermarkPhotoList(FillActivity fillActivity) {
        List<WatermarkPhoto> watermarkPhotoList = new ArrayList<>();
        if (fillActivity.getIntent().getSerializableExtra("watermark_photos") != null) {
            watermarkPhotoList.addAll((List<WatermarkPhoto>) Objects.requireNonNull(fillActivity.getIntent().getSerializableExtra("watermark_photos")));
        }
        return watermarkPhotoList;
    }

    /**
     * Calls getWatermarkList again for every photo, so field values are re-read from the activity
     * each time, and stores the returned path as the photo's id; an exception for one photo is
     * printed and leaves that photo's id as it was while the loop goes on.
     */
    @NonNull
    public static List<WatermarkPhoto> handleWatermarkPhoto(FillActivity fillActivity) {
        List<WatermarkPhoto> watermarkPhotoList = getWatermarkPhotoList(fillActivity);
        if (!watermarkPhotoList.isEmpty()) {
            for (WatermarkPhoto watermarkPhoto : watermarkPhotoList) {
                try {
                    String handleWatermark = handleWatermark(fillActivity, watermarkPhoto, getWatermarkList(fillActivity));
                    watermarkPhoto.setId(handleWatermark);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return watermarkPhotoList;
    }

    /**
     * Returns the path of the newly written file, or the photo's existing id when rendering
     * throws, so the caller keeps pointing at the last good file.
     */
    public static String handleWatermark(FillActivity fillActivity, WatermarkPhoto watermarkPhoto, List<WatermarkGet.ListDTO> watermarkList) {

        // The tag must hold a Boolean; if it is absent, the unboxing throws before the try block,
        // so this exception reaches the caller instead of falling back to the old id.
        boolean isOpenWatermark = (Boolean) fillActivity.getTag(PhotoFieldsItem.formatWaterTagId(FUNCTION_ID, "fun_module_water_mark"));

        // A random name is generated on every call, so a new render never overwrites the file that
        // the current id points to.
        String output = generatePhotoPath(".jpg");

        try {
            // Part i takes its image, time and location from index i of originalPuzzles,
            // timePuzzles and locationPuzzles, so the three lists must line up; a part that throws
            // is skipped and the merged grid then has fewer tiles.
            if (watermarkPhoto.isPuzzle) {
                List<Bitmap> bitmaps = new ArrayList<>();
                for (int i = 0; i < watermarkPhoto.originalPuzzles.size(); i++) {
                    try {
                        String puzzle = watermarkPhoto.originalPuzzles.get(i);
                        View watermarkView = getWatermarkView(fillActivity, watermarkList, watermarkPhoto.timePuzzles.get(i), watermarkPhoto.locationPuzzles.get(i), isOpenWatermark);
                        bitmaps.add(addWatermarkToBitmap(BitmapFactory.decodeFile(puzzle), watermarkView));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // mergeBitmaps reads the first element, so if every part failed it throws here,
                // and the outer catch deletes the output and returns the old id.
                Bitmap bitmap = mergeBitmaps(bitmaps);

                // watermarkText holds the path of an image, not text; when set, that image is
                // drawn unscaled at the top-left of the merged grid before saving.
                if (TextUtils.isEmpty(watermarkPhoto.watermarkText)) {
                    saveBitmapToFile(bitmap, Bitmap.CompressFormat.JPEG, output);
                } else {
                    saveBitmapToFile(addWatermarkTextToBitmap(bitmap, BitmapFactory.decodeFile(watermarkPhoto.watermarkText)), Bitmap.CompressFormat.JPEG, output);
                }

            } else {

                // decodeFile returns null for an unreadable file, and addWatermarkToBitmap then
                // yields a screen-sized bitmap with nothing drawn on it, which is still saved.
                View watermarkView = getWatermarkView(fillActivity, watermarkList, watermarkPhoto.time, watermarkPhoto.location, isOpenWatermark);

                saveBitmapToFile(addWatermarkToBitmap(BitmapFactory.decodeFile(watermarkPhoto.originalPhoto), watermarkView), Bitmap.CompressFormat.JPEG, output);

            }

            // Each preview image is laid over the file just written, which is decoded and
            // rewritten in place for every path, so the overlays stack up in list order.
            if (watermarkPhoto.isPreview && watermarkPhoto.previewTexts != null && !watermarkPhoto.previewTexts.isEmpty()) {
                for (String path : watermarkPhoto.previewTexts) {
                    saveBitmapToFile(addWatermarkTextToBitmap(BitmapFactory.decodeFile(output), BitmapFactory.decodeFile(path)), Bitmap.CompressFormat.JPEG, output);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            FileHelper.deleteFile(output);
            return watermarkPhoto.getId();
        }

        // A draft keeps its previous output path in replacePhotos so deleteCachePhoto can remove
        // it later. Otherwise that file is deleted once the new image has been written.
        if (watermarkPhoto.isDraft) {
            watermarkPhoto.replacePhotos.add(watermarkPhoto.getId());
        } else {
            FileHelper.deleteFile(watermarkPhoto.getId());
        }

        return output;
    }

    /**
     * Loads the "watermark_get" extra and fills each entry's field_name_value: "templet_name"
     * takes the "template_name" intent extra when present, and every other field takes the
     * activity's display string for that field name.
     */
    @NonNull
    public static ArrayList<WatermarkGet.ListDTO> getWatermarkList(FillActivity fillActivity) {
        ArrayList<WatermarkGet.ListDTO> watermarkList = new ArrayList<>();
        if (fillActivity.getIntent().getSerializableExtra("watermark_get") != null) {
            watermarkList.addAll((List<WatermarkGet.ListDTO>) Objects.requireNonNull(fillActivity.getIntent().getSerializableExtra("watermark_get")));
        }

        if (!watermarkList.isEmpty()) {
            for (WatermarkGet.ListDTO watermark : watermarkList) {
                if ("templet_name".equals(watermark.field_name) && fillActivity.getIntent().hasExtra("template_name")) {
                    watermark.field_name_value = fillActivity.getIntent().getStringExtra("template_name");
                } else {
                    String dataContextShowString = fillActivity.getDataContextShowString(watermark.field_name);
                    watermark.field_name_value = dataContextShowString;
                }
            }
        }
        return watermarkList;
    }

    /**
     * Does the same fill on a list the caller supplies and returns a new list holding those same
     * entries in order; null or empty input gives an empty list, and the passed entries are
     * modified in place.
     */
    @NonNull
    public static ArrayList<WatermarkGet.ListDTO> getWatermarkList(FillActivity fillActivity, List<WatermarkGet.ListDTO> watermarkList) {
        ArrayList<WatermarkGet.ListDTO> arrayList = new ArrayList<>();
        if (watermarkList == null || watermarkList.isEmpty()) {
            return arrayList;
        }

        if (!watermarkList.isEmpty()) {
            for (WatermarkGet.ListDTO watermark : watermarkList) {
                if ("templet_name".equals(watermark.field_name) && fillActivity.getIntent().hasExtra("template_name")) {
                    watermark.field_name_value = fillActivity.getIntent().getStringExtra("template_name");
                } else {
                    String dataContextShowString = fillActivity.getDataContextShowString(watermark.field_name);
                    watermark.field_name_value = dataContextShowString;
                }
                arrayList.add(watermark);
            }
        }
        return arrayList;
    }

    /**
     * Builds the watermark layout offscreen for one image; time and location come from the
     * arguments, while the other shown fields come from the list or the current user.
     */
    public static View getWatermarkView(BaseActivity activity, List<WatermarkGet.ListDTO> watermarkList, String time, String location, boolean isOpenWatermark) {

        View watermarkView = activity.getLayoutInflater().inflate(R.layout.layout_watermark, null);

        LinearLayout llBackground = watermarkView.findViewById(R.id.llBackground);

        // The background is forced to the screen width in pixels; addWatermarkToBitmap later
        // shrinks the rendered view when the image is narrower.
        int screenWidth = llBackground.getContext().getResources().getDisplayMetrics().widthPixels;

        ViewGroup.LayoutParams layoutParams = llBackground.getLayoutParams();
        layoutParams.width = screenWidth;
        llBackground.setLayoutParams(layoutParams);

        TextView tvTemplate = watermarkView.findViewById(R.id.tvTemplate);
        TextView tvTime = watermarkView.findViewById(R.id.tvTime);
        TextView tvLocation = watermarkView.findViewById(R.id.tvLocation);
        TextView tvName = watermarkView.findViewById(R.id.tvName);

        RecyclerView rvWatermark = watermarkView.findViewById(R.id.ryViWatermark);
        BaseQuickAdapter<WatermarkGet.ListDTO, BaseViewHolder> adapter = getQuickAdapter();
        rvWatermark.setAdapter(adapter);
        rvWatermark.setLayoutManager(new LinearLayoutManager(activity));

        // With the watermark off or no fields, the text views keep their inflated visibility and
        // the adapter stays empty, so the list height computed below is 0.
        if (isOpenWatermark && watermarkList != null && !watermarkList.isEmpty()) {
            for (WatermarkGet.ListDTO listDTO : watermarkList) {

                // A switch on a String throws NullPointerException when field_name is null, so
                // every entry needs a field name.
                switch (listDTO.field_name) {

                    case "templet_name":
                        tvTemplate.setText(listDTO.field_name_value);
                        tvTemplate.setVisibility(View.VISIBLE);
                        break;
                    case "time":
                        tvTime.setText(time);
                        tvTime.setVisibility(View.VISIBLE);
                        break;
                    case "location":
                        // While location mocking is active, the bracketed warning is coloured red;
                        // the span ends before the appended space, so with a three-character
                        // warning "[X]" end is 3 and only characters 0 to 2 are red.
                        SpannableStringBuilder spannableString = new SpannableStringBuilder();
                        if (LocateMockManager.getInstance().isMocking()) {
                            spannableString.append("[").append(WUtils.getString(R.string.sham_location)).append("]");
                            int end = spannableString.length();
                            spannableString.append(" ");
                            spannableString.setSpan(new ForegroundColorSpan(WUtils.getColor(R.color.location_color_red)), 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        if (!TextUtils.isEmpty(location)) {
                            spannableString.append(location);
                        }
                        tvLocation.setText(spannableString);
                        tvLocation.setVisibility(View.VISIBLE);
                        break;
                    // "uid" and "user_phone" share tvName, so order matters: uid then user_phone
                    // shows name·phone, while user_phone first shows the phone and a later uid
                    // replaces it with the name alone.
                    case "uid":
                        tvName.setText(WUtils.getSelfName());
                        tvName.setVisibility(View.VISIBLE);
                        break;
                    case "user_phone":
                        if (TextUtils.isEmpty(tvName.getText().toString())) {
                            tvName.setText(WUtils.getSelfPhone());
                            tvName.setVisibility(View.VISIBLE);
                        } else {
                            tvName.setText(WUtils.getSelfName() + "·" + WUtils.getSelfPhone());
                            tvName.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Any other field becomes a label/value row in the RecyclerView.
                    default:
                        adapter.addData(listDTO);
                        break;
                }
            }
        }

        // Estimates the list height by hand from a freshly inflated row per item, because the
        // offscreen view is drawn without a normal layout pass.
        int totalHeight = 0;

        for (int i = 0; i < adapter.getItemCount(); i++) {

            WatermarkGet.ListDTO item = adapter.getItem(i);

            View itemView = LayoutInflater.from(activity).inflate(R.layout.item_watermark, rvWatermark, false);

            TextView tvFieldName = itemView.findViewById(R.id.tvFieldName);
            TextView tvField = itemView.findViewById(R.id.tvField);

            // The row's TextViews are measured unconstrained before any text is set on them, so
            // this height comes from the layout's own content, not from the item's value.
            tvFieldName.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            tvFieldName.layout(0, 0, tvFieldName.getMeasuredWidth(), tvFieldName.getMeasuredHeight());

            int tvFieldNameHeight = tvFieldName.getMeasuredHeight();

            tvField.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            tvField.layout(0, 0, tvField.getMeasuredWidth(), tvField.getMeasuredHeight());

            int tvFieldHeight = tvField.getMeasuredHeight();

            ViewGroup.LayoutParams layoutParams2 = itemView.getLayoutParams();

            int actualHeight = tvFieldNameHeight + tvFieldHeight;

            // Value length stands in for wrapping: more than 40 characters adds 55 px, more than
            // 20 adds 30, more than 10 adds 10; a 25-character value adds 30 to the measured base.
            if (!TextUtils.isEmpty(item.field_name_value)) {
                if (item.field_name_value.length() > 40) {
                    actualHeight += 55;
                } else if (item.field_name_value.length() > 20) {
                    actualHeight += 30;
                } else if (item.field_name_value.length() > 10) {
                    actualHeight += 10;
                }
            }

            layoutParams2.height = actualHeight;

            itemView.setLayoutParams(layoutParams2);

            totalHeight += actualHeight;
        }

        ViewGroup.LayoutParams rvLayoutParams = rvWatermark.getLayoutParams();

        // Adds 2 px per row on top of the estimate; rows of 60, 60 and 90 px give 210 + 6 = 216.
        rvLayoutParams.height = totalHeight + (adapter.getItemCount() * 2);

        rvWatermark.setLayoutParams(rvLayoutParams);

        return watermarkView;
    }

    /**
     * Starts with an empty list that getWatermarkView fills through addData; each row shows
     * field_name_cn as the label and field_name_value as the value.
     */
    @NonNull
    public static BaseQuickAdapter<WatermarkGet.ListDTO, BaseViewHolder> getQuickAdapter() {
        ArrayList<WatermarkGet.ListDTO> dataList = new ArrayList<>();
        return new BaseQuickAdapter<WatermarkGet.ListDTO, BaseViewHolder>(R.layout.item_watermark, dataList) {
            @Override
            protected void convert(@NonNull BaseViewHolder holder, WatermarkGet.ListDTO watermarkGetDTO) {

                TextView tvFieldName = holder.getView(R.id.tvFieldName);
                TextView tvField = holder.getView(R.id.tvField);

                // Only a row with a value caps its label at half the screen width, leaving room
                // beside it for the value.
                if (!TextUtils.isEmpty(watermarkGetDTO.field_name_value)) {
                    tvFieldName.setMaxWidth(tvFieldName.getContext().getResources().getDisplayMetrics().widthPixels / 2);
                }

                tvFieldName.setText(watermarkGetDTO.field_name_cn);
                tvField.setText(watermarkGetDTO.field_name_value);
            }
        };
    }

    public static Bitmap addWatermarkToBitmap(Bitmap originalBitmap, View watermarkView) {

        // 测量水印视图以获取其正确的尺寸
        // 使用MeasureSpec的UNSPECIFIED可以获取内容的自然尺寸
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        watermarkView.measure(widthMeasureSpec, heightMeasureSpec);
        watermarkView.layout(0, 0, watermarkView.getMeasuredWidth(), watermarkView.getMeasuredHeight());

        Bitmap resultBitmap;

        // The image is copied into a new ARGB_8888 bitmap of the same size, and the view is then
        // snapshotted through its drawing cache before it is drawn.
        if (originalBitmap != null) {
            // 创建一个新的Bitmap
            resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);

            // 绘制原始图片
            canvas.drawBitmap(originalBitmap, 0, 0, null);

            // 绘制水印
            watermarkView.setDrawingCacheEnabled(true);
            Bitmap watermarkBitmap = Bitmap.createBitmap(watermarkView.getDrawingCache());
            int widthCacheBitmap = watermarkBitmap.getWidth();
            int heightCacheBitmap = watermarkBitmap.getHeight();
            // The snapshot is scaled to at most the image width while keeping its ratio: a
            // 1080×300 view on a 720×960 image has ratio 3.6, so it becomes 720×200.
            float aspectRatio = (float) widthCacheBitmap / heightCacheBitmap;
            int targetWidth = Math.min(widthCacheBitmap, originalBitmap.getWidth());
            Bitmap scaledWaterBitmap = Bitmap.createScaledBitmap(watermarkBitmap, targetWidth, (int) (targetWidth / aspectRatio), true);
            watermarkView.setDrawingCacheEnabled(false);

            // Places the snapshot 32 px above the bottom edge and 32 px from the left; in the
            // example above yPos is 960 - 200 - 32 = 728.
            float heightOffset = resultBitmap.getHeight() - scaledWaterBitmap.getHeight();
            int marginBottom = 32; // 距离底部的固定32像素边距

            int marginLeft = 32; // 左边距

            // 计算水印的位置 (x, y)
            float xPos = marginLeft; // 水平居左
            float yPos = heightOffset - marginBottom; // 垂直居下

            canvas.drawBitmap(scaledWaterBitmap, xPos, yPos, null);

        } else {

            resultBitmap = Bitmap.createBitmap(watermarkView.getResources().getDisplayMetrics().widthPixels, // 使用屏幕宽度
                    watermarkView.getResources().getDisplayMetrics().heightPixels, // 使用屏幕高度
                    Bitmap.Config.ARGB_8888);

        }

        return resultBitmap;
    }

    /**
     * Draws the overlay at its own size at the top-left, and anything beyond the base image's
     * bounds is cut off; the base bitmap must not be null, since its size is read first.
     */
    public static Bitmap addWatermarkTextToBitmap(Bitmap originalBitmap, Bitmap watermarkBitmap) {

        Bitmap resultBitmap;

        // 创建一个新的Bitmap
        resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        // 绘制原始图片
        canvas.drawBitmap(originalBitmap, 0, 0, null);

        // 绘制水印
        canvas.drawBitmap(watermarkBitmap, 0, 0, null);

        return resultBitmap;
    }

    /**
     * Creates the watermark/camera folder under the external cache on demand and names the file
     * with a random UUID plus the given extension, such as ".jpg"; the mkdirs result is not
     * checked.
     */
    public static String generatePhotoPath(String extraType) {
        File directory = new File(XApplication.getApplication().getExternalCacheDir(), "watermark/camera");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + extraType;
    }

    /**
     * Rotates by the given degrees; createBitmap moves the rotated content back into view, so 90
     * turns a 4000×3000 bitmap into 3000×4000.
     */
    public static Bitmap correctImageOrientation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales so that the longer side is at most maxSize and never enlarges: 4000×3000 with maxSize
     * 1000 gives scale 0.25 and a 1000×750 result.
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 确定缩放比例并进行缩放
        float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public static String formatTime() {
        // The pattern leaves year, month and day unpadded while hours and minutes stay two digits
        // in 24-hour form.
        String systemMinuteTime = DateFormatUtils.format(XApplication.getFixSystemTime() / 1000, new SimpleDateFormat("y-M-d HH:mm", Locale.CHINA));
        return systemMinuteTime;
    }

    /**
     * The stream is closed by try-with-resources; a write error is only printed, so the caller
     * gets no signal and handleWatermark still returns the path.
     */
    public static void saveBitmapToFile(Bitmap bmp, Bitmap.CompressFormat format, String fileName) {
        File file = new File(fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(format, 80, out); // 可根据format调整quality参数
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Center-crops to the ratio and then caps the size through createScaledAccordingToAspectRatio;
     * 4000×3000 at ratio 1.0 is wider, so newWidth is 3000 and xOffset is 500, giving 3000×3000
     * and then 1024×1024.
     */
    public static Bitmap cropBitmapAccordingToAspectRatio(Context context, Bitmap originalBitmap, float aspectRatio) {
        // An infinite ratio returns the input untouched, and a zero or negative one falls back to
        // the screen's width/height ratio.
        if (Float.isInfinite(aspectRatio)) return originalBitmap;

        // 如果提供的aspectRatio无效，则使用屏幕的宽高比
        if (aspectRatio <= 0) {
            aspectRatio = (float) getScreenWidth(context) / getScreenHeight(context);
        }

        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        Bitmap resultBitmap;

        // 根据宽高比决定剪切方式
        if (originalWidth / (float) originalHeight > aspectRatio) {
            // 水平剪切
            int newWidth = (int) (originalHeight * aspectRatio);
            int xOffset = (originalWidth - newWidth) / 2;
            resultBitmap = Bitmap.createBitmap(originalBitmap, xOffset, 0, newWidth, originalHeight);
        } else {
            // 垂直剪切
            int newHeight = (int) (originalWidth / aspectRatio);
            int yOffset = (originalHeight - newHeight) / 2;
            resultBitmap = Bitmap.createBitmap(originalBitmap, 0, yOffset, originalWidth, newHeight);
        }

        // 按照给定的宽高比缩放图片
        return createScaledAccordingToAspectRatio(context, resultBitmap, aspectRatio);
    }

    /**
     * Same center crop, followed by an exact resize: 4000×3000 to 300×400 has ratio 0.75, so the
     * crop is 2250×3000 from x 875, which then scales to 300×400.
     */
    public static Bitmap cropBitmapAccordingToAspect(Bitmap source, int targetWidth, int targetHeight) {
        float aspectRatio = (float) targetWidth / targetHeight;

        int originalWidth = source.getWidth();
        int originalHeight = source.getHeight();

        Bitmap croppedBitmap;

        // 根据宽高比决定剪切方式
        if (originalWidth / (float) originalHeight > aspectRatio) {
            // 水平剪切
            int newWidth = (int) (originalHeight * aspectRatio);
            int xOffset = (originalWidth - newWidth) / 2;
            croppedBitmap = Bitmap.createBitmap(source, xOffset, 0, newWidth, originalHeight);
        } else {
            // 垂直剪切
            int newHeight = (int) (originalWidth / aspectRatio);
            int yOffset = (originalHeight - newHeight) / 2;
            croppedBitmap = Bitmap.createBitmap(source, 0, yOffset, originalWidth, newHeight);
        }

        // 缩放到指定的宽高
        return Bitmap.createScaledBitmap(croppedBitmap, targetWidth, targetHeight, true);
    }

    /**
     * Width is capped at 1024, and height is the width divided by the ratio, capped at the
     * original height; 3000×3000 at ratio 1 gives 1024×1024, while 800×600 at ratio 1 stays
     * 800×600 because the height cap wins.
     */
    public static Bitmap createScaledAccordingToAspectRatio(Context context, Bitmap originalBitmap, float aspectRatio) {
        if (Float.isInfinite(aspectRatio)) return originalBitmap;

        // 如果提供的aspectRatio无效，则使用屏幕的宽高比
        if (aspectRatio <= 0) {
            aspectRatio = (float) getScreenWidth(context) / getScreenHeight(context);
        }

        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // 设置最大的空间大小（比如1024像素）
        int maxDimension = 1024;
        int targetWidth = Math.min(originalWidth, maxDimension);
        int targetHeight = Math.min(originalHeight, (int) (targetWidth / aspectRatio));

        // 创建缩放后的Bitmap
        return Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Decodes each photo's current output at its id path; decodeFile returns null rather than
     * throwing for an unreadable file, so such an entry is still added and reaches mergeBitmaps.
     */
    public static Bitmap mergeWatermarkPhotos(List<WatermarkPhoto> bitmapList) {

        List<Bitmap> bitmaps = new ArrayList<>();

        for (WatermarkPhoto watermarkPhoto : bitmapList) {
            try {
                String absolutePath = new File(watermarkPhoto.getId()).getAbsolutePath();
                bitmaps.add(BitmapFactory.decodeFile(absolutePath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mergeBitmaps(bitmaps);
    }

    /**
     * Tile size comes from the first bitmap: one image is copied, two sit side by side (two
     * 600×800 give 1200×800), three fill a 2×2 grid with the bottom-right cell empty, and four or
     * more fill 2×2 using only the first four; an empty list throws IndexOutOfBoundsException.
     */
    public static Bitmap mergeBitmaps(List<Bitmap> bitmaps) {

        Bitmap mergedBitmap;

        final int width = bitmaps.get(0).getWidth();
        final int height = bitmaps.get(0).getHeight();

        if (bitmaps.size() == 1) {
            mergedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mergedBitmap);
            canvas.drawBitmap(bitmaps.get(0), 0, 0, null);
        } else if (bitmaps.size() == 2) {
            mergedBitmap = Bitmap.createBitmap(width * 2, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mergedBitmap);
            canvas.drawBitmap(bitmaps.get(0), 0, 0, null);
            canvas.drawBitmap(bitmaps.get(1), width, 0, null);
        } else if (bitmaps.size() == 3) {
            mergedBitmap = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mergedBitmap);
            canvas.drawBitmap(bitmaps.get(0), 0, 0, null);
            canvas.drawBitmap(bitmaps.get(1), width, 0, null);
            canvas.drawBitmap(bitmaps.get(2), 0, height, null);
        } else {
            mergedBitmap = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mergedBitmap);
            canvas.drawBitmap(bitmaps.get(0), 0, 0, null);
            canvas.drawBitmap(bitmaps.get(1), width, 0, null);
            canvas.drawBitmap(bitmaps.get(2), 0, height, null);
            canvas.drawBitmap(bitmaps.get(3), width, height, null);
        }

        return mergedBitmap;
    }

    /**
     * Deletes every file tied to the photo: the source photo, the puzzle sources, the watermarked
     * puzzle parts, the text image, the current output, the earlier outputs kept in replacePhotos
     * and the preview images. One try covers all of these, so an exception stops the deletions
     * that remain.
     */
    public static void deleteCachePhoto(WatermarkPhoto watermarkPhoto) {
        try {
            if (!TextUtils.isEmpty(watermarkPhoto.originalPhoto)) {
                FileHelper.deleteFile(watermarkPhoto.originalPhoto);
            }

            for (String originalPuzzle : watermarkPhoto.originalPuzzles) {
                if (!TextUtils.isEmpty(originalPuzzle)) {
                    FileHelper.deleteFile(originalPuzzle);
                }
            }

            for (String watermarkPuzzle : watermarkPhoto.watermarkPuzzles) {
                if (!TextUtils.isEmpty(watermarkPuzzle)) {
                    FileHelper.deleteFile(watermarkPuzzle);
                }
            }

            if (!TextUtils.isEmpty(watermarkPhoto.watermarkText)) {
                FileHelper.deleteFile(watermarkPhoto.watermarkText);
            }

            if (!TextUtils.isEmpty(watermarkPhoto.getId())) {
                FileHelper.deleteFile(watermarkPhoto.getId());
            }

            for (String replacePhoto : watermarkPhoto.replacePhotos) {
                if (!TextUtils.isEmpty(replacePhoto)) {
                    FileHelper.deleteFile(replacePhoto);
                }
            }

            for (String previewText : watermarkPhoto.previewTexts) {
                if (!TextUtils.isEmpty(previewText)) {
                    FileHelper.deleteFile(previewText);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Manages the photos of one photo form field that takes watermarked camera pictures. setPluginData
 * restores the photo lists and switches from the host activity's intent and tags. setIntentPhotos
 * writes the lists back into that intent after each change, so the intent carries the state.
 * Pictures arrive through onActivityResult from the camera, chooser or viewer screens: new ones
 * get a watermark drawn on a background thread, may be copied to the public Pictures gallery, and
 * are then shown in the grid on the UI thread. Removed files are queued while a draft is open and
 * deleted in onDestroy after a successful submit, or deleted at once outside a draft.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.NameObject;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.WatermarkCameraActivity;
import com.garbenor.waiqing.activity.WatermarkPhoto;
import com.garbenor.waiqing.activity.choose.ChoosePhotoActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillPhotoLookActivity;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.ui.offline.OfflineUploadData;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;

/**
 * getId() identifies this handler, and a photo belongs to it when its dataContextId equals that
 * id; almost every list walk below filters by that comparison.
 */
public class WatermarkCameraFillActivityPlugin extends PhotoFillItemHandler {

    /**
     * Can also hold photos whose dataContextId is another id, because camera results are added
     * before their id is checked, so readers filter by getId().
     */
    private final ArrayList<WatermarkPhoto> watermarkPhotos = new ArrayList<>();
    /**
     * Watermark field definitions; they are always passed through WatermarkUtils.getWatermarkList
     * before being sent to the camera or drawn.
     */
    private final ArrayList<WatermarkGet.ListDTO> watermarkList = new ArrayList<>();
    //是否保存到相册
    private boolean isOpenSave = true;
    /**
     * Sent to the camera as "is_open" and passed to getWatermarkView when drawing.
     */
    private boolean isOpen = true;
    /**
     * Chooses which screen the add cell opens: WatermarkCameraActivity when true,
     * ChoosePhotoActivity when false.
     */
    private boolean isOpenScene = true;
    //删除的水印图片
    private final ArrayList<WatermarkPhoto> deleteWatermarkPhotos = new ArrayList<>();
    //删除的原始图片
    private final ArrayList<String> deletePhotos = new ArrayList<>();
    /**
     * The host activity's intent, assigned in setPluginData; setIntentPhotos and the "draft"
     * checks in deletePhoto and handleWatermarkPhoto need setPluginData to have run first.
     */
    private Intent intent;

    public void setPluginData() {
        // Each list is cleared before being refilled, so calling this again does not duplicate
        // entries, and a missing extra leaves that list as it was.
        intent = mActivity.getIntent();
        //水印图片集合
        ArrayList<WatermarkPhoto> watermarkPhotos_ = (ArrayList<WatermarkPhoto>) intent.getSerializableExtra("watermark_photos");
        if (watermarkPhotos_ != null) {
            watermarkPhotos.clear();
            watermarkPhotos.addAll(watermarkPhotos_);
        }
        //删除的水印图片
        ArrayList<WatermarkPhoto> deleteWatermarkPhotos_ = (ArrayList<WatermarkPhoto>) intent.getSerializableExtra("delete_watermark_photos");
        if (deleteWatermarkPhotos_ != null) {
            deleteWatermarkPhotos.clear();
            deleteWatermarkPhotos.addAll(deleteWatermarkPhotos_);
        }
        //删除的原始图片
        ArrayList<String> deletePhotos_ = (ArrayList<String>) intent.getSerializableExtra("delete_photos");
        if (deletePhotos_ != null) {
            deletePhotos.clear();
            deletePhotos.addAll(deletePhotos_);
        }
        //水印集合
        String module_id = intent.getStringExtra("templateId");
        // An activity tag keyed by "114_" plus the template id takes precedence over the
        // "watermark_get" intent extra, so each template can keep its own list.
        if (mActivity.getTag(PhotoFieldsItem.formatWaterTagId("114_" + module_id, "watermark_get")) != null) {
            ArrayList<WatermarkGet.ListDTO> watermarkList_ = (ArrayList<WatermarkGet.ListDTO>) mActivity
                    .getTag(PhotoFieldsItem.formatWaterTagId("114_" + module_id, "watermark_get"));
            if (watermarkList_ != null) {
                watermarkList.clear();
                watermarkList.addAll(watermarkList_);
            }
        } else {
            ArrayList<WatermarkGet.ListDTO> watermarkList_ = (ArrayList<WatermarkGet.ListDTO>) intent.getSerializableExtra("watermark_get");
            if (watermarkList_ != null) {
                watermarkList.clear();
                watermarkList.addAll(watermarkList_);
            }
        }
        //是否保存到相册
        if (mActivity.getTag(PhotoFieldsItem.formatWaterTagId("114", "fun_module_save_photo")) != null) {
            // Each switch keeps its default of true unless the activity has a tag for it; the
            // casts assume the tags hold Boolean values.
            isOpenSave = (boolean) mActivity.getTag(PhotoFieldsItem.formatWaterTagId("114", "fun_module_save_photo"));
        }
        if (mActivity.getTag(PhotoFieldsItem.formatWaterTagId("114", "fun_module_water_mark")) != null) {
            isOpen = (boolean) mActivity.getTag(PhotoFieldsItem.formatWaterTagId("114", "fun_module_water_mark"));
        }
        if (mActivity.getTag(PhotoFieldsItem.formatWaterTagId("114", "fun_module_scene_photo")) != null) {
            isOpenScene = (boolean) mActivity.getTag(PhotoFieldsItem.formatWaterTagId("114", "fun_module_scene_photo"));
        }
    }

    private void setIntentPhotos() {
        // Fresh ArrayList copies are stored, and setIntent makes later getIntent calls return this
        // intent, so a later setPluginData reads the same lists back.
        intent.putExtra("watermark_photos", new ArrayList<>(watermarkPhotos));
        intent.putExtra("delete_watermark_photos", new ArrayList<>(deleteWatermarkPhotos));
        intent.putExtra("delete_photos", new ArrayList<>(deletePhotos));
        mActivity.setIntent(intent);
    }


    @Override
    public void onHandleFindResult(String field_uuid, DataContext dataContext) {
        super.onHandleFindResult(field_uuid, dataContext);
    }

    @Override
    protected void onSetDataContext() {
        super.onSetDataContext();
    }

    @Override
    public void onBuildFillHttpValue(String field_uuid, DataContext dataContext, Propertys propertys) {
        // The JSON array comes from the grid's photos, and the field's key holds it in all three
        // modes.
        JSONArray jsonArray = buildPhotoJsonArray();
        if (mActivity.isBuildingDraft()) {
            try {
                propertys.put(getHttpKey(), jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mActivity.isSavingOffline()) {
            // Offline saving also appends this field's key to the array under KEY_PicHttpName,
            // starting a new array when none exists; with two photo fields, both keys end up in
            // that array.
            JSONArray changePath = propertys.getJSONArray(OfflineUploadData.KEY_PicHttpName);
            if (changePath == null) {
                changePath = new JSONArray();
            }
            String httpKey = getHttpKey();
            changePath.put(httpKey);

            try {
                propertys.put(httpKey, jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            propertys.put(OfflineUploadData.KEY_PicHttpName, changePath);
        } else {
            propertys.put(getHttpKey(), jsonArray);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Result from the camera or chooser opened by onGridItemClicked.
        if (requestCode == WatermarkCameraActivity.RequestCode_WatermarkCamera && resultCode == Activity.RESULT_OK) {
            try {
                // When "orignal_paths" is present, "pics" holds NameObject entries whose id is an
                // unwatermarked source file. Otherwise it holds finished WatermarkPhoto objects.
                if (data.hasExtra("orignal_paths")) {
                    final ArrayList<NameObject> photos = (ArrayList<NameObject>) data.getSerializableExtra("pics");
                    if (photos != null && !photos.isEmpty()) {
                        // The progress dialog is made focusable and stays up until the UI-thread
                        // step below dismisses it.
                        mActivity.setIsXProgressFocusable(true);
                        mActivity.showXProgressDialog(WUtils.getString(R.string.camera_photo_saving));
                        XApplication.runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                List<WatermarkPhoto> watermarks = new ArrayList<>();
                                for (NameObject o : photos) {
                                    //将图片复制到指定路径
                                    String filePath = WatermarkUtils.generatePhotoPath(".jpg");
                                    // The source is copied to a new path that becomes
                                    // originalPhoto. The watermarked image is later saved to a
                                    // second new path that becomes the photo's id, the path shown
                                    // in the grid.
                                    FileHelper.copyFile(filePath, o.getId());
                                    WatermarkPhoto photo = new WatermarkPhoto(filePath);
                                    photo.dataContextId = data.getStringExtra("id");
                                    photo.originalPhoto = filePath;
                                    photo.time = WatermarkUtils.formatTime();
                                    // The watermark list is resolved for each photo, and the
                                    // photo's location is the value of the entry whose field_name
                                    // is "location"; if several match, the last one wins.
                                    final List<WatermarkGet.ListDTO> watermarkList_ = WatermarkUtils.getWatermarkList((FillActivity) mActivity,watermarkList);
                                    for (WatermarkGet.ListDTO o_ : watermarkList_) {
                                        if ("location".equals(o_.field_name)) {
                                            photo.location = o_.field_name_value;
                                        }
                                    }
                                    final String path = WatermarkUtils.generatePhotoPath(".jpg");
                                    View view = WatermarkUtils.getWatermarkView((BaseActivity) mActivity, watermarkList_, photo.time, photo.location, isOpen);
                                    // The copied original is decoded, the watermark view is drawn
                                    // onto it, and the result is written as JPEG to the second
                                    // path.
                                    Bitmap bitmap = BitmapFactory.decodeFile(photo.originalPhoto);
                                    bitmap = WatermarkUtils.addWatermarkToBitmap(bitmap, view);
                                    WatermarkUtils.saveBitmapToFile(bitmap, Bitmap.CompressFormat.JPEG, path);
                                    photo.setId(path);
                                    watermarks.add(photo);


                                    //是否保存到相册
                                    if (getId().equals(photo.dataContextId) && isOpenSave) {
                                        // Only photos for this field go to the gallery, and only
                                        // when saving is on. The name is IMG_, the base name, an
                                        // underscore, then a second-precision timestamp, so
                                        // .../abc.jpg becomes IMG_abc_ followed by the timestamp
                                        // and .jpg.
                                        Date currentTime = new Date();
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                                        String fileName = "IMG_" + extractFileName(path) + String.format("_%s.jpg", sdf.format(currentTime));
                                        saveImageToGallery(mActivity, path, fileName);
                                    }
                                }
                                // Every new photo is kept, whatever its id; only the grid update
                                // below checks the id.
                                watermarkPhotos.addAll(watermarks);

                                // Dismissing the dialog and changing the grid need the main
                                // thread, so they are posted there after the files are written.
                                WQApplication.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((FillActivity) mActivity).dismissXProgressDialog();
                                        // The grid gets the photos only when the result's id is
                                        // this handler's id; the intent is updated either way.
                                        if (data.hasExtra("id") && getId().equals(data.getStringExtra("id"))) {
                                            addWatermarkPics(watermarks);
                                        }
                                        setIntentPhotos();
                                    }
                                });
                            }
                        });
                    }
                } else {
                    final ArrayList<WatermarkPhoto> photos = (ArrayList<WatermarkPhoto>) data.getSerializableExtra("pics");
                    if (photos != null && !photos.isEmpty()) {
                        // These photos already carry their watermark, so the background step only
                        // copies them to the gallery.
                        watermarkPhotos.addAll(photos);
                        mActivity.setIsXProgressFocusable(true);
                        mActivity.showXProgressDialog(WUtils.getString(R.string.camera_photo_saving));
                        XApplication.runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                //是否保存到相册
                                for (WatermarkPhoto o : photos) {
                                    if (getId().equals(o.dataContextId) && isOpenSave) {
                                        Date currentTime = new Date();
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                                        String fileName = "IMG_" + extractFileName(o.getId()) + String.format("_%s.jpg", sdf.format(currentTime));
                                        saveImageToGallery(mActivity, o.getId(), fileName);
                                    }
                                }
                                WQApplication.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((FillActivity) mActivity).dismissXProgressDialog();
                                        if (data.hasExtra("id") && getId().equals(data.getStringExtra("id"))) {
                                            addWatermarkPics(photos);
                                        }
                                        setIntentPhotos();
                                    }
                                });
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 3000 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> deletePhotos = (ArrayList<String>) data.getSerializableExtra("delete");
            if (deletePhotos != null && !deletePhotos.isEmpty()) {

                // A path is deleted only when the result's id matches this handler; otherwise
                // nothing is deleted, but the intent is still rewritten.
                for (String o : deletePhotos) {
                    if (data.hasExtra("id") && getId().equals(data.getStringExtra("id"))) {
                        deletePhoto(o);
                    }
                }
                setIntentPhotos();
            }
            final ArrayList<WatermarkPhoto> changePhotos = (ArrayList<WatermarkPhoto>) data.getSerializableExtra("pics");
            if (changePhotos != null && !changePhotos.isEmpty()) {
                // The viewer returns the full list, which replaces the current one instead of
                // being merged with it.
                watermarkPhotos.clear();
                watermarkPhotos.addAll(changePhotos);
                mActivity.setIsXProgressFocusable(true);
                mActivity.showXProgressDialog(WUtils.getString(R.string.camera_photo_saving));

                // The background step does no work of its own; it only posts the grid refresh back
                // to the UI thread.
                XApplication.runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        WQApplication.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                ((FillActivity) mActivity).dismissXProgressDialog();
                                // setChoosePics replaces the grid's contents with this field's
                                // photos, unlike addChoosePics, which appends; an empty result
                                // leaves the grid unchanged.
                                if (data.hasExtra("id") && getId().equals(data.getStringExtra("id"))) {
                                    List<String> pics = new ArrayList<>();
                                    for (WatermarkPhoto o : watermarkPhotos) {
                                        if (getId().equals(o.dataContextId)) {
                                            pics.add(o.getId());
                                        }
                                    }
                                    if (!pics.isEmpty()) {
                                        setChoosePics(pics);
                                    }
                                }
                                setIntentPhotos();
                            }
                        });
                    }
                });

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onGridItemClicked(GridAdapterWrapper adapter, View view, int pos) {
        // A position equal to the photo count is the cell after the last photo, which adds new
        // ones.
        if (pos == getPhotoCount()) {
            if (getPhotoCount() < getMaxCount()) {
                Bundle bundle = new Bundle();
                bundle.putString("id", getId());
                // Only the remaining room is offered: with a maximum of 9 and 3 photos, the screen
                // may return at most 6.
                bundle.putInt("maxchoosecount", getMaxCount() - getPhotoCount());
                bundle.putSerializable("watermark_get", WatermarkUtils.getWatermarkList(mActivity,watermarkList));
                bundle.putBoolean("is_open", isOpen);
                bundle.putBoolean("watermark_camera", true);
                if (isOpenScene) {
                    SystemUtils.launchActivityForResult(mActivity, WatermarkCameraActivity.class, bundle, WatermarkCameraActivity.RequestCode_WatermarkCamera);
                } else {
                    SystemUtils.launchActivityForResult(mActivity, ChoosePhotoActivity.class, bundle, WatermarkCameraActivity.RequestCode_WatermarkCamera);
                }

            } else {
                // At the limit, a toast shows the maximum count and no screen is opened.
                ToastManager.getInstance(XApplication.getApplication()).show(XApplication.getApplication().getString(R.string.photo_add_limit, Integer.valueOf(getMaxCount())));
            }
        } else {
            // Tapping an existing photo first redraws this field's watermarks. The callback runs
            // once the future completes, which happens on the UI thread after the grid has been
            // refreshed.
            asyncHandleWatermarkPhoto().thenAccept(pics -> {
                // The path is read inside the callback, after setChoosePics has replaced the grid
                // items, so pos selects from the refreshed list.
                String path = (String) getPhotoAdapter().getItem(pos);
                Intent intent = new Intent(mActivity, FillPhotoLookActivity.class);
                intent.putExtra("id", getId());
                intent.putExtra("watermark_photos", new ArrayList<>(watermarkPhotos));
                intent.putExtra("pic", path);
                intent.putExtra("pics", new ArrayList<>(getPhotoAdapter().getAllItem()));
                ((FillActivity) mActivity).startActivityForResult(intent, 3000);
            });
        }
    }

    /**
     * Redraws the watermarks of this field's photos off the main thread. Returns a future that is
     * completed on the UI thread with this field's photo paths, after the grid and the intent have
     * been updated.
     */
    public CompletableFuture<List<String>> asyncHandleWatermarkPhoto() {
        CompletableFuture<List<String>> future = new CompletableFuture<>();
        // The dialog calls are posted to the UI thread before the background work is queued.
        WQApplication.runOnUIThread(() -> {
            ((FillActivity) mActivity).setIsXProgressFocusable(true);
            ((FillActivity) mActivity).showXProgressDialog(WUtils.getString(R.string.camera_photo_saving));
        });
        XApplication.runOnBackground(() -> {
            List<String> pics = new ArrayList<>();
            List<WatermarkPhoto> photos = handleWatermarkPhoto();
            for (WatermarkPhoto o : photos) {
                if (getId().equals(o.dataContextId)) {
                    pics.add(o.getId());
                }
            }
            WQApplication.runOnUIThread(() -> {
                ((FillActivity) mActivity).dismissXProgressDialog();
                // If no photo belongs to this field, the grid keeps its current items.
                if (!pics.isEmpty()) {
                    setChoosePics(pics);
                }
                setIntentPhotos();
                future.complete(pics);
            });
        });
        return future;
    }

    /**
     * Each photo of this field is redrawn with the current watermark list. The return value is the
     * live field, not a copy, so callers iterate the shared list.
     */
    private List<WatermarkPhoto> handleWatermarkPhoto() {
        for (WatermarkPhoto o : watermarkPhotos) {
            if (getId().equals(o.dataContextId)) {
                String oldId = o.getId();
                o.setId(WatermarkUtils.handleWatermark(mActivity, o, WatermarkUtils.getWatermarkList(mActivity,watermarkList)));
                // A failed redraw keeps the old file. Otherwise, in a draft, the old file is only
                // queued, because the draft may still refer to it. It is deleted after a
                // successful submit. Outside a draft it is deleted at once.
                if (oldId.equals(o.getId())) {
                    continue;
                }
                if (intent.hasExtra("draft")) {
                    deletePhotos.add(oldId);
                    setIntentPhotos();
                } else {
                    FileHelper.deleteFile(oldId);
                }
            }
        }
        return watermarkPhotos;
    }

    /**
     * The watermark photos taken for the field.
     */
    public List<WatermarkPhoto> getWatermarkPhotos() {
        // Returns a copy, so callers cannot change the handler's own list.
        return new ArrayList<>(watermarkPhotos);
    }

    /**
     * Appends to the grid only the paths of photos whose dataContextId matches this handler; the
     * others are ignored.
     */
    public void addWatermarkPics(List<WatermarkPhoto> photos) {
        List<String> pics = new ArrayList<>();
        for (WatermarkPhoto o : photos) {
            if (getId().equals(o.dataContextId)) {
                pics.add(o.getId());
            }
        }
        if (!pics.isEmpty()) {
            addChoosePics(pics);
        }
    }

    @Override
    public void onDelClickListener(Object o) {
        // Grid items are paths; any other item type is ignored, and nothing is removed until the
        // user confirms.
        if (o instanceof String) {
            final String id = (String) o;
            mActivity.showYesNoDialog(R.string.dialog_delete_msg, new PositveButtonDialogClickListener() {
                @Override
                public void onPositiveButtonClicked(DialogInterface dialog) {
                    deletePhoto(id);
                    setIntentPhotos();
                }
            });
        }
    }

    /**
     * The grid entry is removed first, then the matching record is queued or deleted. The break is
     * needed because the list has just been modified inside a for-each loop, and continuing would
     * throw ConcurrentModificationException; only the first match is handled.
     */
    private void deletePhoto(String id) {
        removePhoto(id);
        for (WatermarkPhoto o : watermarkPhotos) {
            if (id.equals(o.getId())) {
                if (intent.hasExtra("draft")) {
                    deleteWatermarkPhotos.add(o);
                } else {
                    WatermarkUtils.deleteCachePhoto(o);
                }
                watermarkPhotos.remove(o);
                break;
            }
        }
    }

    /**
     * 从字符串中提取文件名
     *
     * @param filePath 包含文件路径和文件名的字符串
     * @return 提取到的文件名
     */
    private static String extractFileName(String filePath) {
        // The name is taken between the last slash and the last dot: "/a/b/photo1.jpg" gives
        // "photo1". "/a/b.c/file" gives "" because its last dot comes before its last slash.
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        // 查找字符串中最后一个斜杠和点号的索引
        int startIndex = filePath.lastIndexOf('/');
        int endIndex = filePath.lastIndexOf('.');
        // 如果找不到斜杠或者找不到点号，或点号不在斜杠之后，返回空字符串
        if (startIndex == -1 || endIndex == -1 || endIndex <= startIndex) {
            return "";
        }

        // 提取文件名部分
        return filePath.substring(startIndex + 1, endIndex);
    }

    /**
     * The file is skipped if the display name is already in
     * Pictures/xbcx, shows up in a listing of that directory, or matches a MediaStore
     * DISPLAY_NAME. The timestamp has one-second precision, so a second save of the same photo
     * within that second is skipped.
     */
    private static void saveImageToGallery(Activity activity, String srcPath, String displayName) {
        // Two file-system checks come first, then the MediaStore query.
        if (isImageExistsInGallery(displayName)) {
            return;
        }
        if (isImageExistsWithDocumentFile(displayName)) {
            return;
        }
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME
        };
        // The query matches DISPLAY_NAME exactly against the given name, across external images.
        String selection = MediaStore.Images.Media.DISPLAY_NAME + "=?";
        String[] selectionArgs = {displayName};
        try (Cursor cursor = XApplication.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null)) {

            // A null cursor counts as not found; try-with-resources closes the cursor on every
            // path.
            if (cursor != null && cursor.getCount() > 0) {
                return;
            }
        }
        // The actual copy into the gallery is delegated once all three checks find nothing.
        SystemUtils.saveImageToGallery(activity, srcPath, displayName);
    }


    /**
     * 判断图片是否存在于指定相册
     * @param fileName 文件名
     * @return 是否存在
     */
    private static boolean isImageExistsInGallery(String fileName) {
        // 获取相册路径
        String galleryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/xbcx/" + fileName;
        // Checks only the exact path Pictures/xbcx/<name>.
        File file = new File(galleryPath);
        return file.exists();
    }

    /**
     * 判断图片是否存在于指定相册
     * @param fileName 文件名
     * @return 是否存在
     */
    private static boolean isImageExistsWithDocumentFile(String fileName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"xbcx");
        DocumentFile documentFile = DocumentFile.fromFile(dir);
        // A missing or non-directory Pictures/xbcx yields false; entries without a name are
        // skipped.
        if (documentFile.exists() && documentFile.isDirectory()) {
            DocumentFile[] files = documentFile.listFiles();
            for (DocumentFile fileFromList : files) {
                if (fileFromList.getName()!=null&&fileFromList.getName().equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Files are deleted only after a successful submit; otherwise they stay on disk, since the
        // intent lists still refer to them. An exception stops the remaining deletions and is only
        // printed.
        try {
            //提交成功,删除
            if (mActivity.isSubmitSuccess()) {
                // Current photos lose both their watermarked file and their original copy.
                for (WatermarkPhoto o : watermarkPhotos) {
                    //删除水印和原始照片
                    WatermarkUtils.deleteCachePhoto(o);
                }
                // Photos removed during the draft were only queued, so their files are deleted
                // here.
                for (WatermarkPhoto o : deleteWatermarkPhotos) {
                    //删除水印和原始照片
                    WatermarkUtils.deleteCachePhoto(o);
                }
                // Originals replaced by a redraw during a draft are deleted here.
                for (String id : deletePhotos) {
                    //删除原始照片
                    FileHelper.deleteFile(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows photos in the base class's pager and lets the user delete the current one after a
 * confirmation dialog. When the function id is "114", it can also open the current photo's
 * watermark entry in a puzzle preview. Deleted paths collect in mDeletePhotos and are returned
 * with recordId when the activity finishes. A watermark photo returned by the preview is merged
 * into watermarkPhotos by matching its original content, and the whole list is sent back. initView
 * must run before initData, because initData changes flEdit.
 */
package com.garbenor.waiqing.activity.fun;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.common.LookPhotosActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.PuzzlePreviewActivity;
import com.garbenor.waiqing.activity.WatermarkPhoto;
import com.garbenor.waiqing.baseui.TranslucentStatusBarManager;
import com.garbenor.waiqing.baseui.WQScreen;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;

public class FillPhotoLookActivity extends LookPhotosActivity implements WQScreen.OfflineKeepTitle{

    /**
     * Paths removed from the pager, in deletion order; finish returns them only when the list is
     * non-empty.
     */
    private final ArrayList<String> mDeletePhotos = new ArrayList<>();
    private FrameLayout flEdit;
    private LinearLayout llEdit;
    /**
     * Copy of the "watermark_photos" extra; entries are matched to pager items by getId and
     * updated in place from preview results.
     */
    private final ArrayList<WatermarkPhoto> watermarkPhotos = new ArrayList<>();
    private String recordId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initData sets flEdit's visibility, so the views must be looked up first.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        TranslucentStatusBarManager.getInstance(this).setStatusBarColor(Color.BLACK);
        ((TextView)mViewTitleRight).setText(R.string.delete);
        flEdit = (FrameLayout) findViewById(R.id.flEdit);
        llEdit = (LinearLayout) findViewById(R.id.llEdit);
    }

    private void initData() {
        recordId = getIntent().getStringExtra("id");
        ArrayList<WatermarkPhoto> list = (ArrayList<WatermarkPhoto>) getIntent().getSerializableExtra("watermark_photos");
        if (list != null){
            watermarkPhotos.clear();
            watermarkPhotos.addAll(list);
        }
        // The edit bar keeps its layout's default visibility unless the function id equals "114".
        if("114".equals(WUtils.getFunId(this))){
            flEdit.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        llEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the first watermark entry whose id equals the path on the current page and
                // launches the preview with it and a preview flag; if no entry matches, the click
                // does nothing.
                int currentItem = mViewPager.getCurrentItem();
                String pic = mPics.get(currentItem);
                for (WatermarkPhoto photo : watermarkPhotos) {
                    if (pic.equals(photo.getId())){
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("is_preview",true);
                        bundle.putSerializable("watermark_Puzzle",photo);
                        SystemUtils.launchActivityForResult(FillPhotoLookActivity.this, PuzzlePreviewActivity.class,bundle,PuzzlePreviewActivity.RequestCode_PuzzlePreview);
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PuzzlePreviewActivity.RequestCode_PuzzlePreview){
            if (resultCode == RESULT_OK){
                try {
                    WatermarkPhoto _item = (WatermarkPhoto) data.getSerializableExtra("pics");
                    if (_item != null){
                        for (WatermarkPhoto photo : watermarkPhotos) {
                            // Puzzle entries are matched on originalPuzzles and others on
                            // originalPhoto; only the first match is updated, and its id is
                            // replaced so later edit clicks find it under the new id.
                            if(photo.isPuzzle){
                                if (photo.originalPuzzles.equals(_item.originalPuzzles)){
                                    photo.isPreview = _item.isPreview;
                                    photo.previewTexts = _item.previewTexts;
                                    photo.setId(_item.getId());
                                    break;
                                }
                            }else {
                                if (photo.originalPhoto.equals(_item.originalPhoto)){
                                    photo.isPreview = _item.isPreview;
                                    photo.previewTexts = _item.previewTexts;
                                    photo.setId(_item.getId());
                                    break;
                                }
                            }
                        }
                        // The full list is returned whether or not an entry matched, then the
                        // activity closes.
                        Intent intent = new Intent();
                        intent.putExtra("id",recordId);
                        ArrayList<WatermarkPhoto> arrayList = new ArrayList<>(watermarkPhotos);
                        intent.putExtra("pics",arrayList);
                        setResult(RESULT_OK,intent);
                        // This runs the finish override below; if deletions are pending, its
                        // setResult replaces this one, so the caller receives the "delete" result
                        // instead of "pics".
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes the starting item under "pic" and the path list under "pics"; the outcome reaches the
     * caller's onActivityResult with the given requestCode.
     */
    public static void launchForResult(Activity activity,String item_id,ArrayList<String> pics,int requestCode){
        Intent intent = new Intent(activity,FillPhotoLookActivity.class);
        intent.putExtra("pic", item_id);
        intent.putExtra("pics",pics);
        activity.startActivityForResult(intent,requestCode);
    }
    
    @Override
    protected void onTitleRightButtonClicked(View v) {
        showYesNoDialog(R.string.dialog_delete_photo_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    int currentItem = mViewPager.getCurrentItem();
                    // Removes the shown path from the base class's list, records it, then calls
                    // reload so the pager reflects the shorter list.
                    String pic = mPics.remove(currentItem);
                    mDeletePhotos.add(pic);
                    reload();
                }
            }
        });
    }
    
    @Override
    public void finish() {
        // With no deletions nothing is set here, so any earlier setResult stays in effect.
        if(!mDeletePhotos.isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("id", recordId);
            intent.putStringArrayListExtra("delete", mDeletePhotos);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }
}

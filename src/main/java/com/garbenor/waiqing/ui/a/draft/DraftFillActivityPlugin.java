/*
 * Adds draft saving and deleting to a fill form activity. After creation it registers a runner
 * that posts a draft location. For forms not in modify mode it also adds a save tab button, plus a
 * delete button when the intent carries a "draft" extra. Saving builds a value map and passes it
 * to the activity's DraftHandler; for fun id "114", watermark photos are first processed on a
 * background thread and the map is finished on the UI thread. mPhotoDraft ties re-saving, the
 * location upload, deletion after submit and the extra HTTP location params to the draft the form
 * was opened from.
 */
package com.garbenor.waiqing.ui.a.draft;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.WatermarkPhoto;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WatermarkUtils;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter.TabButtonInfo;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DraftFillActivityPlugin extends ActivityPlugin<FillActivity> implements TabButtonClickActivityPlugin,
        HttpParamActivityPlugin, FillActivity.CheckInfoItemEmptyEndPlugin, FillActivity.SubmitListenerPlugin {

	/**
	 * Draft the form was opened from, read from the "draft" extra only outside modify mode; null
	 * means a new draft. Saving reuses its id, and deleting does nothing while it is null.
	 */
	private BaseItem mPhotoDraft;
	
	/**
	 * Resolves a string resource to its text; buttons built from a resource id are matched by that
	 * text, as onTabButtonClicked does for the save button.
	 */
	public static String getTabBtnId(int resId){
		return WUtils.getString(resId);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Registered before the modify check, so the "/visit/draft" event pushed by either save
		// path always finds this runner.
		AndroidEventManager.getInstance().registerEventRunner("/visit/draft", new SaveDraftLocationRunner());
        // In modify mode no draft buttons are added and mPhotoDraft stays null, so deleteDraft and
        // onAddHttpParam do nothing.
        if(!mActivity.isModify()){
            mPhotoDraft = (BaseItem) mActivity.getIntent().getSerializableExtra("draft");

            final TabButtonAdapter adapter = mActivity.getTabButtonAdapter();
            adapter.addItem(new TabButtonInfo(R.string.draft_save, R.drawable.tab_btn_draft));
            // The delete button uses the literal id "draft_delete" rather than resource text, and
            // onTabButtonClicked matches it literally.
            if(mActivity.getIntent().hasExtra("draft")){
                adapter.addItem(new TabButtonInfo("draft_delete", WUtils.getString(R.string.delete), R.drawable.tab2_btn_del)
                    .setCombineIcon(R.drawable.tab2_btn_del_r)
                    .setCombineTextColor(WUtils.getColor(R.color.red)));
            }
        }
	}
	
	@Override
	public void onHandleCheckInfoItemEmptyEnd(boolean isEmpty) {
		final TabButtonAdapter adapter = mActivity.getTabButtonAdapter();
		// The save button exists only outside modify mode, so the lookup guards against enabling a
		// missing item; isEmpty is ignored and the state comes from checkDraftEnable.
		if(adapter.findTabButtonInfo(R.string.draft_save) != null){
		    adapter.setEnableItem(R.string.draft_save, mActivity.checkDraftEnable());
		}
	}
	
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter, TabButtonInfo button) {
		if(button.getId().equals(mActivity.getString(R.string.draft_save))){
            // With a mocked location nothing is saved and no dialog appears, yet the click still
            // counts as handled.
            if (!mActivity.checkCurrentLocationIsMock()) {
            	// On the "114" path saveDraft returns before the draft is written; the map is
            	// built and stored later on the UI thread.
            	saveDraft();
                // The dialog cannot be cancelled, so the only way out is confirming, which returns
                // RESULT_OK with "save_draft" set to true and closes the form.
                mActivity.showYesNoDialog(R.string.ok, 0, R.string.draft_save_success, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	Intent intent = new Intent();
                    	intent.putExtra("save_draft", true);
                    	mActivity.setResult(Activity.RESULT_OK, intent);
                        mActivity.finish();
                    }
                }).setCancelable(false);

            }
			return true;
		}else if(button.getId().equals("draft_delete")){
			WUtils.showDeleteDraftDialog(mActivity, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Only the positive button deletes and finishes; any other choice leaves the
					// form open.
					if(arg1 == DialogInterface.BUTTON_POSITIVE){
						deleteDraft();
						mActivity.finish();
					}
				}
			});
			return true;
		}
		// Any other button is left unhandled by this plugin.
		return false;
	}

    /**
     * Does nothing when the activity has no draft class. An opened draft passes its own id to
     * buildDraftValues, while a new draft passes null.
     */
    public void saveDraft() {
        final Class<? extends BaseItem> draftClass = mActivity.getDraftClass();
        if (draftClass != null) {
            final DraftHandler draftHandler = mActivity.getDraftHandler();
            String draftId = mPhotoDraft == null ? null : mPhotoDraft.getId();
            if ("114".equals(WUtils.getFunId(mActivity))) {
                // The progress dialog stays up while handleWatermarkPhoto runs off the UI thread
                // and is dismissed in the posted UI runnable.
                mActivity.setIsXProgressFocusable(true);
                mActivity.showXProgressDialog(WUtils.getString(R.string.camera_photo_saving));
                final String finalId = draftId;
                XApplication.runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        final List<WatermarkPhoto> pics = WatermarkUtils.handleWatermarkPhoto(mActivity);
                        WQApplication.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.dismissXProgressDialog();
                                // An empty result leaves the activity's watermark photos
                                // unchanged.
                                if (!pics.isEmpty()) {
                                    mActivity.seWatermarkPhoto(pics);
                                }
                                HashMap<String, String> map = mActivity.buildDraftValues(draftClass, finalId);
                                // Only this path adds templet_id and the photo lists below; the
                                // plain path stores just buildDraftValues.
                                map.put("templet_id", WUtils.getTemplateId(mActivity));
                                Intent intent = mActivity.getIntent();
                                ArrayList<WatermarkPhoto> watermarkPhotos = (ArrayList<WatermarkPhoto>) intent.getSerializableExtra("watermark_photos");
                                if (watermarkPhotos != null) {
                                    // Each photo from the extras is flagged isDraft before
                                    // serializing, so the stored JSON carries the flag;
                                    // deleteDraft later parses "watermark_photos" back.
                                    for (WatermarkPhoto photo : watermarkPhotos) {
                                        photo.isDraft = true;
                                    }
                                    map.put("watermark_photos", new Gson().toJson(watermarkPhotos));
                                }
                                ArrayList<WatermarkPhoto> deleteWatermarkPhotos = (ArrayList<WatermarkPhoto>) intent.getSerializableExtra("delete_watermark_photos");
                                if (deleteWatermarkPhotos != null) {
                                    for (WatermarkPhoto photo : deleteWatermarkPhotos) {
                                        photo.isDraft = true;
                                    }
                                    map.put("delete_watermark_photos", new Gson().toJson(deleteWatermarkPhotos));
                                }
                                // Deleted plain photos are serialized without any flag.
                                ArrayList<?> deletePhotos = (ArrayList<?>) intent.getSerializableExtra("delete_photos");
                                if (deletePhotos != null) {
                                    map.put("delete_photos", new Gson().toJson(deletePhotos));
                                }
                                // The entry is stored under getBuildingDraftId, which may differ
                                // from the draft id given to buildDraftValues.
                                draftHandler.saveDraft(draftClass, mActivity.getBuildingDraftId(), map);
                                if (mPhotoDraft == null) {// 新建草稿才上传
                                    int bizType = mActivity.getBizType();
                                    // A biz type of 0 skips the upload. Params are the biz type at
                                    // index 0 and a location map, which is how
                                    // SaveDraftLocationRunner reads them.
                                    if (bizType != 0) {
                                        mActivity.pushEventNoProgress("/visit/draft", new Object[]{
                                                bizType,
                                                WUtils.locationToMapValues(mActivity.getCurrentLocation(),
                                                        null)});
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                // Other fun ids save synchronously on the calling thread.
                HashMap<String, String> map = mActivity.buildDraftValues(draftClass, draftId);
                draftHandler.saveDraft(draftClass, mActivity.getBuildingDraftId(), map);
                if (mPhotoDraft == null) {// 新建草稿才上传
                    int bizType = mActivity.getBizType();
                    if (bizType != 0) {
                        mActivity.pushEventNoProgress("/visit/draft", new Object[]{
                                bizType,
                                WUtils.locationToMapValues(mActivity.getCurrentLocation(),
                                        null)});
                    }
                }
            }
        }
	}
	
	@Override
	public void onSubmitSuccess(Event event) {
		// A successful submit removes the draft the form came from; for a new draft this does
		// nothing.
		deleteDraft();
	}

	public void deleteDraft(){
		if(mPhotoDraft != null){
			// The draft is deleted under the runtime class of mPhotoDraft and its own id.
			mActivity.getDraftHandler().deleteDraft(mPhotoDraft.getClass(), mPhotoDraft.getId());
			if ("114".equals(WUtils.getFunId(mActivity))) {
                 // 删除草稿里缓存的水印照片
                 String watermarks = mPhotoDraft.mPropertys.getJSONObject().optString("watermark_photos");
                 // Starts as an empty list so that a parse exception leaves nothing to delete. A
                 // missing key yields an empty string, which Gson parses to null, hence the null
                 // check below.
                 List<WatermarkPhoto> photos = new ArrayList<WatermarkPhoto>();
                 try {
                     photos = new Gson().fromJson(watermarks, new TypeToken<List<WatermarkPhoto>>() {
                     }.getType());
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
                 if (photos != null && !photos.isEmpty()) {
                     for (WatermarkPhoto photo : photos) {
                         WatermarkUtils.deleteCachePhoto(photo);
                     }
                 }
             }
		}
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> values) {
		// Only a form opened from a draft adds location values, and only when the request has no
		// "lat" yet and the draft holds a non-empty "lat".
		if(mPhotoDraft != null){
			if(!values.containsKey("lat") && !TextUtils.isEmpty(mPhotoDraft.mPropertys.getStringValue("lat"))){//草稿如果有预置值，这里设置http参数是才设置
				WUtils.putLocationValues(values, mPhotoDraft.mPropertys);
			}
		}
	}
	
	/**
	 * Posts a draft location: index 0 is the biz type, turned into text with toString, and the
	 * HashMap param holds the location values. time is in seconds: getFixSystemTime 12345678 ms
	 * gives 12345.
	 */
	private static class SaveDraftLocationRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
            String bizType = event.getParamAtIndex(0).toString();
			HashMap<String, String> map = event.findParam(HashMap.class);
            RequestParams params = new RequestParams(map);
            params.put("time", XApplication.getFixSystemTime() / 1000);
            params.put("biz_type", bizType);
            try {
                // setSuccess(true) is reached only when doPost returns without throwing;
                // exceptions are printed and not rethrown.
                doPost(event, "/visit/draft", params);
                event.setSuccess(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}
}

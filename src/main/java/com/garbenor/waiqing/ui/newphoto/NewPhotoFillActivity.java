/*
 * Runs the form for adding or editing a photo record: it picks a type, an optional location, a
 * customer, a remark and a required photo taken with the watermark camera. onCreate registers
 * runners for the type-list and watermark-settings requests, and their results come back through
 * onEventRunEnd. Settings results are stored as Boolean tags whose keys come from
 * PhotoFieldsItem.formatWaterTagId with "114". setUseDraft then reads the is_use_draft tag to show
 * or hide the draft-save tab button, both after fields load and after each settings result.
 * Backing out after confirmation deletes cached watermark photos unless the form was opened with a
 * "draft" extra.
 */
package com.garbenor.waiqing.ui.newphoto;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.WatermarkPhoto;
import com.garbenor.waiqing.activity.fun.ChooseItemActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.ModifyIdProviderHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FillNoWhenNoOptionFillItemHandler;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.TwoParamValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.LocationFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WatermarkCameraFillActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WatermarkGet;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WatermarkUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportFillPhotoActivity;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class NewPhotoFillActivity extends ReportFillPhotoActivity<NewPhoto>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The type-list runner goes on this activity's own event manager, but the watermark runner
		// goes on the AndroidEventManager singleton.
		mEventManager.registerEventRunner("/photo/typelist", new ChooseItemActivity.GetRunner("/photo/typelist"));
		AndroidEventManager.getInstance().registerEventRunner("/takepictures/watermark/getSet", new SimpleRunner("/takepictures/watermark/getSet"));
		registerPlugin(new ModifyIdProviderHttpParamActivityPlugin());
		
		// The draft-save button starts hidden and only reappears once setUseDraft finds the
		// is_use_draft tag set to true.
		getTabButtonAdapter().hideItem(R.string.draft_save);
	}

	@Override
	public void onAddFieldsItem() {
		addWifiTipAdapter(mSectionAdapter);
		// The type field keeps both photo_type_id and photo_type_name, and its chooser loads
		// /photo/typelist with offline turned off.
		new SimpleFieldsItem("photo_type_id", R.string.type)
			.setValuesDataContextCreator(new TwoParamValuesDataContextCreator("photo_type_id", "photo_type_name"))
			.setFillInfoBuilder(new FillActivity.FillInfoBuilder()
			.launchProvider(new FillActivity.LaunchActivityInfoItemLaunchProvider(ChooseItemActivity.class)
			.setBundle(new BundleBuilder()
					.putString("url", "/photo/typelist")
					.putBoolean("offline", false)
					.build()))
			.idPlugin(new FillNoWhenNoOptionFillItemHandler("/photo/typelist"))
			.httpProvider(new FillActivity.TwoParamFillDataContextHttpValueProvider("photo_type_id", "photo_type_name")))
			.addToBuild(this);
		
		// The location may be left empty, but the photo field below may not (setCanEmpty(false)).
		new LocationFieldsItem("location")
			.setSimpleValuesDataContextCreator()
			.setCanEmpty(true)
			.addToBuild(this);
		
		addCustomerFillItem(true);
		
		addRemarkFillItem(R.string.photo_remark);
		
		new PhotoFieldsItem("photo")
			.setUIParam(true)
			.setWatermarkCamera(true)
			.setSimplePhotoValuesDataContextCreator()
			.setCanEmpty(false)
			.addToBuild(this);
	}
	
	@Override
    protected String onBuildTitleText() {
		// In modify mode the parent's title is kept; in add mode the template_name extra is
		// appended to the "add" string.
		if(isModify()){
			return super.onBuildTitleText();
		}else{
			String type_name = getIntent().getStringExtra("template_name");
			return getString(R.string.add) + type_name;
		}
    }
	
	@Override
	public void onXBackPressed() {
		// The confirm dialog only appears when onCheckShowSureCancelFillDialog returns true;
		// otherwise the parent's back handling runs.
		if(onCheckShowSureCancelFillDialog()){
			showYesNoDialog(R.string.yes,R.string.no, R.string.dialog_cancel_fill_msg, 
					new PositveButtonDialogClickListener() {
						
						@Override
						public void onPositiveButtonClicked(DialogInterface dialog) {
							Intent intent = getIntent();
							// Cached watermark photos are only deleted for forms not opened from a
							// draft, and only if a photo list was passed in.
							if(!intent.hasExtra("draft")){
								ArrayList<WatermarkPhoto> photos = 
									(ArrayList<WatermarkPhoto>) intent.getSerializableExtra("watermark_photos");
								if(photos != null){
									for(WatermarkPhoto photo : photos){
										WatermarkUtils.deleteCachePhoto(photo);
									}
								}
							}
							finish();
						}
					});
		}else{
			super.onXBackPressed();
		}
	}
	
	@Override
	protected void onInfoItemChildViewClicked(InfoItemAdapter.InfoItem infoItem, int layoutId,
			View view) {
		super.onInfoItemChildViewClicked(infoItem, layoutId, view);
		// After the parent has handled the click, the clear icon empties the field by giving it a
		// DataContext with empty strings.
		if(layoutId==R.id.ivClear){
			DataContext dataContext = new DataContext("","");
			setDataContextUpdateUI(infoItem.getId(), dataContext);
		}
	}

	@Override
	public int getBizType() {
		return 9;
	}

	@Override
	public void onBuildOfflineHttpValues(HashMap<String, String> values) {
		super.onBuildOfflineHttpValues(values);
		
		// The patrol fields are added only when mPatrolParams is set. photo_num is fixed at "1",
		// photo_id copies whatever the parent stored under "id", and cli_id is added only when it
		// is non-empty.
		if(mPatrolParams!=null){
			values.put("photo_num", "1");
			values.put("photo_photo_num", String.valueOf(getPhotoCount()));
			values.put("photo_id", values.get("id"));
			if(!TextUtils.isEmpty(mPatrolParams.cli_id)){
				values.put("cli_id", mPatrolParams.cli_id);
			}
		}
	}

	@Override
	public void loadFieldsDataEnd(FieldsItem fieldsItem) {
		super.loadFieldsDataEnd(fieldsItem);
		// Once the fields have loaded, each GetPhotoInfoPlugin that is a
		// WatermarkCameraFillActivityPlugin gets its data applied, and then the draft button is
		// refreshed.
		for(FillActivity.GetPhotoInfoPlugin getPhotoInfoPlugin :getPlugins(FillActivity.GetPhotoInfoPlugin.class)){
			if(getPhotoInfoPlugin instanceof WatermarkCameraFillActivityPlugin){
				((WatermarkCameraFillActivityPlugin)getPhotoInfoPlugin).setPluginData();
			}
		}
		setUseDraft();
	}
	
	private void setUseDraft(){
		// A missing tag counts as false; otherwise the stored Boolean decides.
		boolean draft = getTag(PhotoFieldsItem.formatWaterTagId("114", "is_use_draft"))==null ? 
				false : (Boolean)(getTag(PhotoFieldsItem.formatWaterTagId("114", "is_use_draft")));
		if(draft){
			getTabButtonAdapter().showItem(R.string.draft_save);
		}else{
			getTabButtonAdapter().hideItem(R.string.draft_save);
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// The photo-set result is only applied when it succeeded and its fun_id parameter matches
		// this activity's function id. It then stores the watermark, scene-photo and use-draft
		// flags.
		if(event.isEventCode("/hold/photo/photoSet")){
			if(event.isSuccess()){
				String fun_id = (String) event.findParam(HashMap.class).get("fun_id");
				if(fun_id!=null&&fun_id.equals(WUtils.getFunId(this))){
					JSONObject json = (JSONObject)event.getReturnParamAtIndex(0);
					setTag(PhotoFieldsItem.formatWaterTagId("114", "fun_module_water_mark"),
							JsonParseUtils.safeGetBoolean(json, "is_open"));
					setTag(PhotoFieldsItem.formatWaterTagId("114", "fun_module_scene_photo"),
							JsonParseUtils.safeGetBoolean(json, "is_open_scene"));
					setTag(PhotoFieldsItem.formatWaterTagId("114", "is_use_draft"),
							JsonParseUtils.safeGetBoolean(json, "is_use_draft"));
					setUseDraft();
				}
			}
		}else if(event.isEventCode("/takepictures/watermark/getSet") && event.isSuccess()){
			JSONObject json = (JSONObject)event.getReturnParamAtIndex(0);
			Gson gson = new Gson();
			WatermarkGet watermark = gson.fromJson(json.toString(), WatermarkGet.class);
			setTag(PhotoFieldsItem.formatWaterTagId("114", "fun_module_save_photo"),
					JsonParseUtils.safeGetBoolean(json, "is_open_save"));
			setUseDraft();
			Intent intent =  getIntent();
			intent.putExtra("watermark_get", new ArrayList(watermark.list));
			setIntent(intent);
		}
	}
}

/*
 * Lists photo records and their drafts on top of ReportPhotoActivity. onCreate adds the list
 * plugin, builds a template filter menu, adds a draft upload button outside patrol mode, and
 * refreshes the list after a record is added. A tap opens the draft or offline editor when
 * possible, otherwise the detail screen. TakePhotoAdapter draws each row with the user or self
 * name, time, location and at most two remark lines taken from custom fields.
 */
package com.garbenor.waiqing.ui.newphoto;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Listener;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.activity.WatermarkPhoto;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.activity.fun.SimpleListActivityPlugin;
import com.garbenor.waiqing.function.template.TemplateActivityInterface;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.a.common_modules.CommonUtils;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.TitleMenuAdapter;
import com.garbenor.waiqing.ui.TitleMenuHelper;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteReportAdapter;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class NewPhotoActivity extends ReportPhotoActivity<NewPhoto> {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerPlugin(new SimpleListActivityPlugin());
		setTemplateInterface();
		
		// The draft upload button is added only when the intent has no "patrol" extra.
		if(!getIntent().hasExtra("patrol")){
			addDraftUploadBtn();
		}
		
		// refresh the list once a record has been added
		registerActivityEventHandlerEx("/takepictures/record/add", new RefreshActivityEventHandler(mPullToRefreshPlugin));
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = WUtils.getString(R.string.report_record_photo);
	}
	
	private void setTemplateInterface(){
		getInterface(TemplateActivityInterface.class).checkHasTemplate(this,WUtils.getFunId(this) , new Listener<List<IdAndName>>() {
			
			@Override
			public void onListenCallback(final List<IdAndName> list) {
				// With more than one template a title menu is offered; the helper is cached under
				// the "tmh" id tag so later callbacks reuse it and only refill its items.
				if(list.size() > 1){
					TitleMenuHelper tmh = (TitleMenuHelper) getIdTag("tmh");
					if(tmh == null){
						tmh = new TitleMenuHelper();
						setIdTag("tmh", tmh);
						tmh.create(NewPhotoActivity.this, mTextViewTitle, new TitleMenuHelper.OnMenuSelectListener() {
							
							@Override
							public void OnMenuSelected(String item) {
								// "All" clears the template context with an empty string; any
								// other entry is a template id. Either way the filters are reset.
								if(getString(R.string.all).equals(item)){
									getInterface(TemplateActivityInterface.class).setTemplateContext(NewPhotoActivity.this, "");
								}else{
									getInterface(TemplateActivityInterface.class).setTemplateContext(NewPhotoActivity.this,item);
								}
								resetFilterItems();
							}
						});
					}
					// Menu entries are "All" followed by template ids; each id gets a displayer
					// that shows the template name instead.
					tmh.getAdapter().clear();
					tmh.getAdapter().addItem(getString(R.string.all));
					for(final IdAndName idAndName : list){
						tmh.getAdapter().addItem(idAndName.getId());
						tmh.getAdapter().registerMenuDisplayer(idAndName.getId(), new TitleMenuAdapter.MenuDisplayer() {

							@Override
							public void onDisplay(String item, TextView textView) {
								// Status 0 and 3 append a suffix to the name; any other status
								// shows the name alone.
								switch (idAndName.status) {
								case 0:
									textView.setText(idAndName.getName() + "（已禁用）");
									break;
								case 3:
									textView.setText(idAndName.getName() + "（已删除）");
									break;
								default:
									textView.setText(idAndName.getName());
									break;
								}
							}
						});
					}
					tmh.updateTitle(false);
				}else{
					// A single template is applied directly with no menu; an empty list changes
					// nothing.
					if(list.size() == 1){
						getInterface(TemplateActivityInterface.class).setTemplateContext(NewPhotoActivity.this, list.get(0).getId());
					}
				}
			}
		});
	}
	
	@Override
	protected void initReportActivity() {
		// Wires the add event and the list event; the list runner parses each record as NewPhoto.
		initEventAndRunner("/takepictures/record/add", "", "", 
				"/takepictures/record/list", 
				new SimpleGetListRunner("/takepictures/record/list",NewPhoto.class));
	}
	
	@Override
	public Class<NewPhoto> getItemClass() {
		return NewPhoto.class;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object itemObj, View view) {
		try{
			NewPhoto photo = (NewPhoto) itemObj;
			// A record that is not a draft is opened without its list-row custom fields. A failed
			// cast or launch is only printed.
			if(!photo.isDraft()){
				photo.ext_field = Collections.emptyList();
			}
			// The detail screen opens only when the draft or offline edit launch returns false.
			if(!launchDraftOrOfflineModify(photo)){
				launchDetailActivity(photo);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void launchDraftFillActivity(BaseItem item) {
		launchDraftFill(item);
	}
	
	private void launchDraftFill(BaseItem item){
		Bundle bundle = new Bundle();
		bundle.putSerializable("draft", item);
		// Template id and watermark photos are passed only for function id "114".
		if("114".equals(WUtils.getFunId(this))){
			if(!TextUtils.isEmpty(item.templet_id)){
				bundle.putString("templateId", item.templet_id);
			}
			
			//添加照片水印数据
			String strPhoto = item.mPropertys.getJSONObject().optString("watermark_photos");
			// If the property is missing, Gson yields null; if parsing throws, the empty list
			// remains. In both cases nothing is put in the bundle.
			List<WatermarkPhoto> photos = new ArrayList<WatermarkPhoto>();
			try {
				photos = new Gson().fromJson(strPhoto, new TypeToken<List<WatermarkPhoto>>() {}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(photos != null && !photos.isEmpty()){
				// Copied into an ArrayList so the bundle holds a concrete Serializable list.
				bundle.putSerializable("watermark_photos",new ArrayList<WatermarkPhoto>(photos));
			}
		}
		// The draft adapter's intercepter can consume the click before plugins run and before any
		// launch.
		SetBaseAdapter.OnItemClickIntercepter intercepter = mDraftAdapter.getOnItemClickIntercepter();
		if(intercepter != null){
			if(intercepter.onInterceptItemClick(item)){
				return;
			}
		}
		
		// Every registered bundle plugin may change the bundle before the fill screen is launched.
		for(ListItemActivity.LaunchDraftFillActivityBundlePlugin p : getPlugins(ListItemActivity.LaunchDraftFillActivityBundlePlugin.class)){
			p.onHandleLaunchDraftFillActivityBundle(bundle);
		}
		launchFillActivityClass(bundle);
	}
	
	@Override
	protected SetBaseAdapter<NewPhoto> onCreateSetAdapter() {
		return new TakePhotoAdapter().setTypeSetter(new PhotoTypeSetter());
	}
	
	@Override
	protected SetBaseAdapter onCreateDraftAdapter() {
		// Same row rendering as the record list, plus the text shown when a draft has no type
		// chosen.
		return new TakePhotoAdapter().setTypeSetter(new PhotoTypeSetter()).setTypeNoChoose(getString(R.string.no_choose_type));
	}
	
	@Override
	public boolean isListCustomFields() {
		return true;
	}
	
	/**
	 * Shows "alias: type name" on the brand line, using the photo_type_id field's alias or the
	 * default type label, and hides the line when there is no type name.
	 */
	private class PhotoTypeSetter implements CompeteReportAdapter.TypeSetter<NewPhoto>{

		@Override
		public void onSetType(NewPhoto item, CompeteReportAdapter.ViewHolder holder,
				View convertView) {
			if(!TextUtils.isEmpty(item.photo_type_name)){
				holder.mTextViewBrand.setVisibility(View.VISIBLE);
				holder.mTextViewBrand.setText(new StringBuilder(getCustomFieldsAlias(item, 
						"photo_type_id", WUtils.getString(R.string.type))).append(": ")
						.append(item.photo_type_name));
			}else{
				holder.mTextViewBrand.setVisibility(View.GONE);
			}
		}
		
	}
	
	private class TakePhotoAdapter extends CompeteReportAdapter<NewPhoto>{
		@Override
		protected void onUpdateView(NewPhoto item, CompeteReportAdapter.ViewHolder holder,View convertView) {
			super.onUpdateView(item, holder, convertView);
			// Avatar hidden; the name line shows user_name, or the own user's name when empty.
			holder.mImageViewAvatar.setVisibility(View.GONE);
			if(!TextUtils.isEmpty(item.user_name)){
				holder.mTextViewClientName.setText(item.user_name);
			}else{
				holder.mTextViewClientName.setText(WUtils.getSelfName());
			}
			holder.mTextViewUser.setText(DateFormatUtils.formatBarsYMdHm(item.time));
			// Remark lines are capped at maxRemark. Example: a draft with a name uses one line for
			// the customer, so only the first countable custom field adds a second line, and the
			// next one hits the cap and stops the loop.
			int maxRemark = 2;
			int maxIndex = 0;
			StringBuilder sb = new StringBuilder();
			if(item.isDraft()){
				if(!TextUtils.isEmpty(item.name)){
					sb.append(getCustomFieldsAlias(item, 
							"cli_id", getString(R.string.customer)));
					sb.append(": ").append(item.name)
					.append("\n");
					maxIndex++;
				}
			}
			for(CustomFields customfields : item.ext_field){
				// Line and picture fields are skipped and do not count toward the cap.
				if("line".equals(customfields.type) || "pic".equals(customfields.type)){
					continue;
				}else{
					// The cap is checked before each countable field, so at most two lines are
					// ever built.
					if(maxIndex == maxRemark){
						break;
					}
					if("cli_id".equals(customfields.name)){
						// A client field with no cli_name is skipped without counting.
						if(TextUtils.isEmpty(item.cli_name)){
							continue;
						}
						sb.append(getCustomFieldsAlias(item, "cli_id", getString(R.string.customer)))
						.append(": ")
						.append(item.cli_name)
						.append("\n");
					}else{
						// Values are read from the record's properties by field name. Location
						// fields read the "location" key instead. Other values that are empty,
						// "null", or one of the two listed empty-shaped JSON values are skipped
						// without counting.
						JSONObject json = item.mPropertys.getJSONObject();
						String jsonValue = json.optString(customfields.name);
						if("location".equals(customfields.type)){
							sb.append(customfields.alias);
							sb.append(": ").append(json.optString("location")).append("\n");
						}else if(!TextUtils.isEmpty(jsonValue) && !"null".equals(jsonValue) && 
								!"{\"start\":0,\"end\":0,\"hours\":\"0\"}".equals(jsonValue) && 
								!"{\"text\":\"\",\"pic\":[]}".equals(jsonValue)){
							sb.append(customfields.alias);
							sb.append(": ").append(jsonValue).append("\n");
						}else{
							continue;
						}
					}
					maxIndex++;
				}
			}
			// With no remark lines the remark view is hidden rather than left blank.
			if(maxIndex == 0){
				holder.mTextViewRemark.setVisibility(View.GONE);
			}else{
				holder.mTextViewRemark.setText(sb);
				holder.mTextViewRemark.setVisibility(View.VISIBLE);
			}
			CommonUtils.setLocation(holder.mTextViewLocation, item.location);
		}

		@Override
		protected void onUpdateDraftView(NewPhoto draftData, CompeteReportAdapter.ViewHolder holder) {
			// Drafts show the bracketed draft tag; other records hide it.
			if(draftData.isDraft()){
				holder.mTextViewDraft.setVisibility(View.VISIBLE);
				holder.mTextViewDraft.setText("["+WUtils.getString(R.string.draft)+"]");
			}else{
				holder.mTextViewDraft.setVisibility(View.GONE);
			}
		}
		
	}

}

/*
 * Configures the new-photo function: its card buttons, its add endpoint, how it passes the
 * template id, its list filters and its icons on the track map. The constructor registers
 * FunIdPlugin under the function id, turns on custom fields, sets NewPhoto as the item class and
 * installs a UrlProvider in which only the add path is non-null. setTemplateId registers
 * NewPhotoFillActivity as the activity opened after a template is chosen, and adds a parameter
 * provider that supplies templet_id on requests. The buildSimpleFilterItem overloads chain into
 * one builder for the multi-level customer-attribute filters. The LocusBusinessUIPlugin and
 * CustomJSFunPluginCreatorPlugin methods return fixed icons, flags and a new JS plugin.
 */
package com.garbenor.waiqing.ui.newphoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.jsbridge.CustomJSFunPluginCreatorPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunCommonHttpParamProvider;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.function.SimpleUrlProviderRunnerCreator;
import com.garbenor.waiqing.function.UrlProvider;
import com.garbenor.waiqing.ui.a.filteritem.CustomFieldsFilterItemDataLoader;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleLookRangeFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.StaffFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.clientmanage.ClientManageMultiLevelActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.CompanyChooseTabActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.locus.BusinessDataGroup;
import com.garbenor.waiqing.ui.locus.BusinessInfo;
import com.garbenor.waiqing.ui.locus.LocusBusinessUIPlugin;
import com.garbenor.waiqing.ui.photo.plugin.PhotoBaseCustomJSFunPlugin;
import com.garbenor.waiqing.ui.report.ReportPhotoFunctionConfiguration;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;

public class NewPhotoFunctionConfiguration extends ReportPhotoFunctionConfiguration implements LocusBusinessUIPlugin,CustomJSFunPluginCreatorPlugin{
	
	public NewPhotoFunctionConfiguration(String id, Class<?> clazz) {
		super(id, clazz);
		
		// The provider is registered under the id passed to this constructor, and that same id
		// reaches onCreateFunctionCardButtonInfo as funId.
		FunctionManager.registerFunIdPlugin(id, new FunIdPlugin());
		setUseCustomFields(true);
		setItemClass(NewPhoto.class);
		setUrlProviderRunnerCreator(new SimpleUrlProviderRunnerCreator(this));
		// Only getAdd returns a path; list, edit, detail and delete all return null.
		setUrlProvider(new UrlProvider() {
			
			@Override
			public String getList() {
				return null;
			}
			
			@Override
			public String getEdit() {
				return null;
			}
			
			@Override
			public String getDetail() {
				return null;
			}

			@Override
			public String getDelete() {
				return null;
			}

			@Override
			public String getAdd() {
				return "/takepictures/record/add";
			}

		});
		
		manageAppPlugin(this);
	}
    
	public static class FunIdPlugin implements FunctionCardProvider{

		@Override
		public void onCreateFunctionCardButtonInfo(final String funId,
				final BaseActivity activity,
				List<FunctionCardButtonInfo> list) {
			// The first button opens this function's fill form with an empty bundle. The second
			// always opens function "114", whatever funId is.
			list.add(new FunctionCardButtonInfo(WUtils.getString(R.string.report_new_photo), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FunUtils.launchFillActivity(activity, funId, new Bundle());
				}
			}));
			list.add(new FunctionCardButtonInfo(WUtils.getString(R.string.report_record_photo), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FunUtils.launchFunctionActivity(activity, "114");
				}
			}));
		}

		@Override
		public String getFunName() {
			return WUtils.getString(R.string.fun_newcameraupload);
		}
		
	}
	
	@Override
	public CharSequence getFillText(boolean add) {
		// Builds the form title from the "add" or "modify" string followed by the literal suffix.
		return add ? WUtils.getString(R.string.add) + "拍照" : WUtils.getString(R.string.modify) + "拍照";
	}
	
	@Override
	public FunctionConfiguration setTemplateId(String templetId) {
		// The form opens on the template chosen first (TempletListActivity), which it is titled by.
		FunctionManager.getInstance().registerLaunchSelectTemplateActivity(NewPhotoFillActivity.class);
		addFunCommonHttpParamProvider(new FunCommonHttpParamProvider() {
			
			@Override
			public void onAddHttpParams(BaseActivity activity, HashMap<String, String> values) {
				// The template id is looked up in order. WUtils.getTemplateId comes first, then
				// the "templateId" string inside the intent's "datas" bundle. If neither is
				// non-empty, templet_id is left out.
				String templateId = WUtils.getTemplateId(activity);
				if(!TextUtils.isEmpty(templateId)){
					values.put("templet_id", templateId);
				}else{
					Intent intent = activity.getIntent();
					if(intent != null){
						Bundle bdl = intent.getBundleExtra("datas");
						if(bdl != null){
							String tId = bdl.getString("templateId");
							if(!TextUtils.isEmpty(tId)){
								values.put("templet_id", tId);
							}
						}
					}
				}
			}
		});
		return super.setTemplateId(templetId);
	}
	
    /**
     * These three paths are the data URLs for the industry-type, area and level filters built in
     * onCreateFilterItems.
     */
    public String ClientVisitGetType = "/client/clienteleAttr/gettype";
    public String ClientVisitGetLevel= "/client/clienteleAttr/level";
    public String ClientVisitGetArea = "/client/clienteleAttr/getarea";
	@Override
	public void onCreateFilterItems(BaseActivity activity,
			List<FilterItem> list) {
		// Filters are added in display order: look range, time, staff, customer, then the three
		// multi-level attribute filters.
		list.add(new SimpleLookRangeFilterItem());
		list.add(new TimeFilterItem("time", activity.getString(R.string.time)));
		// The staff filter takes its default value from the look type and loads custom-field data
		// for the "uid" field.
		list.add(new StaffFilterItem().setUseDefaultValueByLookType().setName(R.string.report_uname).setFilterItemDataLoader(
				new CustomFieldsFilterItemDataLoader(activity).setFieldsId("uid") ));
		
		// The customer filter is picked in CompanyChooseTabActivity; its loader has no field id
		// set.
		list.add(new SimpleFilterItem("cli_id", activity.getString(R.string.customer))
         			.setLaunchClass(CompanyChooseTabActivity.class)
        			.setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity)));
 			
		//行业类型
		buildSimpleFilterItem(activity,list, 
				"cli_type_id", R.string.clientmanage_industry_type, ClientVisitGetType,"type_id",false,"type");
		//所在区域
		buildSimpleFilterItem(activity,list, 
				"cli_area_id", R.string.clientmanage_client_regional, ClientVisitGetArea,"area_id",false,"area_id");
        //客户级别
		buildSimpleFilterItem(activity,list, 
				"cli_level_id", R.string.clientmanage_client_level, ClientVisitGetLevel,"cli_level_id",true,"cli_level_id");
		
	}

	/**
	 * Appends the built item to the list; the int overload below resolves the string resource and
	 * delegates to the String overload.
	 */
	public void buildSimpleFilterItem(BaseActivity activity,List<FilterItem> list,
			String id,int strResId,String url,String master_key,boolean noOpt,String fieldsId){
		list.add(buildSimpleFilterItem(activity,id,strResId,url, master_key,noOpt,fieldsId));
	}
	
	public FilterItem buildSimpleFilterItem(BaseActivity activity,
			String id,int strResId,String url,String master_key,boolean noOpt,String fieldsId){
		 return 	buildSimpleFilterItem(activity, id, activity.getString(strResId), url, master_key, noOpt, fieldsId);
	}
	
	public FilterItem buildSimpleFilterItem(BaseActivity activity,
			String id,String str,String url,String master_key,boolean noOpt,String fieldsId){
	 	// The launch bundle comes from the URL and master key. When noOpt is true, an extra option
	 	// with id "0" and the no_choose label is added; only the level filter passes true.
	 	Bundle bundle = ClientManageUtils.buildMultiLevelActivityParams(url, master_key);
	 	SimpleFilterItem simpleFilterItem = new SimpleFilterItem(id, str);
	 	if(noOpt)
	 		simpleFilterItem.addOtherInfoItem(InfoItemAdapter.InfoItem.build("0", activity.getString(R.string.no_choose)));
        return   			
        			 simpleFilterItem
        			.setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity).setFieldsId(fieldsId)).
	        		setLaunchClass(ClientManageMultiLevelActivity.class).
	        		setBundle(bundle);
	}
	
	@Override
	public int getMapMarkerResId(BusinessInfo info) {
		return R.drawable.selector_track_map2_blue;
	}
	
	@Override
	public int getListModeIcon(BusinessInfo info) {
		return R.drawable.track_timeline_photo;
	}
	
	@Override
	public int getGroupDataIcon(BusinessDataGroup group) {
		// Returns 0 for the group icon, as getMapMarkerTextSelectColor also does.
		return 0;
	}

	@Override
	public boolean canLaunchDetail(String locusId, BusinessDataGroup group) {
		// Every locus entry of this function can open its detail view, whatever the group.
		return true;
	}

	@Override
	public int getMapMarkerTextSelectColor(BusinessInfo info) {
		return 0;
	}

	@Override
	public BaseCustomJSFunPlugin create(BaseActivity baseActivity) {
		// A new PhotoBaseCustomJSFunPlugin is created on every call.
		return new PhotoBaseCustomJSFunPlugin();
	}
	
	@Override
	public boolean ignoreClientVerify() {
		// Always returns true, for every caller.
		return true;
	}

}

/*
 * Turns backend custom-field definitions into form items, choosing how each one is edited and
 * displayed from its type string. The constructor fills lookup tables keyed by type: edit
 * settings, launch activities, shared launch providers, value converters, updaters and click
 * handlers. onCreateCustomFieldsItem picks the edit settings for the type and wraps them in an
 * inner item, which reads the other tables when it builds fill or detail rows. Any register call
 * made later adds an entry or replaces the one for the same type. Lookups for an unregistered type
 * return null, and callers then fall back to default behaviour.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.DataContextCreator;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity.InfoItemChildViewClickHandler;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.SimpleDataContextCreator;
import com.garbenor.waiqing.activity.fun.TimeDataContextCreator;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.FillItemViewProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItemUpdater;
import com.garbenor.waiqing.infoitem.childviewclickhandler.PhoneInfoItemChildViewClickHandler;
import com.garbenor.waiqing.infoitem.updater.PhoneInfoItemUpdater;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.a.fieldsitem.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem.InfoItemBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.view.ItemUITypeDetailList1ViewProvider;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * 简单创建Item。根据后台配置的type字段判断该以何种方式展示该FieldsItem
 *
 */
public class SimpleCustomFieldsItemCreator implements CustomFieldsManager.CustomFieldsItemCreator{

	/**
	 * Activity classes that open per field type; they are used only when the type has no shared
	 * provider, and each field gets its own provider wrapping the class.
	 */
	private HashMap<String, Class<? extends Activity>> mMapTypeToProvider = new HashMap<String, Class<? extends Activity>>();
	/**
	 * Providers shared by every field of a type, so they must not depend on one field's
	 * configuration.
	 */
	private HashMap<String, FillActivity.InfoItemLaunchProvider> mMapTypeToPublicProvider = new HashMap<String, FillActivity.InfoItemLaunchProvider>();
	private HashMap<String, InfoItemUpdater> mMapTypeToInfoItemUpdater = new HashMap<String, InfoItemUpdater>();
	private HashMap<String, InfoItemChildViewClickHandler> mMapTypeToInfoItemChildViewClickHandler = new HashMap<String, InfoItemChildViewClickHandler>();
	private HashMap<String, DataContextCreator> mMapDataContextCreator = new HashMap<String, DataContextCreator>();
	/**
	 * Types present here are filled by typing into an inline edit box; a type absent here, such as
	 * "select" or "date", gets a null builder and is filled through a launch provider instead.
	 */
	private HashMap<String, InfoItemBuilder> mMapInputTypes = new HashMap<String, InfoItemBuilder>();
	public SimpleCustomFieldsItemCreator(){
		// Both select types open the same activity, which receives the field definition as an
		// intent extra.
		registerInfoItemLaunchClass("select", CustomFieldsSelectActivity.class);
		registerInfoItemLaunchClass("multiselect", CustomFieldsSelectActivity.class);
		
		// Each picker uses the same date format as the matching converter registered below, so
		// picked values and stored values read back alike; the boolean differs between the
		// date-only and date-with-time pickers.
		registerPublicInfoItemLaunchProvider("date", new ChooseTimeInfoItemLaunchProvider(DateFormatUtils.getBarsYMd(), false));
		registerPublicInfoItemLaunchProvider("datetime", new ChooseTimeInfoItemLaunchProvider(DateFormatUtils.getBarsYMdHm(),true));
		
		// Plain input is capped at 100 characters by a filter, "textarea" has no cap, "tel" is
		// capped at 20, and "number" is trimmed to 20 by its watcher rather than a filter.
		mMapInputTypes.put("input", new InfoItemBuilder().editInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE).editInputFilters(WUtils.buildLengthInputFilter(100)));
		mMapInputTypes.put("number", new InfoItemBuilder().editInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL).addEditTextWatcher(new NumberTextWatcher()));
		mMapInputTypes.put("textarea", new InfoItemBuilder().editInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE));
		mMapInputTypes.put("tel", new InfoItemBuilder().editInputType(InputType.TYPE_CLASS_PHONE).editInputFilters(WUtils.buildLengthInputFilter(20)));
		mMapInputTypes.put("price", FieldsItem.buildEditPriceBuilder());
		
		registerInfoItemUpdater("tel", new PhoneInfoItemUpdater());
		
		// Stored date and datetime strings are parsed with the same formats the pickers use.
		mMapDataContextCreator.put("date", new TimeDataContextCreator(DateFormatUtils.getBarsYMd()));
		mMapDataContextCreator.put("datetime", new TimeDataContextCreator(DateFormatUtils.getBarsYMdHm()));
	
		registerInfoItemChildViewClickHandler("tel", new PhoneInfoItemChildViewClickHandler());
	}
	
	@Override
	public FieldsItem onCreateCustomFieldsItem(CustomFields cf, String key) {
		
		// An unknown type yields null here, which later sends the item down the launch-provider
		// fill path.
		InfoItemBuilder iib = mMapInputTypes.get(cf.type);
		
		return new SimpleCustomFieldsItem(key, iib);
	}

	/**
	 * A second registration for the same type replaces the first.
	 */
	public void registerInfoItemLaunchClass(String customFieldsType,Class<? extends Activity> clz){
		mMapTypeToProvider.put(customFieldsType, clz);
	}
	
	/**
	 * 注册公共Provider，同一类型的所有CustomFields共用该实例，不随CustomFields变化
	 */
	public void registerPublicInfoItemLaunchProvider(String customFieldsType,FillActivity.InfoItemLaunchProvider provider){
		mMapTypeToPublicProvider.put(customFieldsType, provider);
	}
	
	FillActivity.InfoItemLaunchProvider getPublicInfoItemLaunchProvider(String customFieldsType){
		return mMapTypeToPublicProvider.get(customFieldsType);
	}
	
	Class<? extends Activity> getInfoItemLaunchClass(String customFieldsType){
		return mMapTypeToProvider.get(customFieldsType);
	}
	
	public void registerInfoItemUpdater(String customFieldsType,InfoItemUpdater updater){
		mMapTypeToInfoItemUpdater.put(customFieldsType, updater);
	}
	
	public InfoItemUpdater getInfoItemUpdater(String customFieldsType){
		return mMapTypeToInfoItemUpdater.get(customFieldsType);
	}
	
	public void registerInfoItemChildViewClickHandler(String customFieldsType,InfoItemChildViewClickHandler handler){
		mMapTypeToInfoItemChildViewClickHandler.put(customFieldsType, handler);
	}
	
	public InfoItemChildViewClickHandler getInfoItemChildViewClickHandler(String customFieldsType){
		return mMapTypeToInfoItemChildViewClickHandler.get(customFieldsType);
	}
	
	/**
	 * Resolution order is: shared provider, then a per-field activity provider, then null. For
	 * example, "date" returns the shared time picker, "select" returns a new provider carrying
	 * this field, and "input" returns null.
	 */
	FillActivity.InfoItemLaunchProvider buildInfoItemLaunchProvider(CustomFields cf){
		final String customFieldsType = cf.type;
		FillActivity.InfoItemLaunchProvider provider = getPublicInfoItemLaunchProvider(customFieldsType);
		if(provider == null){
			Class<? extends Activity> launchClass = getInfoItemLaunchClass(customFieldsType);
			if(launchClass != null){
				provider = new CustomFieldsLaunchActivityInfoItemLaunchProvider(launchClass, cf);
			}
		}
		return provider;
	}
	
	/**
	 * The HTTP parameter is named after the field and takes the DataContext id, not its display
	 * text.
	 */
	FillActivity.FillDataContextHttpValueProvider buildHttpValueProvider(CustomFields cf){
		return new CustomFieldsFindResultToHttpValueProvider(cf);
	}
	
	private static class NumberTextWatcher implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Validation runs first, then anything past 20 characters is removed. For 25
			// characters, positions 20 to 25 are deleted. The replace fires this callback again,
			// but the length is now 20, so it stops. Exceptions are only printed, so a bad entry
			// never breaks editing.
			try{
				WUtils.checkNumberDecimalValid(s);
				if(s.length() > 20){
					s.replace(20, s.length(), "");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	private static class CustomFieldsFindResultToHttpValueProvider implements FillActivity.FillDataContextHttpValueProvider{
		
		CustomFields mFields;
		
		public CustomFieldsFindResultToHttpValueProvider(CustomFields cf) {
			mFields = cf;
		}

		@Override
		public void onBuildFillHttpValue(String key, DataContext dc,Propertys p) {
			p.put(mFields.name, dc.getId());
		}
		
	}
	
	private static class CustomFieldsDataContextCreator extends SimpleDataContextCreator{
		
		CustomFields mFields;
		
		public CustomFieldsDataContextCreator(CustomFields cf) {
			mFields = cf;
		}
		@Override
		public DataContext createDataContext(String val) {
			DataContext dc = null;
			// For select fields the value is expected to be a JSON array of id/name pairs. A parse
			// failure leaves dc null, so it falls back to the plain conversion, as non-select
			// fields always do.
			if(mFields.isSelect()){
				try{
					List<IdAndName> list = JsonParseUtils.parseArrays(new JSONArray(val), IdAndName.class);
					dc = new DataContext(IdAndName.getIds(list),IdAndName.getNames(list));
				}catch(Exception e){}
			}
			if(dc == null)
				dc = super.createDataContext(val);
			return dc;
		}
	}
	
	private static class CustomFieldsLaunchActivityInfoItemLaunchProvider extends FillActivity.LaunchActivityInfoItemLaunchProvider{
		
		CustomFields mFields;
		public CustomFieldsLaunchActivityInfoItemLaunchProvider(
				Class<? extends Activity> launchClass,CustomFields cf) {
			super(launchClass);
			mFields = cf;
		}

		@Override
		public void onInterceptLaunchIntent(FillActivity activity,
				Intent launchIntent) {
			// The parent class prepares the intent first; the field definition is then added under
			// "custom_fields" so the launched activity knows the field's options.
			super.onInterceptLaunchIntent(activity, launchIntent);
			launchIntent.putExtra("custom_fields", mFields);
		}
	}
	
	/**
	 * This is a non-static inner class so it can read the outer lookup tables and the provider
	 * builders.
	 */
	private class SimpleCustomFieldsItem extends SimpleFieldsItem{
		
		InfoItemBuilder mBuilder;
		public SimpleCustomFieldsItem(String key,InfoItemBuilder iib) {
			super(key, key);
			
			mBuilder = iib;
		}

		@Override
		protected DataContext onCreateCustomFieldsDataContext(
				CustomFields cf, String val,ItemUIType itemUIType) {
			// Date and datetime fields use the shared time converter; every other type gets a
			// converter bound to this field, which also handles select JSON.
			DataContextCreator creator = mMapDataContextCreator.get(cf.type);
			if(creator == null)
				creator = new CustomFieldsDataContextCreator(cf);
			return creator.createDataContext(cf.val);
		}
		
		@Override
		public void onBuildFillItem(FillActivity activity,
				InfoItemAdapter adapter) {
			// A null builder means the type has no inline edit settings, so the row is built
			// around a launch provider and an id-based HTTP provider. Otherwise it becomes an edit
			// row whose typed value is sent under the field's name.
			if(mBuilder == null){
				new FillActivity.FillItemBuilder(buildFillInfoItem(), getFillInfoBuilder())
					.launchProvider(buildInfoItemLaunchProvider(getCustomFields()))
					.httpProvider(buildHttpValueProvider(getCustomFields()))
					.build(adapter, activity);
			}else{
				setHttpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider(getCustomFields().name))
					.setInfoItemBuilder(mBuilder).setUseEdit();
				super.onBuildFillItem(activity, adapter);
			}
		}
		
		@Override
		protected void onBuildDetailItems(DetailActivity activity,
				List<InfoItem> out) {
			// Detail rows pass ItemUIType.Detail, so no DataContext is built and the default view
			// provider is used.
			onBuildInfoItem(activity, ItemUIType.Detail, out);
		}
		
		@Override
		protected void onBuildInfoItem(BaseActivity activity, ItemUIType uitype,List<InfoItem> out) {
			// newuitype is never reassigned, so it always equals uitype.
			ItemUIType newuitype = uitype;
			DataContext dc = null;
			FillItemViewProvider ipv = null;
			// Only Detail_list1 computes a value here, and it drops the row entirely when there is
			// nothing to show. For all other UI types dc stays null.
			if(uitype == ItemUIType.Detail_list1){
				dc = createCustomFieldsDataContext(getCustomFields(), newuitype);
				if(dc == null || TextUtils.isEmpty(dc.showString))
					return;
				ipv = new ItemUITypeDetailList1ViewProvider();
			}
			InfoItem ii = InfoItem
				.build(getId(), getName())
				.viewProvider(ipv)
				.singleLine("input".equals(getCustomFields().type));
			// Rows that are not being filled get the type's updater and click handler; both are
			// null for every type except "tel". The row is then refreshed with dc.
			if(newuitype != ItemUIType.Fill){
				ii.infoItemUpdater(getInfoItemUpdater(getCustomFields().type))
				.childViewClickHandler(getInfoItemChildViewClickHandler(getCustomFields().type))
				.update(dc);
				
			}
			out.add(ii);
		}
		
	}
}

/*
 * Builds a form field that holds a nested group of sub-fields. During a fill or detail build it
 * creates one adapter, puts a divider header named after this item into it, and lets the provider
 * add sub-fields through a builder wrapper that prefixes each id with this item's id and "-". The
 * wrapper and the resulting sub-items are kept in fields, and a registered activity plugin uses
 * them later. On load, that plugin reads the nested JSON object stored under this item's id, loads
 * its "ext_field" definitions and sets their values. On submit, it writes every prefixed field
 * back into that nested object. When the field is not marked required, every sub-field is made
 * optional.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.group;

import android.view.View;
import android.view.ViewGroup;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.DetailActivity.UpdateUIActivityPlugin;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivity.FillDataContextHttpValueProvider;
import com.garbenor.waiqing.activity.fun.FillActivity.FillFindResultToHttpValueProviderIntercepterPlugin;
import com.garbenor.waiqing.activity.fun.FillActivity.InitValuePlugin;
import com.garbenor.waiqing.activity.fun.FillActivity.SetModifyOrDraftDataPlugin;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.FillItemViewProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.InfoItemAdapter.ViewProviderWrapCreator;
import com.garbenor.waiqing.adapter.InfoItemAdapterCreator;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.DividerFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.build.CustomFieldsBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.build.FieldsBuildHandler;
import com.garbenor.waiqing.ui.a.fieldsitem.build.FieldsBuildHandler.FieldsBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.build.FieldsBuilderWrapper;
import com.garbenor.waiqing.ui.a.fieldsitem.view.ViewProviderWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SubFieldsItem extends FieldsItem{

	private SubFieldsItemProvider mSubFieldsItemProvider;
	private List<FieldsItem> mSubFieldsItems;
	/**
	 * Holds the adapter items that existed right after only the divider was built. This lets the
	 * divider tell its own header items apart from sub-field items.
	 */
	private List<InfoItem> mDividers;
	/**
	 * Copied from the field's is_must flag. When it is false, the builder wrapper clears the
	 * required state of every sub-field.
	 */
	private boolean mMustFit;
	/**
	 * Holds the wrapper from the latest build. It is passed to loadCustomFields so that dynamic
	 * fields also get prefixed ids, which means a build must run before any plugin callback.
	 */
	private SubFieldsBuilderWrapper mListener;
	
	public SubFieldsItem(String id,SubFieldsItemProvider provider) {
		super(id);
		
		mSubFieldsItemProvider = provider;;
	}
	
	@Override
	protected void onSetFields(CustomFields cf) {
		super.onSetFields(cf);
		
		mMustFit = cf.is_must;
	}

	@Override
	public void onFillItemUnuse(FieldsBaseActivity sfa) {
		super.onFillItemUnuse(sfa);
		// In the unused path the sub-fields keep their own required flags.
		mMustFit = true;
		
		final InfoItemAdapter infoAdapter = sfa.createInfoItemAdapter();
		// The creator always returns the same adapter, so every sub-field lands in one adapter
		// that is then added as a single section.
		mListener = new SubFieldsBuilderWrapper(new CustomFieldsBuilder(sfa, new SectionAdapter()).setInfoItemAdapterCreator(new InfoItemAdapterCreator() {
			@Override
			public InfoItemAdapter onCreateInfoItemAdapter() {
				return infoAdapter;
			}
		}));
		sfa.registerPlugin(new FillActivityPlugin());
		mSubFieldsItemProvider.onBuildFillItems(mListener);
		// This read must follow onBuildFillItems, because it collects what the provider added
		// through the wrapper.
		mSubFieldsItems = mListener.getAllFieldsItem();
		
		sfa.addAdapterToSection(infoAdapter);
	}

	@Override
	public void onBuildFillItem(FillActivity fa, final InfoItemAdapter adapter) {
		final InfoItemAdapter infoAdapter = fa.createInfoItemAdapter();
		// The divider header is built into the adapter first, so it sits above the sub-fields.
		new DividerFieldsItem(getId() + "divider").setName(getName()).setSystemFields(getCustomFields()).buildFillItem(fa, infoAdapter);
		
		mListener = new SubFieldsBuilderWrapper(new CustomFieldsBuilder(fa, new SectionAdapter()).setInfoItemAdapterCreator(new InfoItemAdapterCreator() {
			@Override
			public InfoItemAdapter onCreateInfoItemAdapter() {
				return infoAdapter;
			}
		}));
		fa.registerPlugin(new FillActivityPlugin());
		mSubFieldsItemProvider.onBuildFillItems(mListener);
		mSubFieldsItems = mListener.getAllFieldsItem();
		
		fa.addAdapterToSection(infoAdapter);
	}

	@Override
	protected void onBuildDetailItems(DetailActivity da,List<InfoItem> outItems) {
		final InfoItemAdapter infoAdapter = da.createInfoItemAdapter();
		
		// The wrap creator is set only while the divider is built, then cleared below, so that
		// only the divider's views get the hide-when-empty behaviour.
		infoAdapter.setViewProviderWrapCreator(new ViewProviderWrapCreator() {
			
			@Override
			public FillItemViewProvider onWrapViewProvider(FillItemViewProvider provider) {
				return new WrapDividerViewProvider(provider, infoAdapter);
			}
		});
		new DividerFieldsItem(getId() + "divider").setDetailSticky(false).setName(getName()).buildDetailItems(da, infoAdapter);
		
		infoAdapter.setViewProviderWrapCreator(null);
		// Taking a copy keeps this snapshot fixed while sub-fields are later added to the same
		// adapter.
		mDividers = new ArrayList<InfoItem>(infoAdapter.getAllItem());
		
		mListener = new SubFieldsBuilderWrapper(new CustomFieldsBuilder(da, new SectionAdapter()).setInfoItemAdapterCreator(new InfoItemAdapterCreator() {
			@Override
			public InfoItemAdapter onCreateInfoItemAdapter() {
				return infoAdapter;
			}
		}));
		mSubFieldsItemProvider.onBuildDetailItems(mListener);
		mSubFieldsItems = mListener.getAllFieldsItem();
		
		// The plugin is registered only after mListener and mSubFieldsItems are set, because its
		// callback reads both.
		da.registerPlugin(new DetailActivityPlugin());
		da.addAdapterToSection(infoAdapter);
	}

	private class WrapDividerViewProvider extends ViewProviderWrapper {
		
		private InfoItemAdapter mAdapter;

		public WrapDividerViewProvider(FillItemViewProvider provider,InfoItemAdapter adapter) {
			super(provider);
			
			mAdapter = adapter;
		}
		
		@Override
		public View getView(int position, final InfoItem item, View convertView,
				ViewGroup parent, InfoItemAdapter adapter) {
			// The divider stays hidden unless some non-divider item in the adapter is visible. For
			// example, with three sub-fields that are all hidden the header is hidden, and with
			// one visible it is shown. This is rechecked on every getView call.
			boolean hide = true;
			for(InfoItem i : mAdapter.getAllItem()){
				if(!mDividers.contains(i) && !mAdapter.isHide(i)){
					hide = false;
					break;
				}
			}
			if(hide){
				adapter.hideItem(item);
			}else{
				adapter.showItem(item);
			}
			return super.getView(position, item, convertView, parent, adapter);
		}
	}
	
	/**
	 * With id "contact", "addr" gives "contact-addr". An empty subId gives "contact-", which
	 * serves as the prefix test for nested fields.
	 */
	public String buildSubId(String subId) {
		return getId() + "-" + subId;
	}
	
	/**
	 * Built sub-items first update themselves from the nested properties. Then each dynamic custom
	 * field gets its value through its prefixed id, so those fields must already be loaded.
	 */
	private void setValues(FieldsBaseActivity fa,Propertys p,List<CustomFields> listField){
		if(mSubFieldsItems != null){
			for(FieldsItem fi : mSubFieldsItems){
				fi.updateFieldsItemValue(fa, p);
			}
		}
		for(CustomFields cf : listField){
			fa.setCustomFieldsValue(cf, buildSubId(cf.name));
		}
	}
	
	private class DetailActivityPlugin extends ActivityPlugin<DetailActivity> 
			implements UpdateUIActivityPlugin<BaseItem>{

		@Override
		public void onUpdateUI(BaseItem value) {
			// The nested object under this item's id carries both the values and an "ext_field"
			// list of dynamic field definitions. When the object is absent, loadCustomFields is
			// still called, with null, and no values are set.
			JSONObject json = value.mPropertys.getJSONObject(getId());
			if(json != null){
				Propertys p = new Propertys(json);
				List<CustomFields> custom_fields = p.getListValue("ext_field", CustomFields.class);
				((DetailActivity)mActivity).getCustomFieldsHandler().loadCustomFields(custom_fields, mListener);
				setValues(mActivity, p, custom_fields);
			}else{
				((DetailActivity)mActivity).getCustomFieldsHandler().loadCustomFields(null, mListener);
			}
		}

	}
	
	private class FillActivityPlugin extends ActivityPlugin<FillActivity> 
			implements InitValuePlugin,SetModifyOrDraftDataPlugin,FillFindResultToHttpValueProviderIntercepterPlugin{

		@Override
		public void onInitValue() {
			((FillActivity)mActivity).getCustomFieldsHandler().loadCustomFields(((FillActivity)mActivity).getSubCustomFields(), mListener);
		}

		@Override
		public void onSetModifyOrDraftData(BaseItem bi) {
			// Unlike the detail path, this path only sets the values and does not load any
			// "ext_field" definitions.
			JSONObject json = bi.mPropertys.getJSONObject(getId());
			if(json != null){
				Propertys p = new Propertys(json);
				List<CustomFields> custom_fields = p.getListValue("ext_field", CustomFields.class);
				setValues(mActivity, p, custom_fields);
			}
		}

		@Override
		public boolean onInterceptBuildHttpValue(String fieldsId, FillDataContextHttpValueProvider provider,
				DataContext dcm, Propertys values) {
			// Any field id starting with this item's id and "-" is written into the nested object instead
			// of the top level. The object is created when absent and put back, so a new one gets
			// stored.
			if(fieldsId.startsWith(buildSubId(""))){
				JSONObject objValue = values.getJSONObject(getId());
				if(objValue == null){
					objValue = new JSONObject();
				}
				provider.onBuildFillHttpValue(fieldsId, dcm, new Propertys(objValue));
				values.put(getId(), objValue);
				// The return value reports whether the value went into the nested object instead
				// of the top-level values.
				return true;
			}
			return false;
		}
	}
	
	private class SubFieldsBuilderWrapper extends FieldsBuilderWrapper{

		public SubFieldsBuilderWrapper(FieldsBuilder builder) {
			super(builder);
		}
		
		@Override
		public void onAddCustomFields(FieldsBuildHandler handler,
				CustomFields cf, String key) {
			// Custom fields of type "line" are dropped entirely. All other fields are made
			// optional first when the group is not required.
			if(!"line".equals(cf.type)){
				if(!mMustFit){
					cf.is_must = false;
				}
				super.onAddCustomFields(handler, cf, key);
			}
		}
		
		@Override
		public void addWaitBuildFieldsItem(FieldsItem item) { 
			// Items whose id ends in "cli_id" are skipped. The rest become optional when the group
			// is not required, and are prefixed before being passed to the base builder.
			if(!item.getId().endsWith("cli_id")){
				if(!mMustFit){ 
					item.setCanEmpty(true).setEmptyChangeByCustomFields(false);
				}
				item.setId(onModifyId(item.getId()));
				super.addWaitBuildFieldsItem(item);
			}
		}
		
		@Override
		public void addWaitBuildFieldsItemBottom(FieldsItem item) {
			// Bottom items are only prefixed, with no "cli_id" filter and no change to their
			// required state.
			item.setId(onModifyId(item.getId()));
			super.addWaitBuildFieldsItemBottom(item);
		}
		
		@Override
		public String onModifyId(String oldId) {
			return buildSubId(oldId);
		}
	}
}

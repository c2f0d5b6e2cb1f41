package com.garbenor.waiqing.activity.fun;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.Event;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.IdPluginHelper;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.function.AddFieldsItemFunPlugin;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsGroup;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.build.BaseFieldsBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.build.CustomFieldsBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.build.FieldsBuildHandler;

import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A screen made of fields (FieldsItem): subclasses add them in onAddFieldsItem, the FieldsBuilder
 * turns them into InfoItemAdapter sections of one SectionAdapter, and each field's value is kept
 * here as a DataContext under the field's id. FillActivity edits the values, DetailActivity shows
 * them.
 */
public abstract class FieldsBaseActivity extends PullToRefreshTabButtonActivity implements 
		InfoItemAdapter.OnInfoItemAddListener,PullToRefreshPlugin.PullToRefreshListener{
	
	protected SectionAdapter						mSectionAdapter;
	protected FieldsBuildHandler					mFieldsBuildHandler = new FieldsBuildHandler();
	private FieldsBuildHandler.FieldsBuilder		mFieldsBuilder;
	private boolean									mUseCustomFields;
	private boolean									mWaitRecordCustomFields;
	private ItemUIType								mItemUIType;
	private IdPluginHelper<Object>					mIdPluginHelper = new IdPluginHelper<Object>();
	private List<PluginWrapCallback>				mPluginWrapCallbacks = new ArrayList<PluginWrapCallback>();
	private List<Object>							mWrappedPlugins = new ArrayList<Object>();
	private List<InfoItemAdapter>					mInfoItemAdapters = new ArrayList<InfoItemAdapter>();
	protected HashMap<String, DataContext>			mMapIdToDataContext = new java.util.LinkedHashMap<String, DataContext>();
	/**
	 * The rows added to the screen's info item adapters, by id.
	 */
	protected HashMap<String, InfoItem>				mMapIdToInfoItem = new HashMap<String, InfoItem>();
	private List<FieldsItem>						mBuiltFieldsItems = new ArrayList<FieldsItem>();
	private HashMap<String, Object>					mTags = new HashMap<String, Object>();
	private EditTextInListViewHelper				mEditTextInListViewHelper;
	private String									mCustomFieldsFunId;
	private List<CustomFields>						mCustomFields;
	private Event									mCustomFieldsEvent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPullToRefreshPlugin.setPullToRefreshListener(this);
		onAddFieldsItem();
		for(AddFieldsItemFunPlugin p : FunctionManager.getFunIdPlugins(WUtils.getFunId(this), AddFieldsItemFunPlugin.class)){
			p.onAddFieldsItem(this);
		}
		onFieldsItemAdded();
	}
	
	/**
	 * A pull (or startRefresh) asks to load the screen's record again.
	 */
	@Override
	public void onPullDownToRefresh() {
	}
	
	@Override
	public void onPullUpToRefresh() {
	}
	
	/**
	 * Subclasses add their fields here (FieldsItem.addToBuild).
	 */
	protected void onAddFieldsItem(){
	}
	
	/**
	 * Builds the fields added so far. A screen using custom fields builds them once its custom
	 * field list is loaded (loadCustomFields).
	 */
	protected void onFieldsItemAdded(){
		if(!mUseCustomFields){
			loadCustomFields(null);
		}else if(!mWaitRecordCustomFields){
			HashMap<String, String> params = null;
			if(!useFieldsCache()){
				params = new HashMap<String, String>();
				params.put("useCache", "0");
			}
			mCustomFieldsEvent = CustomFieldsManager.getInstance().requestCustomFields(getCustomFieldsFunId(), 
					getIntent().getStringExtra("templateId"), this, this, params);
		}
	}
	
	/**
	 * Whether the custom fields may be built from the locally cached ones (refreshed behind them);
	 * a screen that must build from the server's latest turns it off ("useCache" 0).
	 */
	protected boolean useFieldsCache(){
		return true;
	}
	
	/**
	 * The function whose custom fields the screen builds (by default its own).
	 */
	public void setCustomFieldsFunId(String funId){
		mCustomFieldsFunId = funId;
	}
	
	public String getCustomFieldsFunId(){
		return mCustomFieldsFunId == null ? WUtils.getFunId(this) : mCustomFieldsFunId;
	}
	
	/**
	 * The custom fields the screen was built with (null: none).
	 */
	public List<CustomFields> getCustomFields(){
		return mCustomFields;
	}
	
	/**
	 * All fields are built (with the custom fields, once loaded); item: none here.
	 */
	public void loadFieldsDataEnd(FieldsItem item){
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event == mCustomFieldsEvent){
			mCustomFieldsEvent = null;
			CustomFieldsGroup group = event.isSuccess() ? event.findReturnParam(CustomFieldsGroup.class) : null;
			loadCustomFields(group == null ? null : group.mCustomFields);
		}
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		return getInfoItemSectionAdapter();
	}
	
	public SectionAdapter getInfoItemSectionAdapter(){
		if(mSectionAdapter == null){
			mSectionAdapter = new SectionAdapter();
		}
		return mSectionAdapter;
	}
	
	public FieldsBuildHandler.FieldsBuilder getFieldsBuilder(){
		if(mFieldsBuilder == null){
			mFieldsBuilder = new BaseFieldsBuilder(this, getInfoItemSectionAdapter());
			mFieldsBuildHandler.setCustomFieldsListener(mFieldsBuilder);
		}
		return mFieldsBuilder;
	}
	
	public FieldsBuildHandler getCustomFieldsHandler(){
		return mFieldsBuildHandler;
	}
	
	public void setUseCustomFields(){
		setUseCustomFields(new CustomFieldsBuilder(this, getInfoItemSectionAdapter()));
	}
	
	public void setUseCustomFields(FieldsBuildHandler.FieldsBuilder builder){
		mUseCustomFields = true;
		mFieldsBuilder = builder;
		mFieldsBuildHandler.setCustomFieldsListener(builder);
	}
	
	/**
	 * The fields are built by builder with the custom fields the record brings
	 * (notifySetCustomFieldsHandler), not with the function's.
	 */
	public void setDefaultCustomFieldsListener(FieldsBuildHandler.FieldsBuilder builder){
		setUseCustomFields(builder);
		mWaitRecordCustomFields = true;
	}
	
	/**
	 * The record's custom fields came: the fields are built with them (once), and the section
	 * shows them.
	 */
	public void notifySetCustomFieldsHandler(List<CustomFields> customFields, SectionAdapter sectionAdapter){
		if(mWaitRecordCustomFields){
			mWaitRecordCustomFields = false;
			loadCustomFields(customFields);
		}
		sectionAdapter.notifyDataSetChanged();
	}
	
	/**
	 * True while the fields wait for the custom fields of the record (setDefaultCustomFieldsListener).
	 */
	public boolean isWaitRecordCustomFields(){
		return mWaitRecordCustomFields;
	}
	
	public boolean isUseCustomFields(){
		return mUseCustomFields;
	}
	
	public void loadCustomFields(List<CustomFields> customFields){
		mCustomFields = customFields;
		// a screen may change the list it is built with (getCustomFields)
		mFieldsBuildHandler.loadCustomFields(getCustomFields(), getFieldsBuilder());
		// the list learns the kinds of rows of the sections just built (it counts them once, when
		// it is given its adapter)
		resetAdapter();
		loadFieldsDataEnd(null);
	}
	
	/**
	 * Builds the fields added so far (those waiting) now, ahead of the custom fields.
	 */
	public void buildFieldsItem(){
		getFieldsBuilder().buildFieldsItems(mFieldsBuildHandler);
	}
	
	public void addFieldsItem(FieldsItem item){
		getFieldsBuilder().addWaitBuildFieldsItem(item);
	}
	
	public void addFieldsItemBottom(FieldsItem item){
		getFieldsBuilder().addWaitBuildFieldsItemBottom(item);
	}
	
	/**
	 * The fields added so far move ahead of those added later (and of the custom fields).
	 */
	public void topWaitFieldsItem(){
		getFieldsBuilder().topWaitBuildFieldsItem();
	}
	
	/**
	 * The fields built so far, then those still waiting to be built.
	 */
	public List<FieldsItem> getAllFieldsItem(){
		List<FieldsItem> items = new ArrayList<FieldsItem>(mBuiltFieldsItems);
		List<FieldsItem> waits = getFieldsBuilder().getAllFieldsItem();
		if(waits != null){
			items.addAll(waits);
		}
		return items;
	}
	
	public FieldsItem getFieldsItem(String id){
		for(FieldsItem item : getAllFieldsItem()){
			if(TextUtils.equals(item.getId(), id)){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Takes a field off the screen: its row, its value and its id plugins.
	 */
	public void removeFieldsItem(String id){
		FieldsItem item = getFieldsItem(id);
		if(item != null){
			mBuiltFieldsItems.remove(item);
		}
		InfoItemAdapter adapter = findInfoItemAdapter(id);
		if(adapter != null){
			adapter.removeItem(adapter.findInfoItemById(id));
		}
		mMapIdToDataContext.remove(id);
		mMapIdToInfoItem.remove(id);
		for(Object plugin : new ArrayList<Object>(getIdPlugins(id, Object.class))){
			mIdPluginHelper.unregisterIdPlugin(id, plugin);
		}
		onFieldsItemRemoved(id);
	}
	
	protected void onFieldsItemRemoved(String id){
	}
	
	/**
	 * Called by the builder for each field, in order, with the section it goes into.
	 */
	public void onBuildFieldsItem(FieldsItem item,InfoItemAdapter adapter){
		addBuiltFieldsItem(item);
	}
	
	/**
	 * Counts the field among the form's built ones, also one a screen builds itself (buildFillItem).
	 */
	public void addBuiltFieldsItem(FieldsItem item){
		mBuiltFieldsItems.remove(item);
		mBuiltFieldsItems.add(item);
	}
	
	public void addAdapterToSection(android.widget.BaseAdapter adapter){
		mFieldsBuildHandler.addAdapterToSection(adapter, getFieldsBuilder());
	}
	
	public InfoItemAdapter createInfoItemAdapter(){
		return getFieldsBuilder().createInfoItemAdapter();
	}
	
	public void addInfoItemManageAddListener(InfoItemAdapter adapter){
		if(!mInfoItemAdapters.contains(adapter)){
			mInfoItemAdapters.add(adapter);
		}
		adapter.setOnInfoItemAddListener(this);
	}
	
	@Override
	public void onInfoItemAdded(InfoItemAdapter infoItemAdapter, InfoItem item) {
		mMapIdToInfoItem.put(item.getId(), item);
	}
	
	public InfoItemAdapter findInfoItemAdapter(String id){
		for(InfoItemAdapter adapter : mInfoItemAdapters){
			if(adapter.findInfoItemById(id) != null){
				return adapter;
			}
		}
		return null;
	}
	
	public InfoItem findInfoItem(String id){
		InfoItemAdapter adapter = findInfoItemAdapter(id);
		return adapter == null ? null : adapter.findInfoItemById(id);
	}
	
	/**
	 * The row of the field in the list, or -1.
	 */
	public int getPositionInListView(String id){
		int offset = 0;
		for(android.widget.BaseAdapter section : getInfoItemSectionAdapter().getAllSectionAdapter()){
			if(section instanceof InfoItemAdapter){
				InfoItemAdapter adapter = (InfoItemAdapter)section;
				for(int i = 0;i < adapter.getCount();i++){
					if(TextUtils.equals(((InfoItem)adapter.getItem(i)).getId(), id)){
						return offset + i;
					}
				}
			}
			offset += section.getCount();
		}
		return -1;
	}
	
	/**
	 * Shows the value in the field's row (without keeping it).
	 */
	public void notifyInfoItemChanged(String id, DataContext dc){
		updateInfoItem(id, dc);
	}
	
	public void notifyInfoItemChanged(String id){
		InfoItemAdapter adapter = findInfoItemAdapter(id);
		if(adapter != null){
			adapter.notifyItemChanged(adapter.findInfoItemById(id));
		}
	}
	
	public ItemUIType getItemUIType(){
		if(mItemUIType == null){
			mItemUIType = onGetItemUIType();
		}
		return mItemUIType;
	}
	
	public ItemUIType onGetItemUIType(){
		return isFill() ? ItemUIType.Fill : ItemUIType.Detail;
	}
	
	public boolean isFill(){
		return false;
	}
	
	public void startWrapPlugin(PluginWrapCallback callback){
		mPluginWrapCallbacks.add(callback);
	}
	
	public void stopWrapPlugin(PluginWrapCallback callback){
		mPluginWrapCallbacks.remove(callback);
	}
	
	/**
	 * A plugin registered for an id while a wrap callback is active may be replaced by the
	 * callback's wrapper (null keeps it).
	 */
	public Object wrapPlugin(String id,Class<?> cls,Object plugin){
		for(PluginWrapCallback callback : mPluginWrapCallbacks){
			Object wrap = callback.onWrapPlugin(id, cls, plugin);
			if(wrap != null){
				plugin = wrap;
			}
		}
		return plugin;
	}
	
	/**
	 * An id plugin answers for one field. One that is also an activity plugin is registered as
	 * such too, so it is attached and gets the lifecycle.
	 */
	public void registerIdPlugin(String id,Object plugin){
		if(plugin == null){
			return;
		}
		// a value provider registered while a wrap is active gives its values through the wrap
		// (e.g. under a custom field's name); its other parts (empty check...) stay its own
		Object wrap = plugin instanceof FillActivity.FillDataContextHttpValueProvider
				? wrapPlugin(id, FillActivity.FillDataContextHttpValueProvider.class, plugin) : plugin;
		if(wrap != plugin){
			mWrappedPlugins.add(plugin);
			mIdPluginHelper.registerIdPlugin(id, wrap);
		}
		mIdPluginHelper.registerIdPlugin(id, plugin);
		if(plugin instanceof ActivityBasePlugin && 
				!getPlugins(ActivityBasePlugin.class).contains(plugin)){
			registerPlugin((ActivityBasePlugin)plugin);
		}
		if(plugin instanceof IdPluginCallback){
			((IdPluginCallback)plugin).pluginRegistered(id);
		}
	}
	
	public void unregisterIdPlugin(String id,Object plugin){
		mIdPluginHelper.unregisterIdPlugin(id, plugin);
	}
	
	public <T> Collection<T> getIdPlugins(String id,Class<T> cls){
		if(id == null){
			return Collections.emptyList();
		}
		Collection<T> plugins = mIdPluginHelper.getIdPlugins(id, cls);
		if(cls == FillActivity.FillDataContextHttpValueProvider.class && !Collections.disjoint(plugins, mWrappedPlugins)){
			plugins = new ArrayList<T>(plugins);
			plugins.removeAll(mWrappedPlugins);
		}
		return plugins;
	}
	
	public DataContext getDataContext(String id){
		return mMapIdToDataContext.get(id);
	}
	
	public DataContext getFindResult(String id){
		return getDataContext(id);
	}
	
	public Object getTag(String key){
		return mTags.get(key);
	}
	
	public void setTag(String key,Object tag){
		mTags.put(key, tag);
	}
	
	public String getDataContextId(String id){
		DataContext dc = getDataContext(id);
		return dc == null ? null : dc.getId();
	}
	
	public String getDataContextShowString(String id){
		DataContext dc = getDataContext(id);
		return dc == null ? null : dc.showString;
	}
	
	/**
	 * For a field whose id is its name's text (textId).
	 */
	public String getDataContextShowString(int textId){
		return getDataContextShowString(getString(textId));
	}
	
	public String getFindResultShowString(String id){
		return getDataContextShowString(id);
	}
	
	public HashMap<String, DataContext> getAllDataContext(){
		return mMapIdToDataContext;
	}
	
	/**
	 * Keeps the value and shows it in the field's row (through the row's updater, or as its text).
	 */
	public void setDataContext(String id,DataContext dc){
		mMapIdToDataContext.put(id, dc);
		updateInfoItem(id, dc);
	}
	
	public void setDataContextUpdateUI(String id,DataContext dc){
		setDataContext(id, dc);
	}
	
	/**
	 * For a field whose id is its name's text (textId).
	 */
	public void setDataContextUpdateUI(int textId,DataContext dc){
		setDataContext(getString(textId), dc);
	}
	
	public void updateItem(String id,DataContext dc){
		setDataContext(id, dc);
	}
	
	/**
	 * Shows the value in the field's row again (after the row itself changed), without keeping
	 * it anew (so no find result handler runs again).
	 */
	public void updateInfoItemAdapter(String id,DataContext dc){
		updateInfoItem(id, dc);
	}
	
	protected void updateInfoItem(String id,DataContext dc){
		for(InfoItemAdapter adapter : mInfoItemAdapters){
			InfoItem item = adapter.findInfoItemById(id);
			if(item != null){
				item.mFindResult = dc;
				// the row's value as its view providers read it
				item.mDataContext = dc;
				if(item.mInfoItemUpdater == null || 
						!item.mInfoItemUpdater.onUpdateInfoItem(item, dc == null ? new DataContext(null) : dc)){
					item.info(dc == null ? null : dc.showString);
				}
				adapter.notifyItemChanged(item);
			}
		}
	}
	
	/**
	 * Puts a custom field's value (cf.val) under the given id.
	 */
	public void setCustomFieldsValue(CustomFields cf,String id){
		FieldsItem item = getFieldsItem(id);
		if(item != null){
			item.updateFieldsItemValue(this, cf);
		}else if(cf.val != null){
			setDataContext(id, new DataContext(cf.val, cf.val));
		}
	}
	
	public void setCustomFieldsValue(List<CustomFields> cfs){
		if(cfs != null){
			for(CustomFields cf : cfs){
				setCustomFieldsValue(cf, cf.name);
			}
		}
	}
	
	/**
	 * Sets every field's value from the item's properties.
	 */
	public void setFieldsItemValues(Propertys p){
		for(FieldsItem item : getAllFieldsItem()){
			item.updateFieldsItemValue(this, p);
		}
	}
	
	@Override
	protected void onInfoItemChildViewClicked(InfoItem item, int viewId, View v) {
		super.onInfoItemChildViewClicked(item, viewId, v);
		if(item.mChildViewClickHandler instanceof InfoItemChildViewClickHandler){
			((InfoItemChildViewClickHandler)item.mChildViewClickHandler).onHandleChildViewClicked(item, viewId, v);
		}
		for(InfoItemChildViewClickHandler h : getIdPlugins(item.getId(), InfoItemChildViewClickHandler.class)){
			if(h != item.mChildViewClickHandler){
				h.onHandleChildViewClicked(item, viewId, v);
			}
		}
	}
	
	@Override
	protected void onInfoItemClicked(InfoItem item, View view) {
		super.onInfoItemClicked(item, view);
		for(InfoItemClickHandler h : getIdPlugins(item.getId(), InfoItemClickHandler.class)){
			h.onHandleInfoItemClicked(item, 0, view);
		}
	}
	
	public EditTextInListViewHelper getEditTextInListViewHelper(){
		if(mEditTextInListViewHelper == null){
			mEditTextInListViewHelper = new EditTextInListViewHelper();
		}
		return mEditTextInListViewHelper;
	}
	
	/**
	 * Keeps the typing in an EditText of a list row: the list redraws its rows, so the focused
	 * box is focused again (cursor at its end) when its row is drawn anew.
	 */
	public static class EditTextInListViewHelper{
		private Object mFocusedTag;
		
		public void manageEditText(final android.widget.EditText et){
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						mFocusedTag = v.getParent();
					}else if(mFocusedTag == v.getParent()){
						mFocusedTag = null;
					}
				}
			});
			if(mFocusedTag != null && mFocusedTag == et.getParent() && !et.hasFocus()){
				et.requestFocus();
				et.setSelection(et.getText().length());
			}
		}
	}
	
	/**
	 * A click on a view inside a field's row (e.g. its arrow or icon).
	 */
	public static interface InfoItemChildViewClickHandler{
		public void onHandleChildViewClicked(InfoItem item,int viewId,View view);
	}
	
	public static interface InfoItemClickHandler{
		public void onHandleInfoItemClicked(InfoItem item,int position,View view);
	}
	
	/**
	 * See startWrapPlugin: returns a replacement for a plugin registered for id as cls, or null.
	 */
	public static interface PluginWrapCallback{
		public Object onWrapPlugin(String id,Class<?> cls,Object plugin);
	}
}

package com.garbenor.waiqing.activity.fun;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.Constant;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.draft.DraftFillActivityPlugin;
import com.garbenor.waiqing.ui.a.draft.DraftHandler;
import com.garbenor.waiqing.ui.a.draft.DraftHandlerCreateActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.DataContextEmptyChecker;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItemIdInterceptActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFillItemHandler;
import com.garbenor.waiqing.ui.a.voice.VoiceRecogProvider;
import com.garbenor.waiqing.ui.a.voice.VoiceRecogProviderImpl;
import com.garbenor.waiqing.activity.WatermarkPhoto;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A form: its fields are built into rows, a row is filled by editing it or by choosing a value
 * (its InfoItemLaunchProvider), the submit button stays off while a required field is empty,
 * and submitting builds the HTTP values from every field's value (its
 * FillDataContextHttpValueProvider) and posts them under the fill event code.
 */
public class FillActivity extends FieldsBaseActivity implements XLocationManager.OnGetLocationListener {
	
	/**
	 * Empty: no value, or a value whose id is empty.
	 */
	public static final DataContextEmptyChecker defaultEmptyChecker = new DataContextEmptyChecker() {
		@Override
		public boolean onCheckEmpty(DataContext dc) {
			return dc == null || TextUtils.isEmpty(dc.getId());
		}
	};
	
	protected boolean								mReadDraft = true;
	private boolean									mReadDraftOnCreate;
	private String									mFillEventCode;
	private String									mModifyEventCode;
	private String									mModifyIdKey;
	private LinkedHashMap<String, InfoItemLaunchInfo> mMapIdToLaunchInfo = new LinkedHashMap<String, InfoItemLaunchInfo>();
	private HashMap<Integer, String>				mMapRequestCodeToId = new HashMap<Integer, String>();
	private HashSet<String>							mIgnoreDraftIds = new HashSet<String>();
	private FillActivityStyle						mFillActivityStyle;
	private FillSubmitButtonInterface				mFillSubmitButtonInterface;
	private DraftHandler							mDraftHandler;
	private String									mBuildingDraftId;
	private boolean									mBuildingOffline;
	private boolean									mLaunchFromClick;
	private boolean									mSubmitCheckXProgress = true;
	private boolean									mBuildingDraft;
	private boolean									mSubmitSuccess;
	private boolean									mPushingSubmit;
	private Event									mSubmitEvent;
	private boolean									mBuildOfflineCustomFields = true;
	private boolean									mSubmitSaveMode;
	private boolean									mSetFindResultFromChoose;
	private XLocation								mLocation;
	private boolean									mCreated;
	private boolean									mFieldsDataLoaded;
	private boolean									mFieldsBuilt;
	private boolean									mValueIgnoreNull;
	private BottomBlankAdapter						mBottomBlankAdapter;
	private String									mLocationDesc;
	private List<WatermarkPhoto>					mWatermarkPhotos;
	private XLocationManager.OnGetLocationListener	mLocationListener;
	private boolean									mCheckAddLocationParams = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a form stops its draft by setting mReadDraft before super.onCreate; a later setting (the visit
		// form's) leaves the draft given to it
		mReadDraftOnCreate = mReadDraft;
		disableRefresh();
		mFillSubmitButtonInterface = getFillActivityStyle().createFillSubmitButtonCreator().onCreateSubmitButton(this);
		// a function's form with drafts saves, continues and deletes them, unless it reads none back
		if(mReadDraft && getDraftClass() != null && getPlugins(DraftFillActivityPlugin.class).isEmpty()){
			registerPlugin(new DraftFillActivityPlugin());
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// the values wait for the subclass's onCreate (its runners)
		mCreated = true;
		if(mFieldsDataLoaded){
			initValues();
		}
	}
	
	/**
	 * The values go into the fields once they are all built (custom fields may come later than
	 * the screen).
	 */
	@Override
	public void loadFieldsDataEnd(FieldsItem item) {
		super.loadFieldsDataEnd(item);
		if(item == null){
			mFieldsBuilt = true;
		}else if(!mFieldsBuilt || mFieldsDataLoaded){
			// a field's loader ended before all fields were built, or after the values were put
			return;
		}
		if(isFieldsDataLoading()){
			// the values wait for the end of the fields' loaders (FieldsDataLoader)
			return;
		}
		mFieldsDataLoaded = true;
		if(mCreated){
			initValues();
		}
	}
	
	/**
	 * Whether a field's FieldsDataLoader is still loading.
	 */
	public boolean isFieldsDataLoading(){
		for(FieldsItem fi : getAllFieldsItem()){
			if(fi.getFieldsDataLoader() != null && fi.getFieldsDataLoader().isLoading()){
				return true;
			}
		}
		return false;
	}
	
	private void initValues(){
		// the fields' own starting values first (rows a record's values go into, as a group's)
		for(InitValuePlugin p : getPlugins(InitValuePlugin.class)){
			p.onInitValue();
		}
		onInitValue();
		checkInfoItemEmpty();
	}
	
	/**
	 * A mock location blocks the action: the user is told, true is returned.
	 */
	public boolean checkCurrentLocationIsMock(){
		if(mLocation != null && XLocationManager.isMockLocation(mLocation)){
			mToastManager.show(R.string.forms_location_mock);
			return true;
		}
		return false;
	}
	
	/**
	 * Whether the form's location goes with its values (a form that sends its own place, as a
	 * trip's stop does, turns it off).
	 */
	public void setCheckAddLocationParams(boolean check){
		mCheckAddLocationParams = check;
	}
	
	@Override
	public boolean isFill() {
		return true;
	}
	
	@Override
	public void onBuildFieldsItem(FieldsItem item, InfoItemAdapter adapter) {
		for(FieldsItemIdInterceptActivityPlugin p : getIdPlugins(item.getId(), FieldsItemIdInterceptActivityPlugin.class)){
			if(p.onInterceptBuildFieldsItem(item.getId(), item)){
				return;
			}
		}
		super.onBuildFieldsItem(item, adapter);
		item.buildFillItem(this, adapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mLocationListener != null){
			XLocationManager.cancelLocationListener(mLocationListener);
		}
	}
	
	/**
	 * Puts the record being modified (or the draft being continued) into the fields, then the
	 * fields' starting values.
	 */
	@SuppressWarnings("unchecked")
	protected void onInitValue(){
		Serializable data = getModifyDataOrDraft();
		if(data != null){
			onSetDraftOrModifyData(data);
		}
		HashMap<String, Propertys> values = (HashMap<String, Propertys>)getIntent().getSerializableExtra(Constant.Extra_DefaultValues);
		if(values != null){
			// each key's values go into the row of that key, as a scan's on the client form (the callers check the rows after)
			for(Map.Entry<String, Propertys> entry : values.entrySet()){
				FieldsItem item = getFieldsItem(entry.getKey());
				if(item != null){
					item.updateFieldsItemValue(this, entry.getValue());
				}
			}
		}
	}
	
	/**
	 * The record being modified (or the draft) goes into the fields.
	 */
	protected void onSetDraftOrModifyData(Serializable data){
		if(data instanceof BaseItem){
			BaseItem item = (BaseItem)data;
			if(item.mPropertys != null){
				setFieldsItemValues(item.mPropertys);
			}
			if(item.ext_field != null){
				setCustomFieldsValue(item.ext_field);
			}
			for(SetModifyOrDraftDataPlugin p : getPlugins(SetModifyOrDraftDataPlugin.class)){
				p.onSetModifyOrDraftData(item);
			}
		}
	}
	
	/**
	 * Puts the record being modified (or the draft, e.g. a copy of the last submission put as the
	 * "draft" extra) into the fields again.
	 */
	public void setDraftOrModifyData(){
		onInitValue();
		checkInfoItemEmpty();
	}
	
	/**
	 * While on, an empty value doesn't replace a field's value (setDataContext ignores it).
	 */
	public void setValueIgnoreNull(boolean ignore){
		mValueIgnoreNull = ignore;
	}
	
	/**
	 * The pictures of all photo fields of the form.
	 */
	public int getPhotoCount(){
		int count = 0;
		for(FieldsItem fi : getAllFieldsItem()){
			for(PhotoFillItemHandler handler : getIdPlugins(fi.getId(), PhotoFillItemHandler.class)){
				count += handler.getPhotoCount();
			}
		}
		return count;
	}
	
	/**
	 * The photo field id's pictures become these (null: none).
	 */
	public void replacePhotos(String id,List<String> photos){
		for(PhotoFillItemHandler handler : getIdPlugins(id, PhotoFillItemHandler.class)){
			handler.setChoosePics(photos == null ? new ArrayList<String>() : photos);
		}
	}
	
	/**
	 * Puts a tip at the top of the form, shown while the phone isn't on WiFi: WiFi makes the
	 * location of the form more precise.
	 */
	public void addWifiTipAdapter(SectionAdapter adapter){
		HideableAdapter tip = new HideableAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = new TextView(parent.getContext());
				tv.setPadding(WUtils.dipToPixel(15), WUtils.dipToPixel(8), WUtils.dipToPixel(15), WUtils.dipToPixel(8));
				tv.setBackgroundColor(0xfffff7e0);
				tv.setTextColor(0xffe08a00);
				tv.setText(R.string.forms_wifi_tip);
				return tv;
			}
		};
		tip.setIsShow(!SystemUtils.isWifi(this));
		adapter.addSection(tip);
	}
	
	public FillActivityStyle getFillActivityStyle(){
		if(mFillActivityStyle == null){
			mFillActivityStyle = onCreateFillActivityStyle();
		}
		return mFillActivityStyle;
	}
	
	protected FillActivityStyle onCreateFillActivityStyle(){
		return new FillActivityStyle();
	}
	
	@Override
	protected void onInitAttribute(com.garbenor.core.BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// the form's style may give the screen its own layout (a form shown as a dialog)
		getFillActivityStyle().onInitAttribute(ba);
	}
	
	public FillSubmitButtonInterface getFillSubmitButtonInterface(){
		return mFillSubmitButtonInterface;
	}
	
	/**
	 * The record being modified: the "data" extra, or for a new record the draft it continues
	 * (when drafts are read).
	 */
	public Serializable getModifyDataOrDraft(){
		Serializable data = getIntent().getSerializableExtra("data");
		if(data == null && (mReadDraft || mReadDraftOnCreate)){
			data = getIntent().getSerializableExtra("draft");
		}
		return data;
	}
	
	/**
	 * The configuration of the form's function (its fun id).
	 */
	public com.garbenor.waiqing.function.FunctionConfiguration getFunctionConfiguration(){
		return FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
	}
	
	public boolean isModify(){
		return getIntent().getSerializableExtra("data") != null;
	}
	
	/**
	 * Where the form posts: code is the path (a SimpleRunner is registered for it),
	 * modifyCode the path used when modifying (null: the same), modifyIdKey the parameter that
	 * carries the modified record's id.
	 */
	public void setFillEventCode(String code,String modifyCode,String modifyIdKey){
		mFillEventCode = code;
		mModifyEventCode = modifyCode == null ? code : modifyCode;
		mModifyIdKey = modifyIdKey;
		registerSubmitRunner(mFillEventCode);
		if(!mModifyEventCode.equals(mFillEventCode)){
			registerSubmitRunner(mModifyEventCode);
		}
	}
	
	private void registerSubmitRunner(String code){
		mEventManager.registerEventRunner(code, new SimpleRunner(code));
		addAndManageEventListener(code);
	}
	
	public String getFillEventCode(){
		return isModify() ? mModifyEventCode : mFillEventCode;
	}
	
	/**
	 * Registers a row: how it is launched and whether it may stay empty.
	 */
	public InfoItemLaunchInfo addInfoItemLaunchInfo(String id,InfoItemLaunchProvider provider,boolean canEmpty){
		InfoItemLaunchInfo info = new InfoItemLaunchInfo(id);
		info.mLaunchProvider = provider;
		info.mCanEmpty = canEmpty;
		info.mRequestCode = generateRequestCode();
		mMapIdToLaunchInfo.put(id, info);
		mMapRequestCodeToId.put(info.mRequestCode, id);
		return info;
	}
	
	public InfoItemLaunchInfo getInfoItemLaunchInfo(String id){
		return mMapIdToLaunchInfo.get(id);
	}
	
	public int getInfoItemLaunchInfoRequestCode(String id){
		InfoItemLaunchInfo info = mMapIdToLaunchInfo.get(id);
		return info == null ? 0 : info.mRequestCode;
	}
	
	public boolean isInfoItemCanEmpty(String id){
		InfoItemLaunchInfo info = mMapIdToLaunchInfo.get(id);
		return info == null || info.mCanEmpty;
	}
	
	/**
	 * The ids of the form's rows, in the order they were built.
	 */
	public List<String> getFillItemIds(){
		return new ArrayList<String>(mMapIdToLaunchInfo.keySet());
	}
	
	@Override
	protected void onFieldsItemRemoved(String id) {
		super.onFieldsItemRemoved(id);
		InfoItemLaunchInfo info = mMapIdToLaunchInfo.remove(id);
		if(info != null){
			mMapRequestCodeToId.remove(info.mRequestCode);
		}
		checkInfoItemEmpty();
	}
	
	public void setInfoItemCanEmpty(String id,boolean canEmpty){
		InfoItemLaunchInfo info = mMapIdToLaunchInfo.get(id);
		if(info != null){
			info.mCanEmpty = canEmpty;
			InfoItem item = findInfoItem(id);
			if(item != null){
				item.updateMustFit(!canEmpty);
			}
			checkInfoItemEmpty();
		}
	}
	
	/**
	 * Changes the row's launch info: whether it may stay empty (a row the form fills itself).
	 */
	public void changeInfoItemLaunchInfo(String id,boolean canEmpty){
		setInfoItemCanEmpty(id, canEmpty);
	}
	
	/**
	 * An id whose value is built by its plugins from other rows (it holds none of its own).
	 */
	public void setEmptyDataContext(String id){
		mMapIdToDataContext.put(id, new DataContext(""));
	}
	
	public void addIgoneDraftId(String id){
		mIgnoreDraftIds.add(id);
	}
	
	public void removeIgoneDraftId(String id){
		mIgnoreDraftIds.remove(id);
	}
	
	private boolean mSkipCheckEmpty;
	
	@Override
	public void setDataContext(String id, DataContext dc) {
		if(mValueIgnoreNull && defaultEmptyChecker.onCheckEmpty(dc)){
			return;
		}
		InfoItemLaunchInfo info = mMapIdToLaunchInfo.get(id);
		if(info != null){
			info.mFindResult = dc;
		}
		super.setDataContext(id, dc);
		for(SetFindResultHandler h : getIdPlugins(id, SetFindResultHandler.class)){
			h.onHandleFindResult(id, dc);
		}
		// the plugins registered for this row (registerIdPlugin), not every row's
		for(SetDataContextIdPlugin p : new ArrayList<SetDataContextIdPlugin>(getIdPlugins(id, SetDataContextIdPlugin.class))){
			p.onHandleFindResult(id, dc);
		}
		for(SetDataContextPlugin p : getPlugins(SetDataContextPlugin.class)){
			p.onSetDataContext(id, dc);
		}
		onSetDataContext(id, dc);
		if(!mSkipCheckEmpty){
			checkInfoItemEmpty();
		}
	}
	
	/**
	 * As setDataContext; with bCheckEmpty false the fields' emptiness is not checked again.
	 */
	public void setDataContextUpdateUI(String id, DataContext dc, boolean bCheckEmpty){
		mSkipCheckEmpty = !bCheckEmpty;
		try{
			setDataContext(id, dc);
		}finally{
			mSkipCheckEmpty = false;
		}
	}
	
	/**
	 * Asked whether the form was changed (before leaving it); true: changed.
	 */
	public static interface CheckFillChangePlugin extends com.garbenor.core.ActivityBasePlugin{
		public boolean onCheckFillChange();
	}
	
	public void onSetDataContext(String id,DataContext dc){
	}
	
	/**
	 * A value the user chose (from a picker or a launched screen).
	 */
	public void setDataContextFromChoose(String id,DataContext dc){
		mSetFindResultFromChoose = true;
		try{
			setDataContext(id, dc);
		}finally{
			mSetFindResultFromChoose = false;
		}
	}
	
	/**
	 * A chosen value that has passed the form's own checks (the form held it back from
	 * setDataContextFromChoose until then): set as chosen, without being checked again.
	 */
	public void setDataContextFromChecked(String id,DataContext dc){
		mSetFindResultFromChoose = true;
		try{
			setDataContext(id, dc);
		}finally{
			mSetFindResultFromChoose = false;
		}
	}
	
	public boolean isSetFindResultFromChoose(){
		return mSetFindResultFromChoose;
	}
	
	/**
	 * Whether the value of a row is empty, by its own checkers or the default one.
	 */
	public boolean checkEmpty(String id){
		return checkEmpty(id, getDataContext(id));
	}
	
	/**
	 * Whether the row's value dc is empty (a form may let a row it hides be empty).
	 */
	public boolean checkEmpty(String id, DataContext dc){
		Collection<InfoItemEmptyCheckPlugin> ps = getIdPlugins(id, InfoItemEmptyCheckPlugin.class);
		Collection<DataContextEmptyChecker> cs = getIdPlugins(id, DataContextEmptyChecker.class);
		if(ps.size() > 0 || cs.size() > 0){
			for(InfoItemEmptyCheckPlugin p : ps){
				if(p.onCheckEmpty(this, dc)){
					return true;
				}
			}
			for(DataContextEmptyChecker c : cs){
				if(c.onCheckEmpty(dc)){
					return true;
				}
			}
			return false;
		}
		return defaultEmptyChecker.onCheckEmpty(dc);
	}
	
	/**
	 * What the submit confirmation (SubmitInfoDialogSubmitInterpter) lists: the form's fill rows
	 * shown with a value, in the order of the form.
	 */
	public Collection<InfoItem> getSubmitInfoDialogItems(){
		List<InfoItem> items = new ArrayList<InfoItem>();
		for(android.widget.BaseAdapter section : getInfoItemSectionAdapter().getAllSectionAdapter()){
			if(section instanceof InfoItemAdapter){
				InfoItemAdapter adapter = (InfoItemAdapter)section;
				for(InfoItem item : adapter.getAllItem()){
					if(item.isFillItem() && !adapter.isHide(item) && !TextUtils.isEmpty(item.mInfo)){
						items.add(item);
					}
				}
			}
		}
		return items;
	}

	/**
	 * The first required row (shown) that is empty, or null.
	 */
	public String findEmptyInfoItemId(){
		for(InfoItemLaunchInfo info : mMapIdToLaunchInfo.values()){
			if(info.mCanEmpty){
				continue;
			}
			InfoItemAdapter adapter = findInfoItemAdapter(info.mId);
			if(adapter != null){
				InfoItem item = adapter.findInfoItemById(info.mId);
				if(adapter.isHide(item) || !adapter.isShow()){
					continue;
				}
			}
			if(checkEmpty(info.mId)){
				return info.mId;
			}
		}
		return null;
	}
	
	/**
	 * Tells the plugins (e.g. the submit button) whether a required row is still empty.
	 */
	public boolean checkInfoItemEmpty(){
		boolean isEmpty = !onInitCheckInfoItemEmpty() || findEmptyInfoItemId() != null;
		for(CheckInfoItemEmptyEndPlugin p : getPlugins(CheckInfoItemEmptyEndPlugin.class)){
			p.onHandleCheckInfoItemEmptyEnd(isEmpty);
		}
		return isEmpty;
	}
	
	/**
	 * False holds the submit back (a form's own condition is not met), whatever its rows hold.
	 */
	protected boolean onInitCheckInfoItemEmpty(){
		return true;
	}
	
	/**
	 * Submits unless a plugin holds it back or a required row is empty: that row's name is shown
	 * in the refusal and false returned.
	 */
	public boolean requestSubmit(){
		for(SubmitPreIntercepter p : getPlugins(SubmitPreIntercepter.class)){
			if(p.onPreInterceptSubmit()){
				return false;
			}
		}
		if(!onInitCheckInfoItemEmpty()){
			return false;
		}
		String id = findEmptyInfoItemId();
		if(id != null){
			InfoItem item = findInfoItem(id);
			String name = item == null ? id : item.mName;
			mToastManager.show(getString(R.string.fill_empty_toast, name));
			return false;
		}
		continueSubmit(null);
		return true;
	}
	
	/**
	 * Goes on with a submit that an intercepter held back (after it uploaded files, say): the
	 * intercepters after it, then the post. From null: all of them.
	 */
	public void continueSubmit(SubmitIntercepter from){
		boolean after = from == null;
		for(SubmitIntercepter p : getPlugins(SubmitIntercepter.class)){
			if(after){
				if(p.onInterceptSubmit()){
					return;
				}
			}else if(p == from){
				after = true;
			}
		}
		submit();
	}
	
	protected void submit(){
		for(SubmitExecutor e : getPlugins(SubmitExecutor.class)){
			if(e.onExecuteSubmit(this)){
				return;
			}
		}
		if(isOfflineMode()){
			saveOffline();
			return;
		}
		mPushingSubmit = true;
		if(isModify()){
			pushModifyEvent();
		}else{
			pushAddEvent();
		}
		mPushingSubmit = false;
	}
	
	protected void pushAddEvent(){
		if(mFillEventCode != null){
			pushEvent(mFillEventCode, buildHttpValues());
		}
	}
	
	protected void pushModifyEvent(){
		if(mModifyEventCode != null){
			HashMap<String, String> values = buildHttpValues();
			Serializable data = getModifyDataOrDraft();
			if(mModifyIdKey != null && data instanceof BaseItem){
				values.put(mModifyIdKey, ((BaseItem)data).getId());
			}
			pushEvent(mModifyEventCode, values);
		}
	}
	
	/**
	 * The values the form posts: every row's, each through its FillDataContextHttpValueProvider
	 * (else the value's id under the row's id), then the screen's own (onBuildHttpValues).
	 */
	public HashMap<String, String> buildHttpValuesByFillProvider(){
		Propertys p = new Propertys();
		for(Map.Entry<String, DataContext> e : new ArrayList<Map.Entry<String, DataContext>>(mMapIdToDataContext.entrySet())){
			buildHttpValue(e.getKey(), e.getValue(), p);
		}
		HashMap<String, String> values = p.toMap();
		// a row the draft leaves out (addIgoneDraftId) is left out whole, whatever the form's own
		// filterDraftValues removes
		if(mBuildingDraft){
			values.keySet().removeAll(mIgnoreDraftIds);
		}
		// the form's location goes with its values (unless the form turned it off or holds its own)
		if(mCheckAddLocationParams && mLocation != null && !values.containsKey("lat")){
			WUtils.locationToMapValues(mLocation, values);
		}
		// the form's plugins add theirs (HttpParamActivityPlugin)
		WUtils.buildHttpValuesByPlugin(this, values);
		onBuildHttpValues(values);
		return values;
	}
	
	private void buildHttpValue(String id,DataContext dc,Propertys p){
		if(dc == null){
			return;
		}
		// a draft keeps what the rows show too (e.g. the client's name), to show it when reopened;
		// a row the draft leaves out (addIgoneDraftId) keeps nothing
		if(mBuildingDraft && !mIgnoreDraftIds.contains(id)){
			for(OfflineHttpValueProvider op : getIdPlugins(id, OfflineHttpValueProvider.class)){
				op.onBuildOfflineHttpValue(id, dc, p);
			}
		}
		Collection<FillDataContextHttpValueProvider> providers = getIdPlugins(id, FillDataContextHttpValueProvider.class);
		if(providers.size() == 0){
			if(dc.getId() != null){
				p.put(id, dc.getId());
			}
			return;
		}
		for(FillDataContextHttpValueProvider provider : providers){
			boolean intercepted = false;
			for(FillFindResultToHttpValueProviderIntercepterPlugin ip : getPlugins(FillFindResultToHttpValueProviderIntercepterPlugin.class)){
				if(ip.onInterceptBuildHttpValue(id, provider, dc, p)){
					intercepted = true;
					break;
				}
			}
			if(!intercepted){
				provider.onBuildFillHttpValue(id, dc, p);
			}
		}
	}
	
	public HashMap<String, String> buildHttpValues(){
		return buildHttpValuesByFillProvider();
	}
	
	protected void onBuildHttpValues(HashMap<String, String> values){
	}
	
	/**
	 * The custom fields of the groups inside the form (SubFieldsItem), as the "sub_custom_fields"
	 * extra hands them in.
	 */
	@SuppressWarnings("unchecked")
	public List<CustomFields> getSubCustomFields(){
		List<CustomFields> cfs = (List<CustomFields>)getIntent().getSerializableExtra("sub_custom_fields");
		return cfs == null ? new ArrayList<CustomFields>() : cfs;
	}
	
	/**
	 * On while the values are built to be kept with the company fields' values ("ext_field"): as a
	 * draft (to show them when continued) or offline, unless turned off (setIsBuildOfflineCustomFields).
	 */
	public boolean isBuildingOffline(){
		return (mBuildingOffline && mBuildOfflineCustomFields) || mBuildingDraft;
	}
	
	public boolean isSavingOffline(){
		return mBuildingOffline;
	}
	
	public boolean isBuildingDraft(){
		return mBuildingDraft;
	}
	
	public boolean isSubmitSuccess(){
		return mSubmitSuccess;
	}
	
	/**
	 * On while the form's values are built to be kept (handed back to the step before) rather
	 * than sent.
	 */
	public void setSubmitSaveMode(boolean save){
		mSubmitSaveMode = save;
	}
	
	public void setIsBuildOfflineCustomFields(boolean build){
		mBuildOfflineCustomFields = build;
	}
	
	/**
	 * The values kept for sending later (offline): each row through its OfflineHttpValueProvider,
	 * else as when submitting.
	 */
	public HashMap<String, String> buildOfflineHttpValues(){
		mBuildingOffline = true;
		try{
			Propertys p = new Propertys();
			for(Map.Entry<String, DataContext> e : new ArrayList<Map.Entry<String, DataContext>>(mMapIdToDataContext.entrySet())){
				Collection<OfflineHttpValueProvider> ops = getIdPlugins(e.getKey(), OfflineHttpValueProvider.class);
				if(ops.size() > 0 && e.getValue() != null){
					for(OfflineHttpValueProvider op : ops){
						op.onBuildOfflineHttpValue(e.getKey(), e.getValue(), p);
					}
				}else{
					buildHttpValue(e.getKey(), e.getValue(), p);
				}
			}
			HashMap<String, String> values = p.toMap();
			onBuildHttpValues(values);
			onBuildOfflineHttpValues(values);
			return values;
		}finally{
			mBuildingOffline = false;
		}
	}
	
	public void onBuildOfflineHttpValues(HashMap<String, String> values){
	}
	
	/**
	 * The form works offline (opened from the offline functions): what it submits is kept on the
	 * phone and sent when the server is back.
	 */
	public boolean isOfflineMode(){
		return WUtils.isOfflineMode(this);
	}
	
	/**
	 * Keeps the form's offline values (OfflineManager, under the function's id, and the record's
	 * id: the values' "id", else the modified record's) and tells the user so.
	 */
	protected void saveOffline(){
		HashMap<String, String> values = buildOfflineHttpValues();
		String id = values.get("id");
		Serializable data = getModifyDataOrDraft();
		if(TextUtils.isEmpty(id) && isModify() && data instanceof BaseItem){
			id = ((BaseItem)data).getId();
		}
		OfflineManager.getInstance().saveUploadData(WUtils.getFunId(this), id, values);
		showYesNoDialog(R.string.ok, 0, R.string.offline_save_success, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onOfflineSaveSuccessDialogBtnClicked();
			}
		}).setCancelable(false);
	}
	
	/**
	 * The user saw that the form was kept offline: it closes.
	 */
	public void onOfflineSaveSuccessDialogBtnClicked(){
		finish();
	}
	
	/**
	 * Takes the location values (WUtils.locationToMapValues) as the form's current location.
	 */
	public void setCurrentLocationvalues(HashMap<String, String> values){
		XLocation location = WUtils.mapValuesToLocation(values);
		if(location != null){
			onGetLocationed(location, true);
		}
	}
	
	/**
	 * Whether the form's requests show the progress dialog while they run (the submit of a form
	 * the user doesn't see runs without).
	 */
	public void setSubmitCheckXProgress(boolean show){
		mSubmitCheckXProgress = show;
	}
	
	@Override
	public Event pushEvent(String code, Object... params) {
		Event e = mSubmitCheckXProgress ? super.pushEvent(code, params) : pushEventNoProgress(code, params);
		if(mPushingSubmit){
			mSubmitEvent = e;
		}
		return e;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		String code = event.getStringCode();
		if(code != null && (code.equals(mFillEventCode) || code.equals(mModifyEventCode)) && event.isSuccess()){
			onSubmitSuccess(event);
		}else if(event == mSubmitEvent && event.isSuccess()){
			// posted under the form's own code: the form shows the answer and closes itself
			notifySubmitSuccess(event);
		}
	}
	
	/**
	 * The post was stored: the plugins are told, the form closes with RESULT_OK.
	 */
	public void onSubmitSuccess(Event event){
		notifySubmitSuccess(event);
		mToastManager.show(R.string.sumbit_success);
		setResult(RESULT_OK);
		finish();
	}
	
	private void notifySubmitSuccess(Event event){
		mSubmitSuccess = true;
		for(SubmitListenerPlugin p : getPlugins(SubmitListenerPlugin.class)){
			p.onSubmitSuccess(event);
		}
	}
	
	@Override
	public void onBackPressed() {
		if(onCheckShowSureCancelFillDialog()){
			showYesNoDialog(R.string.dialog_cancel_fill_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						finish();
					}
				}
			});
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Asks before leaving a form that has been changed.
	 */
	protected boolean onCheckShowSureCancelFillDialog(){
		for(CheckShowCancelFillDialogPlugin p : getPlugins(CheckShowCancelFillDialogPlugin.class)){
			if(!p.onCheckShowCancelFillDialog()){
				return false;
			}
		}
		return onCheckFillChange();
	}
	
	protected boolean onCheckFillChange(){
		for(Map.Entry<String, DataContext> e : mMapIdToDataContext.entrySet()){
			if(mIgnoreDraftIds.contains(e.getKey())){
				continue;
			}
			if(!defaultEmptyChecker.onCheckEmpty(e.getValue())){
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onInfoItemClicked(InfoItem item, View view) {
		super.onInfoItemClicked(item, view);
		if(item.isFillItem()){
			mLaunchFromClick = true;
			try{
				requestLaunchInfoItem(item, view);
			}finally{
				mLaunchFromClick = false;
			}
		}
	}
	
	/**
	 * The row's chooser is opening because the row was tapped (not asked for by the screen).
	 */
	public boolean isLaunchFromClick(){
		return mLaunchFromClick;
	}
	
	/**
	 * The row's chooser is opening as the form opens; the form opens no row by itself.
	 */
	public boolean isLaunchFromInit(){
		return false;
	}
	
	public void requestLaunchInfoItem(String id,View view){
		InfoItem item = findInfoItem(id);
		if(item != null){
			requestLaunchInfoItem(item, view);
		}
	}
	
	/**
	 * Opens the row's chooser (its launch provider).
	 */
	public void requestLaunchInfoItem(InfoItem item,View view){
		InfoItemLaunchInfo info = mMapIdToLaunchInfo.get(item.getId());
		if(info == null || info.mLaunchProvider == null){
			return;
		}
		for(LaunchInfoItemPreConditionHandler h : getPlugins(LaunchInfoItemPreConditionHandler.class)){
			if(h.onHandleLaunchInfoItemPreCondition(item.getId())){
				return;
			}
		}
		for(LaunchInfoItemIntercepter i : getIdPlugins(item.getId(), LaunchInfoItemIntercepter.class)){
			i.onInterceptLaunchInfoItem(item, info.mLaunchProvider);
		}
		info.mFindResult = getDataContext(item.getId());
		info.mLaunchProvider.onLaunch(info, item, view, this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String id = mMapRequestCodeToId.get(requestCode);
		if(id != null && resultCode == Activity.RESULT_OK && data != null){
			for(LaunchActivityResultHandler h : getIdPlugins(id, LaunchActivityResultHandler.class)){
				if(h.onLaunchActivityResult(data)){
					return;
				}
			}
			DataContext dc = (DataContext)data.getSerializableExtra("result");
			if(dc != null){
				setDataContextFromChoose(id, dc);
			}
		}
	}
	
	public void requestLocate(){
		for(GetLocationPlugin p : getPlugins(GetLocationPlugin.class)){
			p.onRequestLocate();
		}
		if(mLocationListener == null){
			mLocationListener = new XLocationManager.OnGetLocationListener() {
				@Override
				public void onGetLocationFinished(XLocation location, boolean success) {
					onGetLocationed(location, success);
				}
			};
		}
		XLocationManager.requestGetLocation(mLocationListener, getSceneName());
	}
	
	/**
	 * The form's speech input (one a form).
	 */
	public VoiceRecogProvider getVoiceRecogProvider(){
		Object provider = getIdTag(VoiceRecogProviderImpl.class.getName());
		if(provider == null){
			VoiceRecogProviderImpl impl = new VoiceRecogProviderImpl();
			registerPlugin(impl);
			setIdTag(VoiceRecogProviderImpl.class.getName(), impl);
			provider = impl;
		}
		return (VoiceRecogProvider)provider;
	}
	
	/**
	 * A blank at the end of the form whose height can be raised for a while (e.g. above the
	 * voice panel).
	 */
	public BottomBlankAdapter getBottomBlankAdapter(){
		if(mBottomBlankAdapter == null){
			mBottomBlankAdapter = new BottomBlankAdapter();
			getInfoItemSectionAdapter().addSection(mBottomBlankAdapter);
		}
		return mBottomBlankAdapter;
	}
	
	public static class BottomBlankAdapter extends android.widget.BaseAdapter{
		private HashMap<String, Integer> mHeights = new HashMap<String, Integer>();
		
		public void setHeight(String key,int height){
			mHeights.put(key, height);
			notifyDataSetChanged();
		}
		
		public void restoreHeight(String key){
			mHeights.remove(key);
			notifyDataSetChanged();
		}
		
		private int getHeight(){
			int h = 0;
			for(Integer i : mHeights.values()){
				h = Math.max(h, i);
			}
			return h;
		}

		@Override
		public int getCount() {
			return getHeight() > 0 ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			View v = new View(parent.getContext());
			v.setLayoutParams(new android.widget.AbsListView.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, getHeight()));
			return v;
		}
	}
	
	public String getSceneName(){
		return getClass().getSimpleName();
	}
	
	/**
	 * A form's say whether it goes on with the same token (true); the punch screen says no. The
	 * files hold no reader of it.
	 */
	public boolean useSameToken(){
		return true;
	}
	
	protected void onGetLocationed(XLocation location,boolean success){
		if(success && location != null){
			mLocation = location;
			mLocationDesc = location.getAddress();
		}
		AMapLocation aMapLocation = toAMapLocation(success ? location : null);
		for(GetLocationPlugin p : getPlugins(GetLocationPlugin.class)){
			p.onGetLocationFinished(location, success);
			p.onGetLocationFinished(aMapLocation, success);
		}
	}
	
	private static AMapLocation toAMapLocation(XLocation location){
		AMapLocation l = new AMapLocation(location == null ? "" : location.getProvider());
		if(location != null){
			l.setLatitude(location.getLatitude());
			l.setLongitude(location.getLongitude());
			l.setAccuracy(location.getAccuracy());
			l.setTime(location.getTime());
			l.setAddress(location.getAddress());
		}
		return l;
	}
	
	/**
	 * The form itself as the listener of a location request (a screen that asks for its location
	 * directly): a fix goes to onGetLocationed; a request that ends without one (its time out)
	 * means the location has expired.
	 */
	@Override
	public void onGetLocationFinished(XLocation location, boolean success) {
		onGetLocationed(location, success);
		if(!success){
			onLocationExpired();
		}
	}
	
	/**
	 * The location request ended without a fix; told to the OnLocationExpirePlugins.
	 */
	protected void onLocationExpired(){
		for(OnLocationExpirePlugin p : getPlugins(OnLocationExpirePlugin.class)){
			p.onLocationExpired();
		}
	}
	
	public XLocation getCurrentLocation(){
		return mLocation;
	}
	
	public String getLocationDesc(){
		return mLocationDesc;
	}
	
	public String getCurrentLocationDesc(){
		return mLocationDesc;
	}
	
	public void seWatermarkPhoto(List<WatermarkPhoto> photos){
		mWatermarkPhotos = photos;
		// the redrawn pictures take the place of their fields' earlier ones (whose files are gone)
		for(PhotoFillItemHandler h : getPlugins(PhotoFillItemHandler.class)){
			List<String> pics = new ArrayList<String>();
			for(WatermarkPhoto p : photos){
				if(h.getId().equals(p.dataContextId)){
					pics.add(p.getId());
				}
			}
			if(!pics.isEmpty()){
				h.setChoosePics(pics);
			}
		}
	}
	
	public List<WatermarkPhoto> getWatermarkPhoto(){
		return mWatermarkPhotos;
	}
	
	/**
	 * The class drafts of this form are kept as (the function's, when it has drafts).
	 */
	public Class<? extends BaseItem> getDraftClass(){
		// the class the function's draft list reads them as (ListItemActivity)
		return FunctionManager.getFunctionConfiguration(WUtils.getFunId(this)).getDraftClass();
	}
	
	public DraftHandler getDraftHandler(){
		if(mDraftHandler == null){
			for(DraftHandlerCreateActivityPlugin p : getPlugins(DraftHandlerCreateActivityPlugin.class)){
				mDraftHandler = p.onCreateDraftHandler();
				if(mDraftHandler != null){
					break;
				}
			}
			if(mDraftHandler == null){
				mDraftHandler = getFunctionConfiguration().createDraftHandler();
			}
		}
		return mDraftHandler;
	}
	
	/**
	 * The values a draft keeps: those the form would send, under the draft's id.
	 */
	public HashMap<String, String> buildDraftValues(Class<? extends BaseItem> draftClass,String draftId){
		mBuildingDraftId = draftId == null ? String.valueOf(System.currentTimeMillis()) : draftId;
		HashMap<String, String> values;
		mBuildingDraft = true;
		try{
			values = buildHttpValues();
		}finally{
			mBuildingDraft = false;
		}
		filterDraftValues(values);
		// a new draft of a form sending its record's id (a promotion's summary) is kept under that id
		if(draftId == null && !TextUtils.isEmpty(values.get("id"))){
			mBuildingDraftId = values.get("id");
		}
		values.put("id", mBuildingDraftId);
		// the draft's time (seconds), which its list row shows
		if(!values.containsKey("time")){
			values.put("time", String.valueOf(XApplication.getFixSystemTime() / 1000));
		}
		return values;
	}
	
	public void filterDraftValues(HashMap<String, String> values){
		for(String id : mIgnoreDraftIds){
			values.remove(id);
		}
	}
	
	public String getBuildingDraftId(){
		return mBuildingDraftId;
	}
	
	/**
	 * A draft is worth saving once some row holds a value.
	 */
	public boolean checkDraftEnable(){
		return onCheckFillChange();
	}
	
	/**
	 * The business type the draft's location is reported under; 0 reports none.
	 */
	public int getBizType(){
		return 0;
	}
	
	public static class InfoItemLaunchInfo{
		public String				mId;
		public DataContext			mFindResult;
		public InfoItemLaunchProvider	mLaunchProvider;
		public boolean				mCanEmpty;
		public int					mRequestCode;
		
		public InfoItemLaunchInfo(String id){
			mId = id;
		}
	}
	
	/**
	 * Settings of a row on the form: whether it may stay empty, its starting value, how it is
	 * chosen and how its value is sent.
	 */
	public static class FillInfoBuilder{
		boolean								mCanEmpty;
		DataContext							mDefaultFindResult;
		InfoItemLaunchProvider				mLaunchProvider;
		List<Object>						mIdPlugins = new ArrayList<Object>();
		FillDataContextHttpValueProvider	mHttpProvider;
		OfflineHttpValueProvider			mOfflineHttpValueProvider;
		boolean								mIsSubmitInfoDialogItems;
		Bundle								mBundle;
		
		public FillInfoBuilder canEmpty(boolean canEmpty){
			mCanEmpty = canEmpty;
			return this;
		}
		
		public boolean getCanEmpty(){
			return mCanEmpty;
		}
		
		public FillInfoBuilder defaultFindResult(DataContext dc){
			mDefaultFindResult = dc;
			return this;
		}
		
		public DataContext getDefaultFindResult(){
			return mDefaultFindResult;
		}
		
		public FillInfoBuilder launchProvider(InfoItemLaunchProvider provider){
			mLaunchProvider = provider;
			return this;
		}
		
		public FillInfoBuilder launchClass(Class<?> cls){
			return launchProvider(new LaunchActivityInfoItemLaunchProvider(cls).setBundle(mBundle));
		}
		
		public FillInfoBuilder setBundle(Bundle bundle){
			mBundle = bundle;
			if(mLaunchProvider instanceof LaunchActivityInfoItemLaunchProvider){
				((LaunchActivityInfoItemLaunchProvider)mLaunchProvider).setBundle(bundle);
			}
			return this;
		}
		
		public FillInfoBuilder idPlugin(Object plugin){
			mIdPlugins.add(plugin);
			return this;
		}
		
		public FillInfoBuilder httpProvider(FillDataContextHttpValueProvider provider){
			mHttpProvider = provider;
			return this;
		}
		
		public FillDataContextHttpValueProvider getHttpProvider(){
			return mHttpProvider;
		}
		
		public FillInfoBuilder offlineHttpValueProvider(OfflineHttpValueProvider provider){
			mOfflineHttpValueProvider = provider;
			return this;
		}
		
		public FillInfoBuilder isSubmitInfoDialogItems(boolean is){
			mIsSubmitInfoDialogItems = is;
			return this;
		}
		
		public boolean isSubmitInfoDialogItems(){
			return mIsSubmitInfoDialogItems;
		}
	}
	
	/**
	 * Puts one row on the form: its InfoItem into the adapter and its settings into the form.
	 */
	public static class FillItemBuilder{
		private InfoItem			mItem;
		private FillInfoBuilder		mInfoBuilder;
		private List<Object>		mIdPlugins = new ArrayList<Object>();
		private InfoItemLaunchProvider mLaunchProvider;
		private FillDataContextHttpValueProvider mHttpProvider;
		private DataContext			mDefaultFindResult;
		
		public FillItemBuilder(InfoItem item){
			this(item, null);
		}
		
		public FillItemBuilder(InfoItem item,FillInfoBuilder builder){
			mItem = item;
			mInfoBuilder = builder == null ? new FillInfoBuilder() : builder;
		}
		
		public FillItemBuilder idPlugin(Object plugin){
			mIdPlugins.add(plugin);
			return this;
		}
		
		public FillItemBuilder launchProvider(InfoItemLaunchProvider provider){
			mLaunchProvider = provider;
			return this;
		}
		
		public FillItemBuilder launchClass(Class<?> cls){
			return launchProvider(new LaunchActivityInfoItemLaunchProvider(cls));
		}
		
		public FillItemBuilder httpProvider(FillDataContextHttpValueProvider provider){
			mHttpProvider = provider;
			return this;
		}
		
		public FillItemBuilder defaultFindResult(DataContext dc){
			mDefaultFindResult = dc;
			return this;
		}
		
		/**
		 * Registers the item (its launch info, plugins and value) without a row of its own: a field
		 * that shows its values in its own adapters.
		 */
		public InfoItem build(FillActivity activity){
			return build(null, activity);
		}
		
		public InfoItem build(InfoItemAdapter adapter,FillActivity activity){
			String id = mItem.getId();
			InfoItem.buildFillItem(mItem);
			mItem.updateMustFit(!mInfoBuilder.mCanEmpty);
			InfoItemLaunchProvider lp = mLaunchProvider != null ? mLaunchProvider : mInfoBuilder.mLaunchProvider;
			activity.addInfoItemLaunchInfo(id, lp, mInfoBuilder.mCanEmpty);
			for(Object plugin : mInfoBuilder.mIdPlugins){
				activity.registerIdPlugin(id, plugin);
			}
			for(Object plugin : mIdPlugins){
				activity.registerIdPlugin(id, plugin);
			}
			FillDataContextHttpValueProvider hp = mHttpProvider != null ? mHttpProvider : mInfoBuilder.mHttpProvider;
			if(hp != null){
				activity.registerIdPlugin(id, hp);
			}
			if(mInfoBuilder.mOfflineHttpValueProvider != null){
				activity.registerIdPlugin(id, mInfoBuilder.mOfflineHttpValueProvider);
			}
			if(adapter != null){
				adapter.addItem(mItem);
				activity.addInfoItemManageAddListener(adapter);
			}
			DataContext dc = mDefaultFindResult != null ? mDefaultFindResult : mInfoBuilder.mDefaultFindResult;
			if(dc != null){
				activity.setDataContext(id, dc);
			}
			return mItem;
		}
	}
	
	/**
	 * Opens the chooser of a row.
	 */
	public static interface InfoItemLaunchProvider{
		public void onLaunch(InfoItemLaunchInfo launchInfo,InfoItem infoItem,View view,FillActivity activity);
	}
	
	/**
	 * Starts an activity for the row's value; it answers with a DataContext under "result".
	 */
	public static class LaunchActivityInfoItemLaunchProvider implements InfoItemLaunchProvider{
		private Class<?>	mLaunchClass;
		private Bundle		mBundle;
		
		public LaunchActivityInfoItemLaunchProvider(Class<?> cls){
			mLaunchClass = cls;
		}
		
		public LaunchActivityInfoItemLaunchProvider setBundle(Bundle bundle){
			mBundle = bundle;
			return this;
		}
		
		@Override
		public void onLaunch(InfoItemLaunchInfo launchInfo, InfoItem infoItem, View view, FillActivity activity) {
			Intent intent = new Intent(activity, mLaunchClass);
			if(mBundle != null){
				intent.putExtras(mBundle);
			}
			intent.putExtra("id", infoItem.mName);
			if(launchInfo.mFindResult != null){
				intent.putExtra("data", launchInfo.mFindResult);
			}
			onInterceptLaunchIntent(activity, intent);
			for(LaunchActivityInfoItemIntercepter i : activity.getIdPlugins(launchInfo.mId, LaunchActivityInfoItemIntercepter.class)){
				if(i.onInterceptLaunchActivityInfoItem(intent, launchInfo, infoItem)){
					return;
				}
			}
			activity.startActivityForResult(intent, launchInfo.mRequestCode);
		}
		
		public void onInterceptLaunchIntent(FillActivity activity,Intent launchIntent){
		}
	}
	
	/**
	 * Writes a row's value into the values sent.
	 */
	public static interface FillDataContextHttpValueProvider{
		public void onBuildFillHttpValue(String id,DataContext dc,Propertys values);
	}
	
	/**
	 * The value's id under one key.
	 */
	public static class SimpleFillDataContextHttpValueProvider implements FillDataContextHttpValueProvider{
		private String mKey;
		
		public SimpleFillDataContextHttpValueProvider(String key){
			mKey = key;
		}
		
		public String getKey(){
			return mKey;
		}
		
		@Override
		public void onBuildFillHttpValue(String id, DataContext dc, Propertys values) {
			values.put(mKey, dc.getId());
		}
	}
	
	/**
	 * The value's id and its shown text under two keys.
	 */
	public static class TwoParamFillDataContextHttpValueProvider implements FillDataContextHttpValueProvider{
		private String mIdKey;
		private String mNameKey;
		
		public TwoParamFillDataContextHttpValueProvider(String idKey,String nameKey){
			mIdKey = idKey;
			mNameKey = nameKey;
		}
		
		@Override
		public void onBuildFillHttpValue(String id, DataContext dc, Propertys values) {
			values.put(mIdKey, dc.getId());
			values.put(mNameKey, dc.showString);
		}
	}
	
	public static interface OfflineHttpValueProvider{
		public void onBuildOfflineHttpValue(String id,DataContext dc,Propertys values);
	}
	
	public static interface InfoItemEmptyCheckPlugin{
		public boolean onCheckEmpty(FillActivity activity,DataContext dc);
	}
	
	public static interface CheckInfoItemEmptyEndPlugin extends ActivityBasePlugin{
		public void onHandleCheckInfoItemEmptyEnd(boolean isEmpty);
	}
	
	/**
	 * Holds the submit back (true) after the required rows were checked.
	 */
	public static interface SubmitIntercepter extends ActivityBasePlugin{
		public boolean onInterceptSubmit();
	}
	
	/**
	 * Holds the submit back (true) before anything is checked.
	 */
	public static interface SubmitPreIntercepter extends ActivityBasePlugin{
		public boolean onPreInterceptSubmit();
	}
	
	/**
	 * Submits in its own way (true).
	 */
	public static interface SubmitExecutor extends ActivityBasePlugin{
		public boolean onExecuteSubmit(FillActivity activity);
	}
	
	public static interface SubmitListenerPlugin extends ActivityBasePlugin{
		public void onSubmitSuccess(Event event);
	}
	
	public static interface SetDataContextPlugin extends ActivityBasePlugin{
		public void onSetDataContext(String id,DataContext dc);
	}
	
	public static interface SetDataContextIdPlugin extends ActivityBasePlugin{
		public void onHandleFindResult(String id,DataContext dc);
	}
	
	/**
	 * Told when its row's value is set.
	 */
	public static interface SetFindResultHandler{
		public void onHandleFindResult(String id,DataContext dc);
	}
	
	public static interface InitValuePlugin extends ActivityBasePlugin{
		public void onInitValue();
	}
	
	public static interface SetModifyOrDraftDataPlugin extends ActivityBasePlugin{
		public void onSetModifyOrDraftData(BaseItem item);
	}
	
	/**
	 * Takes the launched screen's answer itself (true).
	 */
	public static interface LaunchActivityResultHandler{
		public boolean onLaunchActivityResult(Intent data);
	}
	
	/**
	 * Sees (and may stop, true) the intent a row launches.
	 */
	public static interface LaunchActivityInfoItemIntercepter{
		public boolean onInterceptLaunchActivityInfoItem(Intent intent,InfoItemLaunchInfo launchInfo,InfoItem infoItem);
	}
	
	public static interface LaunchInfoItemIntercepter{
		public void onInterceptLaunchInfoItem(InfoItem item,InfoItemLaunchProvider provider);
	}
	
	/**
	 * Stops (true) a row from being launched.
	 */
	public static interface LaunchInfoItemPreConditionHandler extends ActivityBasePlugin{
		public boolean onHandleLaunchInfoItemPreCondition(String id);
	}
	
	/**
	 * False: leave the form without asking.
	 */
	public static interface CheckShowCancelFillDialogPlugin extends ActivityBasePlugin{
		public boolean onCheckShowCancelFillDialog();
	}
	
	/**
	 * Builds a row's value instead of its provider (true).
	 */
	public static interface FillFindResultToHttpValueProviderIntercepterPlugin extends ActivityBasePlugin{
		public boolean onInterceptBuildHttpValue(String id,FillDataContextHttpValueProvider provider,DataContext dc,Propertys values);
	}
	
	/**
	 * Told when the form locates: of the request and of the result (as either kind of location).
	 */
	public static interface GetLocationPlugin extends ActivityBasePlugin{
		public void onRequestLocate();
		
		public default void onGetLocationFinished(XLocation location,boolean success){
		}
		
		public default void onGetLocationFinished(AMapLocation location,boolean success){
		}
	}
	
	public static interface DelayUploadWhenLocationEmptyPlugin extends ActivityBasePlugin{
	}
	
	public static interface OnLocationExpirePlugin extends ActivityBasePlugin{
		public void onLocationExpired();
	}
	
	public static interface GetPhotoInfoPlugin extends ActivityBasePlugin{
	}
}

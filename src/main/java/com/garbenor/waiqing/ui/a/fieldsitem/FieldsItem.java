package com.garbenor.waiqing.ui.a.fieldsitem;

import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivity.FillDataContextHttpValueProvider;
import com.garbenor.waiqing.activity.fun.FillActivity.FillInfoBuilder;
import com.garbenor.waiqing.activity.fun.FillActivity.FillItemBuilder;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.FillItemViewProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItemDisplayer;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItemUpdater;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a form or a detail screen, under an id: how its row is built for filling
 * (buildFillItem) and for showing (buildDetailItems), and how its value is read from a record's
 * properties (ValuesDataContextCreator). A field is required unless setCanEmpty(true).
 */
public class FieldsItem {
	
	private String						mId;
	private String						mName;
	private boolean						mCanEmpty;
	private boolean						mEmptyView;
	private boolean						mCanFill = true;
	private boolean						mIsShow = true;
	private boolean						mNameChangeByCustomFields = true;
	private boolean						mEmptyChangeByCustomFields = true;
	private boolean						mJustUseChildFields;
	private boolean						mDetailSticky = true;
	private boolean						mUseEdit;
	private CustomFields				mCustomFields;
	private FieldsItem					mParentFieldsItem;
	private FieldsItem					mChildFieldsItem;
	private FillInfoBuilder				mFillInfoBuilder;
	private InfoItemBuilder				mInfoItemBuilder;
	private ValuesDataContextCreator	mValuesDataContextCreator;
	private List<DataContextSetter>		mDataContextSetters;
	private DataContext					mDataContext;
	private InfoItemAdapter				mInfoItemAdapter;
	private DataContextEmptyChecker		mCustomFieldsEmptyChecker;
	private FillDataContextHttpValueProvider	mHttpProvider;
	private InfoItemCallback			mInfoItemCallback;
	private FieldsDataLoader			mFieldsDataLoader;
	
	public FieldsItem(String id){
		mId = id;
	}
	
	public FieldsItem(String id,String name){
		mId = id;
		mName = name;
	}
	
	public String getId(){
		return mId;
	}
	
	public FieldsItem setId(String id){
		mId = id;
		return this;
	}
	
	public String getName(){
		return mName;
	}
	
	public FieldsItem setName(String name){
		mName = name;
		return this;
	}
	
	public FieldsItem setName(int nameId){
		return setName(WUtils.getString(nameId));
	}
	
	/**
	 * The field's value is typed (a typed field, e.g. SimpleFieldsItem, opens the text editor).
	 */
	public FieldsItem setUseEdit(boolean useEdit){
		mUseEdit = useEdit;
		return this;
	}
	
	public FieldsItem setUseEdit(){
		return setUseEdit(true);
	}
	
	/**
	 * Typed, with this kind of input (InputType).
	 */
	public FieldsItem setUseEdit(int inputType){
		if(mInfoItemBuilder == null){
			mInfoItemBuilder = new InfoItemBuilder();
		}
		mInfoItemBuilder.editInputType(inputType);
		return setUseEdit(true);
	}
	
	public boolean isUseEdit(){
		return mUseEdit;
	}
	
	public FieldsItem setCanEmpty(boolean canEmpty){
		mCanEmpty = canEmpty;
		// a field built with its own fill info reads it there
		if(mFillInfoBuilder != null){
			mFillInfoBuilder.canEmpty(canEmpty);
		}
		return this;
	}
	
	public boolean isCanEmpty(){
		return mCanEmpty;
	}
	
	/**
	 * A field that can't be filled is shown read-only on the form.
	 */
	public FieldsItem setCanFill(boolean canFill){
		mCanFill = canFill;
		return this;
	}
	
	public boolean isCanFill(){
		return mCanFill;
	}
	
	public void setIsShow(boolean show){
		mIsShow = show;
		if(mInfoItemAdapter != null){
			InfoItem item = mInfoItemAdapter.findInfoItemById(getId());
			if(item != null){
				if(show){
					mInfoItemAdapter.showItem(item);
				}else{
					mInfoItemAdapter.hideItem(item);
				}
			}
		}
	}
	
	public boolean isShow(){
		return mIsShow;
	}
	
	/**
	 * With true, the row is shown only while the value read from a record is not empty (a row
	 * that tells something only when it has it).
	 */
	public FieldsItem setEmptyView(boolean emptyView){
		mEmptyView = emptyView;
		return this;
	}
	
	public boolean isEmptyView(){
		return mEmptyView;
	}
	
	public FieldsItem setNameChangeByCustomFields(boolean change){
		mNameChangeByCustomFields = change;
		return this;
	}
	
	public boolean isNameChangeByCustomFields(){
		return mNameChangeByCustomFields;
	}
	
	public FieldsItem setEmptyChangeByCustomFields(boolean change){
		mEmptyChangeByCustomFields = change;
		return this;
	}
	
	public boolean isEmptyChangeByCustomFields(){
		return mEmptyChangeByCustomFields;
	}
	
	public FieldsItem setDetailSticky(boolean sticky){
		mDetailSticky = sticky;
		return this;
	}
	
	public boolean isDetailSticky(){
		return mDetailSticky;
	}
	
	/**
	 * The custom field settings (alias, must) that this system field follows.
	 */
	public FieldsItem setSystemFields(CustomFields cf){
		if(cf != null){
			mCustomFields = cf;
			onSetFields(cf);
		}
		return this;
	}
	
	/**
	 * A company's own field: its alias names it and is_must says whether it may stay empty.
	 */
	public FieldsItem setCustomFields(CustomFields cf){
		if(cf != null){
			if(mNameChangeByCustomFields){
				setName(cf.getAlias());
			}
			if(mEmptyChangeByCustomFields){
				// kept in the fill info the field is built with too (a time range reads it there)
				if(mFillInfoBuilder == null){
					mFillInfoBuilder = new FillInfoBuilder();
				}
				setCanEmpty(cf.is_must == false);
			}
		}
		return setSystemFields(cf);
	}
	
	public CustomFields getCustomFields(){
		return mCustomFields;
	}
	
	protected void onSetFields(CustomFields cf){
	}
	
	/**
	 * Decides whether the field's value is empty (instead of the default check).
	 */
	public FieldsItem setCustomFieldsEmptyChecker(DataContextEmptyChecker checker){
		mCustomFieldsEmptyChecker = checker;
		return this;
	}
	
	public FieldsItem setValuesDataContextCreator(ValuesDataContextCreator creator){
		mValuesDataContextCreator = creator;
		return this;
	}
	
	public ValuesDataContextCreator getValuesDataContextCreator(){
		return mValuesDataContextCreator;
	}
	
	public FieldsItem setSimpleValuesDataContextCreator(){
		return setValuesDataContextCreator(new SimpleValuesDataContextCreator(getId()));
	}
	
	public FieldsItem addValuesDataContextSetter(DataContextSetter setter){
		if(mDataContextSetters == null){
			mDataContextSetters = new ArrayList<DataContextSetter>();
		}
		mDataContextSetters.add(setter);
		return this;
	}
	
	/**
	 * The value the field starts with.
	 */
	public FieldsItem setDataContext(DataContext dc){
		mDataContext = dc;
		return this;
	}
	
	public DataContext getDataContext(){
		return mDataContext;
	}
	
	public FieldsItem setFillInfoBuilder(FillInfoBuilder builder){
		mFillInfoBuilder = builder;
		return this;
	}
	
	public FillInfoBuilder getFillInfoBuilder(){
		return mFillInfoBuilder;
	}
	
	public FieldsItem setInfoItemBuilder(InfoItemBuilder builder){
		mInfoItemBuilder = builder;
		return this;
	}
	
	public InfoItemBuilder getInfoItemBuilder(){
		if(mInfoItemBuilder == null){
			mInfoItemBuilder = new InfoItemBuilder();
		}
		return mInfoItemBuilder;
	}
	
	public FieldsItem setInfoItemViewProvider(FillItemViewProvider provider){
		getInfoItemBuilder().mViewProvider = provider;
		return this;
	}
	
	public FieldsItem setInfoItemDisplayer(InfoItemDisplayer displayer){
		getInfoItemBuilder().infoItemDisplayer(displayer);
		return this;
	}
	
	public FieldsItem setInfoItemUpdater(InfoItemUpdater updater){
		getInfoItemBuilder().infoItemUpdater(updater);
		return this;
	}
	
	/**
	 * How the field's value is put into the values sent (FillActivity.buildHttpValues).
	 */
	public FieldsItem setHttpProvider(FillDataContextHttpValueProvider provider){
		mHttpProvider = provider;
		return this;
	}
	
	public FillDataContextHttpValueProvider getHttpProvider(){
		return mHttpProvider;
	}
	
	/**
	 * Told of each row built for this field (on a form and on a detail screen).
	 */
	public FieldsItem setInfoItemCallback(InfoItemCallback callback){
		mInfoItemCallback = callback;
		return this;
	}
	
	/**
	 * Loads what the field needs from elsewhere once it is built on a form; the form puts its
	 * values into the fields when every loader has ended.
	 */
	public FieldsItem setFieldsDataLoader(FieldsDataLoader loader){
		mFieldsDataLoader = loader;
		return this;
	}
	
	public FieldsDataLoader getFieldsDataLoader(){
		return mFieldsDataLoader;
	}
	
	public InfoItemAdapter getInfoItemAdapter(){
		return mInfoItemAdapter;
	}
	
	public FieldsItem addToBuild(FieldsBaseActivity activity){
		activity.addFieldsItem(this);
		return this;
	}
	
	/**
	 * Makes the field one of the group's fields (its id is built with the group's buildSubId).
	 */
	public FieldsItem addToBuild(InfoItemGroupAdapter.InfoItemGroup group){
		group.addFieldsItem(this);
		return this;
	}
	
	public FieldsItem addToBuildBottom(FieldsBaseActivity activity){
		activity.addFieldsItemBottom(this);
		return this;
	}
	
	public FieldsItem getParentFieldsItem(){
		return mParentFieldsItem;
	}
	
	public FieldsItem getChildFieldsItem(){
		return mChildFieldsItem;
	}
	
	/**
	 * Pairs this (the parent) with a child field shown inside its row.
	 */
	public FieldsItem setChildFieldsItem(FieldsItem child){
		mChildFieldsItem = child;
		if(child != null){
			child.mParentFieldsItem = this;
		}
		return this;
	}
	
	public FieldsItem setJustUseChildFields(boolean just){
		mJustUseChildFields = just;
		return this;
	}
	
	public boolean isJustUseChildFields(){
		return mJustUseChildFields;
	}
	
	public void buildChildFieldsItem(FieldsBaseActivity activity){
		if(mChildFieldsItem != null && activity instanceof FillActivity){
			onBuildChildFieldsItem((FillActivity)activity, mChildFieldsItem);
		}
	}
	
	public void onBuildChildFieldsItem(FillActivity activity,FieldsItem child){
	}
	
	/**
	 * The field's custom field is switched off: nothing is built.
	 */
	public void onFillItemUnuse(FieldsBaseActivity activity){
	}
	
	public final FieldsItem buildFillItem(FillActivity activity,InfoItemAdapter adapter){
		mInfoItemAdapter = adapter;
		activity.addBuiltFieldsItem(this);
		if(mValuesDataContextCreator instanceof InfoItemUpdater && 
				getInfoItemBuilder().mInfoItemUpdater == null){
			getInfoItemBuilder().infoItemUpdater((InfoItemUpdater)mValuesDataContextCreator);
		}
		onBuildFillItem(activity, adapter);
		if(mCustomFieldsEmptyChecker != null){
			activity.registerIdPlugin(getId(), mCustomFieldsEmptyChecker);
		}
		if(!mIsShow){
			setIsShow(false);
		}
		if(mFieldsDataLoader != null){
			mFieldsDataLoader.load(this);
		}
		return this;
	}
	
	protected void onBuildFillItem(FillActivity activity,InfoItemAdapter adapter){
		InfoItem item = buildFillInfoItem(activity.getItemUIType());
		FillInfoBuilder builder = mFillInfoBuilder == null ? new FillInfoBuilder() : mFillInfoBuilder;
		if(mFillInfoBuilder == null){
			builder.canEmpty(mCanEmpty);
		}
		FillItemBuilder fib = new FillItemBuilder(item, builder);
		if(mHttpProvider != null){
			fib.httpProvider(mHttpProvider);
		}
		if(mDataContext != null){
			fib.defaultFindResult(mDataContext);
		}
		fib.build(adapter, activity);
	}
	
	public InfoItem buildFillInfoItem(){
		return buildFillInfoItem(ItemUIType.Fill);
	}
	
	/**
	 * The row of this field on a form; a field that can't be filled gets a plain row.
	 */
	protected InfoItem buildFillInfoItem(ItemUIType type){
		InfoItem item = onBuildInfoItem(type);
		if(mCanFill){
			InfoItem.buildFillItem(item);
		}
		item.updateMustFit(!mCanEmpty && mCanFill);
		return item;
	}
	
	/**
	 * The field's plain row for the UI type (a fill field makes it a fill row itself).
	 */
	protected InfoItem buildInfoItem(ItemUIType type){
		return onBuildInfoItem(type);
	}
	
	protected InfoItem onBuildInfoItem(ItemUIType type){
		InfoItem item = InfoItem.build(getId(), getName());
		if(mInfoItemBuilder != null){
			mInfoItemBuilder.build(item);
		}
		if(mInfoItemCallback != null){
			mInfoItemCallback.onInfoItemCreated(this, item);
		}
		return item;
	}
	
	public List<InfoItem> buildInfoItems(BaseActivity activity,ItemUIType type){
		List<InfoItem> items = new ArrayList<InfoItem>();
		onBuildInfoItem(activity, type, items);
		return items;
	}
	
	/**
	 * Builds the field's rows and adds them to the adapter.
	 */
	public void buildInfoItems(BaseActivity activity,InfoItemAdapter adapter,ItemUIType type){
		mInfoItemAdapter = adapter;
		adapter.addAll(buildInfoItems(activity, type));
	}
	
	protected void onBuildInfoItem(BaseActivity activity,ItemUIType type,List<InfoItem> out){
		out.add(onBuildInfoItem(type));
	}
	
	public final void buildDetailItems(DetailActivity activity,InfoItemAdapter adapter){
		mInfoItemAdapter = adapter;
		List<InfoItem> items = new ArrayList<InfoItem>();
		onBuildDetailItems(activity, items);
		adapter.addAll(items);
		if(!mIsShow){
			setIsShow(false);
		}
	}
	
	protected void onBuildDetailItems(DetailActivity activity,List<InfoItem> outItems){
		onBuildInfoItem(activity, activity.getItemUIType(), outItems);
	}
	
	/**
	 * The field's value in a record's properties, made by its ValuesDataContextCreator (null
	 * without one).
	 */
	public DataContext buildDataContext(Propertys p){
		DataContext dc = null;
		if(mValuesDataContextCreator != null){
			dc = mValuesDataContextCreator.createDataContext(p);
		}
		if(mDataContextSetters != null && dc != null){
			for(DataContextSetter setter : mDataContextSetters){
				setter.onSetDataContext(dc, p);
			}
		}
		return dc;
	}
	
	/**
	 * Shows (detail) or sets (form) the field's value from a record's properties.
	 */
	public void updateFieldsItemValue(FieldsBaseActivity activity,Propertys p){
		if(onUpdateFieldsItemValue(activity.getItemUIType(), p)){
			return;
		}
		// a company field's value kept under its name (as the order's form hands it to its confirm screen)
		// is shown as its custom field's value
		CustomFields cf = getCustomFields();
		if(mValuesDataContextCreator == null && cf != null && cf.isCustomUse() && p.hasValue(cf.name)){
			cf = new CustomFields(cf);
			cf.val = p.getStringValue(cf.name);
			updateFieldsItemValue(activity, cf);
			return;
		}
		DataContext dc = buildDataContext(p);
		// a time the record doesn't hold (its creator makes "0" of it) leaves the row empty
		if(mValuesDataContextCreator instanceof TimeValuesDataContextCreator
				&& p.getStringValue(((TimeValuesDataContextCreator)mValuesDataContextCreator).getKey()) == null){
			dc = null;
		}
		if(dc != null){
			activity.setDataContext(getId(), dc);
		}
		if(mEmptyView){
			setIsShow(dc != null && !TextUtils.isEmpty(dc.getId()));
		}
	}
	
	protected boolean onUpdateFieldsItemValue(ItemUIType type,Propertys p){
		return false;
	}
	
	/**
	 * Shows or sets the field's value from its custom field (cf.val).
	 */
	public void updateFieldsItemValue(FieldsBaseActivity activity,CustomFields cf){
		updateFieldsItemValue(activity, activity.getItemUIType(), cf);
	}
	
	public void updateFieldsItemValue(FieldsBaseActivity activity,ItemUIType type,CustomFields cf){
		if(onUpdateCustomFieldsValue(activity, type, cf)){
			return;
		}
		DataContext dc = createCustomFieldsDataContext(cf, type);
		if(dc != null){
			activity.setDataContext(getId(), dc);
		}
	}
	
	/**
	 * The value of a custom field (cf.val) as this field shows it, or null.
	 */
	public DataContext createCustomFieldsDataContext(CustomFields cf,ItemUIType type){
		return onCreateCustomFieldsDataContext(cf, cf.val, type);
	}
	
	protected boolean onUpdateCustomFieldsValue(FieldsBaseActivity activity,ItemUIType type,CustomFields cf){
		return false;
	}
	
	protected DataContext onCreateCustomFieldsDataContext(CustomFields cf,String value,ItemUIType type){
		return value == null ? null : new DataContext(value, value);
	}
	
	/**
	 * An InfoItemBuilder for a money amount (decimal input, money display).
	 */
	public static InfoItemBuilder buildEditPriceBuilder(){
		return new InfoItemBuilder()
			.infoItemDisplayer(new com.garbenor.waiqing.ui.a.fieldsitem.view.MoneyInfoItemDisplayer())
			.editInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
	
	/**
	 * Told of a row built for the field, before it is shown (e.g. to hand the row what it shows).
	 */
	public static interface InfoItemCallback{
		public void onInfoItemCreated(FieldsItem fieldsItem,InfoItem item);
	}
	
	/**
	 * Adds to the value made from a record's properties.
	 */
	public static interface DataContextSetter{
		public void onSetDataContext(DataContext dc,Propertys p);
	}
	
	/**
	 * How the field's row looks and reacts: applied to its InfoItem when built.
	 */
	public static class InfoItemBuilder{
		FillItemViewProvider			mViewProvider;
		InfoItemDisplayer				mDisplayer;
		InfoItemUpdater					mInfoItemUpdater;
		Object							mChildViewClickHandler;
		int								mArrowResId;
		Boolean							mShowArrow;
		int								mNameColorResId;
		public int						mEditInputType;
		public InputFilter[]			mEditInputFilters;
		public List<TextWatcher>		mEditTextWatchers;
		
		public InfoItemBuilder arrowResId(int resId){
			mArrowResId = resId;
			return this;
		}
		
		public InfoItemBuilder showArrow(boolean show){
			mShowArrow = show;
			return this;
		}
		
		public InfoItemBuilder nameColorResId(int resId){
			mNameColorResId = resId;
			return this;
		}
		
		public InfoItemBuilder infoItemDisplayer(InfoItemDisplayer displayer){
			mDisplayer = displayer;
			return this;
		}
		
		public InfoItemBuilder infoItemUpdater(InfoItemUpdater updater){
			mInfoItemUpdater = updater;
			return this;
		}
		
		public InfoItemBuilder infoItemChildViewClickHandler(FieldsBaseActivity.InfoItemChildViewClickHandler handler){
			mChildViewClickHandler = handler;
			return this;
		}
		
		public InfoItemBuilder editInputType(int inputType){
			mEditInputType = inputType;
			return this;
		}
		
		public InfoItemBuilder editInputFilters(InputFilter... filters){
			mEditInputFilters = filters;
			return this;
		}
		
		public InfoItemBuilder addEditTextWatcher(TextWatcher watcher){
			if(mEditTextWatchers == null){
				mEditTextWatchers = new ArrayList<TextWatcher>();
			}
			mEditTextWatchers.add(watcher);
			return this;
		}
		
		public InfoItem build(InfoItem item){
			if(mViewProvider != null){
				item.viewProvider(mViewProvider);
			}
			if(mDisplayer != null){
				item.displayer(mDisplayer);
			}
			if(mInfoItemUpdater != null){
				item.infoItemUpdater(mInfoItemUpdater);
			}
			if(mChildViewClickHandler != null){
				item.childViewClickHandler(mChildViewClickHandler);
			}
			if(mArrowResId != 0){
				item.arrowResId(mArrowResId);
			}
			if(mShowArrow != null){
				item.showArrow(mShowArrow);
			}
			if(mNameColorResId != 0){
				item.mNameColorResId = mNameColorResId;
			}
			item.mInfoItemBuilder = this;
			return item;
		}
	}
}

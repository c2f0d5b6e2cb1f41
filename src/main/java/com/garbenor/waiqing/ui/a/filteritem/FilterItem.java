/*
 * A single filter condition, holding an initial and a current DataContext. It is attached either
 * to a list activity, where it registers itself as a plugin, or to a find activity, where it
 * builds the selection adapter. Every change through setCurrentFilterData moves the adapter
 * selection and notifies the item's own observers. Once setAllFilterItemCreated has been called,
 * the activity's FilterDataObserver plugins are notified as well. Visibility is kept in mInitHide
 * until an adapter exists and on the adapter after that. Subclasses fill the adapter in
 * onBuildFilterAdapter and handle chosen entries in onOtherFindInfoItemChoosed.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.PluginHelper;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FindSourceInterface;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.InfoItemAdapterUpdater;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Collection;
import java.util.HashMap;

public abstract class FilterItem implements HttpParamActivityPlugin{

	private String mId;
	private String mName;
	private int mType = 0;
	private boolean mTitleAddBy = true;
	/**
	 * While this is false, setEnable is ignored, and setting it false hides the item and clears
	 * its data.
	 */
	private boolean mIsUse = true;
	/**
	 * While this is false, show does nothing.
	 */
	private boolean mIsEnable = true;
	/**
	 * 关联是否使用的customFieldsId
	 */
	private String mIsUseByCustomFieldId;
	private String mNameKey;
	private DataContext mInitFilterData;
	private DataContext mCurrentFilterData;
	private InfoItemAdapter mAdapter;
	private BaseActivity mListActivity;
	private BaseActivity mFindActivity;
	private boolean mIsFromListActivity;
	/**
	 * Records hide or show requests made before an adapter exists; isShow reads it until then.
	 */
	private boolean mInitHide;
	
	private FilterItemDataLoader mFilterItemDataLoader;
	
	private FilterHeaderAdapterCreator mFilterHeaderAdapterCreator;
	
	/**
	 * Holds both FilterDataObserver and InfoItemAdapterUpdater entries, which are fetched by type.
	 */
	private PluginHelper<Object> mListeners = new PluginHelper<Object>();
	
	private int mRequestCode;
	
	/**
	 * Until this is set, data changes reach only the item's own observers and not the activity
	 * plugins.
	 */
	private boolean mAllFilterItemCreated;
	
	public FilterItem(String id,String name){
		mId = id;
		mName = name;
	}
	
	public FilterItem(String id){
		this(id,id);
	}
	
	public FilterItem setName(int stringId){
		return setName(WUtils.getString(stringId));
	}
	
	public FilterItem setName(String name){
		mName = name;
		return this;
	}
	
	public FilterItem setNameKey(String key){
		mNameKey = key;
		return this;
	}
	
	public FilterItem setType(int type){
		mType = type;
		return this;
	}
	
	public int getType(){
		return mType;
	}
	
	public final String getId(){
		return mId;
	}
	
	public String getName(){
		return mName;
	}
	
	public FilterItem setTitleAddBy(boolean titleAddBy){
		mTitleAddBy = titleAddBy;
		return this;
	}
	
	public boolean isTitleAddBy(){
		return mTitleAddBy;
	}
	
	public FilterItem setIsUseByCustomFieldId(String id){
		mIsUseByCustomFieldId = id;
		return this;
	}
	
	public String isUseByCustomFieldId(){
		return mIsUseByCustomFieldId;
	}
	
	public FilterItem setFilterItemDataLoader(FilterItemDataLoader filterItemDataLoader){
		mFilterItemDataLoader = filterItemDataLoader;
		return this;
	}
	
	public final void addListActivityFilter(BaseActivity activity){
		addListActivityFilter(activity, null);
	}
	/**
	 * The item is registered before the initial data is set, and the initial and current data
	 * become the same object, so isChanged is false right after this call.
	 */
	public final void addListActivityFilter(BaseActivity activity,DataContext dataContext){
		mIsFromListActivity = true;
		
		mListActivity = activity;
		activity.registerPlugin(this);
		
		onAttachListActivity(activity);
		
		if(dataContext == null){
			mInitFilterData = buildDefaultDataContext();
		}else{
			mInitFilterData = dataContext;
		}
		setCurrentFilterData(mInitFilterData);
	}
	
	public BaseActivity getListActivity(){
		return mListActivity;
	}
	
	public BaseActivity getFindActivity(){
		return mFindActivity;
	}
	
	public boolean isFromListActivity(){
		return mIsFromListActivity;
	}
	
	/**
	 * Calls equals on whichever side is non-null, so it is never called on null; both null counts
	 * as unchanged.
	 */
	public boolean isChanged() {
		if(mInitFilterData == null){
			if(mCurrentFilterData == null){
				return false;
			}
			return !mCurrentFilterData.equals(mInitFilterData);
		}
		return !mInitFilterData.equals(mCurrentFilterData);
	}
	
	/**
	 * Adds an observer rather than replacing earlier ones.
	 */
	public FilterItem setFilterDataObserver(FilterDataObserver filterDataObserver){
		return addFilterDataObserver(filterDataObserver);
	}
	
	public FilterItem addFilterDataObserver(FilterDataObserver filterDataObserver){
		mListeners.addManager(filterDataObserver);
		return this;
	}
	
	public FilterItem setFilterHeaderAdapterCreator(FilterHeaderAdapterCreator creator){
		mFilterHeaderAdapterCreator = creator; 
		return this;
	}
	
	public FilterItem setNoHeaderAdapterWrapper(){
		// Returns the inner adapter itself, so no header is added; the cast holds because
		// buildFilterAdapter passes in an InfoItemAdapter.
		mFilterHeaderAdapterCreator = new FilterHeaderAdapterCreator() {
			
			@Override
			public BaseAdapter onCreateFilterHeadAdapter(ListAdapter innerAdapter) {
				return (BaseAdapter) innerAdapter;
			}
		};
		return this;
	}
	
	public FilterItem addInfoItemAdapterUpdater(InfoItemAdapterUpdater updater){
		mListeners.addManager(updater);
		return this;
	}
	
	/**
	 * Notifies the activity plugins once now and then on every later change, using the list or
	 * find activity according to mIsFromListActivity.
	 */
	public void setAllFilterItemCreated(){
		mAllFilterItemCreated = true;
		notifyFilterDataObserverPlugin();
	}
	
	public void setActivityRequestCode(int requestCode){
		mRequestCode = requestCode;
	}
	
	public int getActivityRequestCode(){
		return mRequestCode;
	}
	
	public void activityResult(int requestCode, int resultCode, Intent data){
		// Only RESULT_OK results are forwarded; the request code is not checked here.
		if(resultCode == Activity.RESULT_OK){
			onActivityResult(data);
		}
	}
	
	public void onActivityResult(Intent data){
		
	}
	
	public final DataContext buildFilterData(HashMap<String,String> data){
		return onBuildFilterData(data);
	}
	
	/**
	 * Example: with id "area", mNameKey "areaName" and data {area:"3", areaName:"East"}, this
	 * gives DataContext("3","East"); an empty or missing "area" gives null.
	 */
	protected DataContext onBuildFilterData(HashMap<String,String> data){
		String id = data.get(getId());
		if(TextUtils.isEmpty(id)){
			return null;
		}
		String name = null;
		if(!TextUtils.isEmpty(mNameKey)){
			name = data.get(mNameKey);
		}
		return new DataContext(id, name);
	}
	
	public final void setCurrentFilterData(DataContext data){
		mCurrentFilterData = data;
		onCurrentFilterDataChanged(data);
	}

	/**
	 * Unlike setCurrentFilterData, this skips the adapter selection and the activity plugins and
	 * notifies only the item's own observers.
	 */
	public final void setDataContext(DataContext data){
		mCurrentFilterData = data;
		Collection<FilterDataObserver> list = mListeners.getManagers(FilterDataObserver.class);
		for(FilterDataObserver item : list){
			item.onFilterDataChanged(this);
		}
	}
	
	protected void onCurrentFilterDataChanged(DataContext data){
		setSelectItem(data);
		
		Collection<FilterDataObserver> list = mListeners.getManagers(FilterDataObserver.class);
		for(FilterDataObserver item : list){
			item.onFilterDataChanged(this);
		}
		
		if(mAllFilterItemCreated){
			notifyFilterDataObserverPlugin();
		}
	}
	
	private void notifyFilterDataObserverPlugin(){
		if(mIsFromListActivity){
			notifyFilterDataObserverPlugin(mListActivity);
		}else{
			notifyFilterDataObserverPlugin(mFindActivity);
		}
	}
	
	private void notifyFilterDataObserverPlugin(BaseActivity activity){
		Collection<FilterDataObserver> list = activity.getPlugins(FilterDataObserver.class);
		for(FilterDataObserver item : list){
			item.onFilterDataChanged(this);
		}
	}
	
	protected void setSelectItem(DataContext data){
		if(mAdapter != null){
			// A null data or an empty id selects the "all" entry, for example "area-all" for id
			// "area".
			if(data == null){
				mAdapter.setSelectItem(mAdapter.findInfoItemById(getAllItemId()));
			}else{
				if(TextUtils.isEmpty(data.getId())){
					mAdapter.setSelectItem(mAdapter.findInfoItemById(getAllItemId()));
				}else{
					mAdapter.setSelectItem(mAdapter.findInfoItemById(data.getId()));
				}
			}
		}
	}
	
	public DataContext getCurrentFilterData(){
		return mCurrentFilterData;
	}
	
	public BaseAdapter buildFilterAdapter(BaseActivity activity){
		mFindActivity = activity;
		FindStyle findStyle = FunctionManager.getFunctionConfiguration(WUtils.getFunId(activity)).getFindStyle();
		InfoItemAdapter adapter = createInfoItemAdapter(activity,findStyle);
		BaseAdapter adapterReturn = adapter;
		// Updaters change the new adapter before it is stored and filled by the subclass.
		Collection<InfoItemAdapterUpdater> list  = mListeners.getManagers(InfoItemAdapterUpdater.class);
		for(InfoItemAdapterUpdater item : list){
			item.onUpdateInfoItemAdapter(adapter);
		}
		mAdapter = adapter;
		onBuildFilterAdapter(findStyle,mAdapter);
		// A creator set on the item overrides the FindStyle header; if FindStyle returns null, the
		// plain adapter is returned.
		if(mFilterHeaderAdapterCreator == null){
			BaseAdapter tmp = findStyle.onCreateHeadAdapter(adapter, activity, this);
			if(tmp != null){
				adapterReturn = tmp;
			}
		}else{
			adapterReturn = mFilterHeaderAdapterCreator.onCreateFilterHeadAdapter(adapterReturn);
		}
		return adapterReturn;
	}
	
	public void rebuildFilterAdapter(){
		if(mAdapter != null){
			mAdapter.clear();
			onBuildFilterAdapter(FunctionManager.getFunctionConfiguration(WUtils.getFunId(mFindActivity)).getFindStyle(), mAdapter);
			// Applying the current data again restores the selection in the refilled adapter and
			// notifies observers again.
			setCurrentFilterData(getCurrentFilterData());
		}
	}
	
	public InfoItemAdapter createInfoItemAdapter(BaseActivity activity,FindStyle findStyle){
		return findStyle.createInfoItemAdapter(activity,this);
	}
	
	public abstract void onBuildFilterAdapter(FindStyle findStyle,InfoItemAdapter infoItemAdapter);
	
	public final void attachFindActivity(BaseActivity activity,DataContext dataContext){
		mFindActivity = activity;
		// Data is set before the loader starts, so a loader sees the item's current data; when a
		// loader is set, the activity must implement FindSourceInterface for the cast to succeed.
		if(dataContext == null){
			dataContext = buildDefaultDataContext();
		}
		setCurrentFilterData(dataContext);
		if(mInitHide){
			hide();
		}
		
		if(mFilterItemDataLoader != null){
			mFilterItemDataLoader.loadFilterData((FindSourceInterface) activity, FilterItem.this);
		}
		onAttachFindActivity(activity);
	}
	
	protected void onAttachFindActivity(BaseActivity activity){
		
	}

	protected void onAttachListActivity(BaseActivity activity){
		
	}

	public InfoItemAdapter getInfoItemAdapter(){
		return mAdapter;
	}
	
	public void hide(){
		// Before an adapter exists the request is only remembered, to be applied later.
		if(mAdapter != null){
			mAdapter.setIsShow(false);
		}else{
			mInitHide = true;
		}
	}
	
	public void show(){
		if(mIsEnable){
			if(mAdapter != null){
				mAdapter.setIsShow(true);
			}else{
				mInitHide = false;
			}
		}
	}
	
	public boolean isShow(){
		if(mAdapter != null){
			return mAdapter.isShow();
		}
		return !mInitHide;
	}
	
	public void setIsUse(boolean isUse){
		mIsUse = isUse;
		if(mIsUse){
			show();
		}else{
			// A hidden, unused item is also reset to its default data so it no longer filters.
			hide();
			clearFilterData();
		}
	}
	
	/**
	 * 是否使用
	 */
	public boolean isUse(){
		return mIsUse;
	}
	
	/**
	 * 是否可用
	 * @param enable
	 */
	public void setEnable(boolean enable){
		if(mIsUse){
			mIsEnable = enable;
			if(mIsEnable){
				show();
			}else{
				hide();
				clearFilterData();
			}
		}
	}
	
	public boolean isEnable(){
		return mIsEnable;
	}
	
	public InfoItem createDefaultAllItem(){
		return InfoItem.build(getAllItemId(), WUtils.getString(R.string.all));
	}
	
	public void findItemChoosed(Object obj){
		onFindItemChoosed(mFindActivity, obj);
	}
	
	protected void onFindItemChoosed(Activity activity,Object obj){
		if(obj != null){
			if(obj instanceof InfoItem){
				onFindInfoItemChoosed(activity, (InfoItem) obj);
			}
		}
	}
	
	public void clearFilterData(){
		setCurrentFilterData(buildDefaultDataContext());
	}
	
	protected void onFindInfoItemChoosed(Activity activity,InfoItem item){
		// Choosing the "all" entry resets the data to its default; any other entry is passed to
		// the subclass.
		if(item.getId().equals(getAllItemId())){
			clearFilterData();
		}else{
			onOtherFindInfoItemChoosed(activity, item);
		}
	}
	
	protected void onOtherFindInfoItemChoosed(Activity activity,InfoItem item){
		
	}
	
	public String getAllItemId(){
		return getId() + "-all";
	}
	
	/**
	 * Null means no filter value; subclasses can override this to give another default.
	 */
	public DataContext buildDefaultDataContext(){
		return null;
	}
	
	public boolean useActivityResult(){
		return false;
	}
	
	public static interface FilterHeaderAdapterCreator{
		public BaseAdapter onCreateFilterHeadAdapter(ListAdapter innerAdapter);
	}
	
	public static interface FilterDataObserver extends ActivityBasePlugin{
		public void onFilterDataChanged(FilterItem item);
	}
}

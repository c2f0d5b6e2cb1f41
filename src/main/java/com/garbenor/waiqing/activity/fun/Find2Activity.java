/*
 * Builds a filter ("find") screen in which each filter item adds one section to a SectionAdapter
 * and reports its current value, and those values are collected by item id. The "from"/"useCache"
 * extras are copied into paramsHashMap before super.onCreate, and onInitAttribute must have set
 * mFindStyle before onCreate calls onFindActivityCreate. onCreateAdapter creates items from the
 * function configuration and the plugins, then either asks for custom fields through an Event or
 * finishes creation at once. When the custom fields arrive, built-in items tied to a custom field
 * id are switched on or off and extra items are appended; onAllFilterItemCreated then takes a
 * snapshot of the values, which isFilterChanged compares against later. Results from the settings
 * loader cause a debounced re-sort of the sections by position.
 */
package com.garbenor.waiqing.activity.fun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.compat.WindowCompat;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsGroup;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FilterItemCreatorPlugin;
import com.garbenor.waiqing.ui.a.filteritem.FilterItemInfo;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.LinearListViewPullToRefreshPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Find2Activity extends PullToRefreshActivity implements FindSourceInterface,FilterItem.FilterDataObserver
   ,FindSettingsValueLoader.OnResultListener{

	/**
	 * Key of the Bundle extra that getCache reads; when the extra is absent, getCache returns a
	 * new empty Bundle.
	 */
	public static final String Extra_FindCache = "FindDataCache";
	
	/**
	 * Holds one section adapter per added filter item, in the order they were added, until
	 * notifyFilterItemChanged re-sorts them by their settings position.
	 */
	private SectionAdapter mSectionAdapter;
	
	private Bundle 			mBundle;

    private FindStyle mFindStyle;

	/**
	 * Initial constraint per filter item id, read from the "data" extra in onCreateAdapter and
	 * passed to attachFindActivity; it may be null.
	 */
	private HashMap<String, DataContext> mDetailDataContext;
	
    private List<FilterItem> mFilterItems = new ArrayList<FilterItem>();
    /**
     * Used as a set of ids whose data is still loading (each key maps to itself), so repeated
     * requests from one item count once; the progress dialog stays up while it is non-empty.
     */
    private HashMap<String, String>			 		mLoadDataFilterItemIds;
    /**
     * Maps each issued request code back to its item so onActivityResult can route the result.
     */
    private SparseArray<FilterItem>					mMapRequestCodeToFilterItem = new SparseArray<FilterItem>();
    /**
     * Current value of each filter item by id, kept up to date by onFilterDataChanged; a missing
     * key means the item has no value.
     */
    private HashMap<String, DataContext>			mMapDataContext = new HashMap<String, DataContext>();
    /**
     * Pre-incremented before use, so the first item that needs activity results gets code 2501 and
     * the next gets 2502.
     */
    private int										mRequestCodeInc = 2500;
    /**
     * Settings info only for items in use, listed in the order they were added; this list is what
     * getAllFilterItemInfos exposes.
     */
    private ArrayList<FilterItemInfo>               mFilterItemInfos=new ArrayList<>();
    /**
     * Maps each section adapter to its info so the sort comparator can read positions; it also
     * holds items that are not in use.
     */
    private HashMap<BaseAdapter,FilterItemInfo>     mAdapterFindInfo=new HashMap<>();
    FindSettingsValueLoader                         mFindSettingsValueLoader;


    /**
     * Deep copy of mMapDataContext taken once all items exist; it is the baseline for
     * isFilterChanged.
     */
    private HashMap<String, DataContext>			mMapOldDataContext;

    /**
     * Extra request parameters passed to the custom fields request; only non-empty extras are put
     * in.
     */
    private HashMap<String,String> paramsHashMap=new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        mBundle=getIntent().getExtras();
        if(mBundle!=null) {
            String from = mBundle.getString("from");
            String useCache = mBundle.getString("useCache");
            if (!TextUtils.isEmpty(from)) {
                paramsHashMap.put("from", from);
            }
            if (!TextUtils.isEmpty(useCache)) {
                paramsHashMap.put("useCache", useCache);
            }
        }
		super.onCreate(savedInstanceState);
		WindowCompat.setSystemUiVisibility(this);
		// mFindStyle is assigned in onInitAttribute, which has to run before this line or the call
		// fails.
		mFindStyle.onFindActivityCreate(this,getSlidingMenu() , getAboveImage());

        // 筛选 不支持刷新
        disableRefresh();
    }
	
	/**
	 * Custom fields apply only when settings are on; both intent flags default to true when
	 * absent.
	 */
	public boolean isUseCustomFields(){
		if(isFindUseSettings()){
			return getIntent().getBooleanExtra("find_use_custom", true);
		}
		return false;
	}
	
	public boolean isFindUseSettings(){
		return getIntent().getBooleanExtra("find_use_settings", true);
	}
	
	/**
	 * Reuses the event stored under the "get_custom_event" tag, so a repeated call attaches to the
	 * pending request instead of sending a new one; the progress dialog is shown only when a new
	 * request is sent.
	 */
	public void requestCustomFields(){
		Event e = (Event)getIdTag("get_custom_event");
		if(e == null){
			showXProgressDialog();
			String functionName = WUtils.getFunId(this);
			e = CustomFieldsManager.getInstance().requestCustomFields(functionName, getIntent().getStringExtra("templateId"), this, this, paramsHashMap);
			setIdTag("get_custom_event", e);
		}else{
			e.addEventListener(this);
		}
		manageEventListener(e, this);
	}
	
	protected SlidingMenu getSlidingMenu(){
		Activity parent = getParent();
		if(parent instanceof SlidingActivityBase){
			return ((SlidingActivityBase)parent).getSlidingMenu();
		}else{
			return null;
		}
	}
	
	/**
	 * Copies each DataContext so later in-place edits to live values do not change the snapshot;
	 * entries with null values are skipped.
	 */
	private HashMap<String,DataContext> copyResults(){
		HashMap<String,DataContext> map = new HashMap<String, DataContext>();
		HashMap<String,DataContext> mapResult 	= mMapDataContext;
		for(Map.Entry<String,DataContext> entry : mapResult.entrySet()){
			DataContext datacontext = entry.getValue();
			if(datacontext != null){
				map.put(entry.getKey(), datacontext.copy());
			}
		}
		return map;
	}
	
	public static void show(Activity activity){
		show(activity, null);
	}
	
	/**
	 * Does nothing unless the caller's parent is a FindActivityParent; values marked for onward
	 * transfer in the caller's intent are copied into the bundle before it is handed over.
	 */
	public static void show(Activity activity,Bundle bundle){
		FindActivityParent parent = getFindActivityParent(activity);
		if(parent != null){
            if(bundle == null){
            	bundle = new Bundle();
            }
            ActivityValueTransfer.copyContinueTransValue(bundle, activity.getIntent());
            parent.showFindActivity(bundle);
		}
	}
	
	public static FindActivityParent getFindActivityParent(Activity activity){
        Activity parent = activity.getParent();
        if(parent instanceof FindActivityParent){
            return (FindActivityParent)parent;
        }
        return null;
	}
	
	protected Bitmap getAboveImage(){
		return null;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		// Gets the FindStyle from the function configuration and registers this activity as its
		// source; onDestroy clears that link again.
		FindStyle findStyle = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this)).getFindStyle();
		findStyle.setFindSourceInterface(this);
		mFindStyle = findStyle;
        mFindStyle.onInitBaseAttribute(baseAttribute);

        // The title and layout defaults apply only if the style left the layout id unset.
        if(baseAttribute.mActivityLayoutId == 0){
			baseAttribute.mTitleTextStringId = R.string.find;
			baseAttribute.mActivityLayoutId = R.layout.activity_linearlistview;
		}
	}
	
	@Override
	protected PullToRefreshPlugin<BaseActivity> onCreatePullToRefreshPlugin() {
		return new LinearListViewPullToRefreshPlugin();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mFindStyle.setFindSourceInterface(null);
	}
	
	/**
	 * Order matters: the settings loader must exist before addFilterItems, because addFilterItem
	 * calls bindView when settings are on. Built-in items are added as visible (0), and when
	 * custom fields are used, onAllFilterItemCreated is put off until onEventRunEnd.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ListAdapter onCreateAdapter() {
        mSectionAdapter = new SectionAdapter();
        FunctionConfiguration configuration = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
        mDetailDataContext = (HashMap<String, DataContext>) getIntent().getSerializableExtra("data");
        if(isFindUseSettings()) {
            mFindSettingsValueLoader =new FindSettingsValueLoader(FindSettingsHelper.getFindId(this));
            mFindSettingsValueLoader.setOnResultListener(this);
        }

        List<FilterItem> listFilterItem = configuration.createFilterItems(this);

        for(FilterItemCreatorPlugin plugin : getPlugins(FilterItemCreatorPlugin.class)){
            plugin.onCreateFilterItems(this,listFilterItem);
        }

        // 全局插件 需要放在自定义字段前面
        addFilterItems(listFilterItem, 0);
        if(isUseCustomFields()) {
            requestCustomFields();
        } else {
            onAllFilterItemCreated();
        }
        return mSectionAdapter;
	}
	
	public void notifyAllFilterItemCreated(){
		for(FilterItem fi : mFilterItems){
			fi.setAllFilterItemCreated();
		}
	}
	
	/**
	 * Linear scan by id, used by addFilterItem to reject duplicates.
	 */
	public boolean containsFilterItem(String itemId){
		for(FilterItem fi : mFilterItems){
			if(fi.getId().equals(itemId)){
				return true;
			}
		}
		return false;
	}

	/**
	 *
	 * @param items
	 * @param visible  1:隐藏  0:显示
	 */
	public void addFilterItems(Collection<FilterItem> items, int visible){
		for(FilterItem fi : items){
            addFilterItem(fi, visible, false);
        }
	}
	
	public void addFilterItem(FilterItem fi, int visible){
		addFilterItem(fi, visible, true);
	}

	/**
	 *
	 * @param fi
	 * @param visible  1:隐藏  0:显示
	 * @param notifycreated
     */
	public void addFilterItem(FilterItem fi, int visible, boolean notifycreated){
		if (containsFilterItem(fi.getId())) {
			XApplication.getLogger().warning("id="+fi.getId()+",name="+fi.getName()+"has created");
			return;
		}
		BaseAdapter adapter = fi.buildFilterAdapter(this);
		fi.setFilterDataObserver(this);

        HashMap<String, DataContext> datas = mDetailDataContext;
        DataContext constraint = null;
        if(datas != null){
            constraint = datas.get(fi.getId());
        }
        fi.attachFindActivity(this, constraint);


		if(fi.useActivityResult()){
			int code = ++mRequestCodeInc;
			mMapRequestCodeToFilterItem.put(code, fi);
			fi.setActivityRequestCode(code);
		}
		
		mSectionAdapter.addSection(adapter);
		
		mFilterItems.add(fi);
		if(isFindUseSettings()) {
            FilterItemInfo info = new FilterItemInfo(fi.getId(), fi.getName());
            // The position is the item's index in mFilterItems at the time it is added; for
            // example, the third item added gets position 2.
            info.mPosition = mFilterItems.size() - 1;
            info.mVisible = visible;
			info.mType = fi.getType();
		    mFindSettingsValueLoader.bindView(fi,info);
		    mAdapterFindInfo.put(adapter, info);
            // Items not in use still get an entry in mAdapterFindInfo so sorting can place them,
            // but they are left out of the listed infos.
            if(fi.isUse()) {
                mFilterItemInfos.add(info);
            }
		}
        if (notifycreated) {
            notifyAllFilterItemCreated();
        }
	}

    /**
     * Renames both the item and its info, if present, then redraws the sections; an unknown id
     * does nothing.
     */
    public void updateFilterItemName(String filterItemId, String filterName) {
        FilterItem filterItem = findFilterItemById(filterItemId);
        if (filterItem != null) {
            filterItem.setName(filterName);
            FilterItemInfo filterItemInfo = findFilterItemInfo(filterItemId);
            if (filterItemInfo != null) {
                filterItemInfo.setName(filterName);
            }
            mSectionAdapter.notifyDataSetChanged();
        }
	}

    public FilterItem findFilterItemById(String filterItemId) {
        for(FilterItem fi : mFilterItems){
            if (fi.getId().equals(filterItemId)) {
                return fi;
            }
        }
        return null;
    }

	/**
	 * Needs settings to be on, since it uses the loader. It clears the loader cache and binds each
	 * item again; items without a listed info are bound with null.
	 */
	public void refreshSettings(){
        mFindSettingsValueLoader.clearCache();
        for(FilterItem fi : mFilterItems){
            FilterItemInfo info = findFilterItemInfo(fi.getId());
            mFindSettingsValueLoader.bindView(fi,info);
        }
    }

	public void refreshFilterItem(FilterItem filterItem){
        FilterItemInfo info = findFilterItemInfo(filterItem.getId());
        mFindSettingsValueLoader.removeCache(info);
        mFindSettingsValueLoader.bindView(filterItem,info);
    }

	public FilterItemInfo findFilterItemInfo(String id) {
	   for(FilterItemInfo filterItemInfo:mFilterItemInfos) {
           if(filterItemInfo.getId().equals(id)) {
               return filterItemInfo;
           }
       }
	   return null;
    }

    /**
     * 查询项发生位置变化
     * @param info
     */
    @Override
    public void onFindSettingResult(FilterItemInfo info) {
        // Debounce: each new result cancels the pending reset, so a burst of results within 300 ms
        // produces a single re-sort.
        removeCallbacks(mResetRunnable);
        postDelayed(mResetRunnable,300);
    }

    Runnable  mResetRunnable=new Runnable() {
       @Override
        public void run() {
            notifyFilterItemChanged();
        }
    };

    /**
     * Detaches the adapter, sorts the sections in place by ascending mPosition, then reattaches
     * the adapter through resetAdapter. Collections.sort is stable and adapters without info
     * compare as equal, so sections at positions 2 and 0 become 0 then 2, while untracked sections
     * keep their relative order.
     */
    public void notifyFilterItemChanged(){
        unlockSectionAdapter();
        Collections.sort(mSectionAdapter.getAllSectionAdapter(), new Comparator<BaseAdapter>() {
            @Override
            public int compare(BaseAdapter lhs, BaseAdapter rhs) {
                FilterItemInfo left = mAdapterFindInfo.get(lhs);
                FilterItemInfo right = mAdapterFindInfo.get(rhs);
                if(left != null && right != null) {
                    return left.mPosition - right.mPosition;
                }
                return 0;
            }
        });
        mSectionAdapter.notifyDataSetChanged();
        resetAdapter();
    }
	
	@Override
	public void requestLoadFilterData(FilterItem fi) {
		if(mLoadDataFilterItemIds == null){
			mLoadDataFilterItemIds = new HashMap<String, String>();
		}
		if(mLoadDataFilterItemIds.size() == 0){
			showXProgressDialog();
            mSectionAdapter.setIsShow(false);
		}
		mLoadDataFilterItemIds.put(fi.getId(), fi.getId());
	}
	
	@Override
	public void loadFilterDataEnd(FilterItem fi) {
		if(mLoadDataFilterItemIds != null){
			mLoadDataFilterItemIds.remove(fi.getId());
			if(mLoadDataFilterItemIds.size() <= 0){
				dismissXProgressDialog();
                mSectionAdapter.setIsShow(true);
			}
		}


        XApplication.getLogger().info("loadFilterDataEnd fi"+fi.getName()+"isUse:"+fi.isUse());
        if(!fi.isUse()){
            mFilterItems.remove(fi);
            removeFilterItemInfoById(fi.getId());
        }else{
            FilterItemInfo filterItemInfo = getFilterItemInfoById(fi.getId());
            if(filterItemInfo != null){
                filterItemInfo.setName(fi.getName());
            }
        }
	}

    public void removeFilterItemInfoById(String id){
        FilterItemInfo filterItemInfo = getFilterItemInfoById(id);
        if(filterItemInfo!=null){
            mFilterItemInfos.remove(filterItemInfo);
        }
    }

    /**
     * Looks up by id in mFilterItemInfos, the same way findFilterItemInfo does; it returns null
     * for items not in use.
     */
    public FilterItemInfo getFilterItemInfoById(String id){
        for(FilterItemInfo filterItemInfo:mFilterItemInfos){
            if(filterItemInfo.getId().equals(id)){
                return filterItemInfo;
            }
        }
        return null;
    }

	@Override
	public void addCache(Bundle bundle) {
        getFindActivityParent().addCache(bundle);
	}
	
	@Override
	public void findFinish() {
		getFindActivityParent().findFinish();
	}
	
	/**
	 * Falls back to a parent whose methods do nothing, so addCache and findFinish have no effect,
	 * rather than failing, when this activity is not hosted by a FindActivityParent.
	 */
	public FindActivityParent getFindActivityParent(){
		FindActivityParent parent = getFindActivityParent(this);
		if(parent != null){
			return parent;
		}
		return new FindActivityParent() {
			@Override
			public void addCache(Bundle bundle) {
			}

			@Override
			public void findFinish() {
			}

			@Override
			public void showFindActivity(Bundle bundle) {
			}
		};
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Marks every launched intent with an onward-transfer value "find" = true before starting
		// it.
		ActivityValueTransfer.addContinueTransValue(intent, "find", true);
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only request codes handed out in addFilterItem are routed; any other code is left to the
        // superclass.
        FilterItem fi = mMapRequestCodeToFilterItem.get(requestCode);
        if(fi != null){
        	fi.activityResult(requestCode, resultCode, data);
        }
	}
	
	@Override
	public void requestNotifyConditionChanged(FindReceiver receiver) {
        for(NotifyConditionChangedPlugin plugin : getPlugins(NotifyConditionChangedPlugin.class)){
            plugin.onNotifyConditionChanged();
        }
		if(isFilterChanged()){
			Collection<FilterItem> collectionFilterItem = receiver.getAllFilterItems();
			if(collectionFilterItem != null){
				for(FilterItem fi : collectionFilterItem){
					fi.setCurrentFilterData(mMapDataContext.get(fi.getId()));
				}
				receiver.refresh(mMapDataContext);
			}
		}
	}
	
	@Override
	public Bundle getCache() {
		Bundle args = getIntent().getBundleExtra(Extra_FindCache);
		return args != null?args:new Bundle();
	}

	@Override
	public Collection<FilterItem> getAllFilterItems() {
		return mFilterItems;
	}

	@Override
	public ArrayList<FilterItemInfo> getAllFilterItemInfos() {
		return mFilterItemInfos;
    }

	@Override
	public void onFilterDataChanged(FilterItem filterItem) {
		DataContext extra = filterItem.getCurrentFilterData();
		if(extra == null){
			mMapDataContext.remove(filterItem.getId());
		}else{
			mMapDataContext.put(filterItem.getId(), extra);
		}
	}
	
	public HashMap<String, DataContext> getFilterDatas(){
		return mMapDataContext;
	}
	
	/**
	 * mMapDataContext is never reassigned, so the first test holds and the result is true either
	 * when no snapshot exists yet or when HashMap.equals finds a difference; for example, snapshot
	 * {a: x} against current {} gives true.
	 */
	public boolean isFilterChanged(){
		if((mMapOldDataContext != null || mMapDataContext != null)&&
				(mMapOldDataContext == null || !mMapOldDataContext.equals(mMapDataContext))){
			return true;
		}
		return false;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.getEventCode() == CustomFieldsManager.getEventCode()){
			dismissXProgressDialog();
			if(event.isSuccess()){
				buildFilterItemByCustomFields(event.findReturnParam(CustomFieldsGroup.class));
			}else{
				onAllFilterItemCreated();
			}
		}
	}
	
	public void unlockSectionAdapter(){
		setAdapter(null);
	}
	
	/**
	 * Gathers the names of custom fields that are both in use and system fields. Each existing
	 * item with a non-empty custom field id is marked in use only if that id is in the set. The
	 * new custom field items are then added as hidden (1), and the adapter is reattached before
	 * creation completes.
	 */
	public void buildFilterItemByCustomFields(CustomFieldsGroup group){
        unlockSectionAdapter();
		FunctionConfiguration configuration = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
		Set<String> customFields=group.mCustomFields
                .stream()
                .filter(new Predicate<CustomFields>() {
                    @Override
                    public boolean test(CustomFields fields) {
                        return fields.is_use && fields.is_system;
                    }
                })
                .map(new Function<CustomFields, String>() {
                    @Override
                    public String apply(CustomFields fields) {
                        return fields.name;
                    }
                })
                .collect(Collectors.toSet());

		for(FilterItem fi : mFilterItems){
            // 判断FilterItem是否被使用，如果返回""或null，表示不受配置项影响
            if (!TextUtils.isEmpty(fi.isUseByCustomFieldId())) {
                // 使用 set 来判断，提升速度
                boolean is_use=customFields.contains(fi.isUseByCustomFieldId());
                fi.setIsUse(is_use);
            }
		}
		addFilterItems(configuration.createFilterItemByCustomFields(this,group), 1);

		resetAdapter();
		onAllFilterItemCreated();
	}
	
	/**
	 * Takes the snapshot only after every item exists, so values filled in during creation do not
	 * count as changes.
	 */
	protected void onAllFilterItemCreated(){
		notifyAllFilterItemCreated();
		mMapOldDataContext = copyResults();
	}

    /**
     * Plugin hook that requestNotifyConditionChanged calls before it checks whether the values
     * changed.
     */
    public interface NotifyConditionChangedPlugin extends ActivityBasePlugin{
        public void onNotifyConditionChanged();
    }
	
}

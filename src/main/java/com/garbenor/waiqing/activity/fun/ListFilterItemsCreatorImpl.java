/*
 * Creates filter items for a list screen without a find activity. Items come from the function
 * configuration, each one gets its preset value from the "filter_data" extra, and custom field
 * items fetched through an Event can be added to them. The items, and then an optional listener,
 * are told once creation is complete. mIsCreated stops the items from being built twice until
 * resetFilterItems clears it.
 */
package com.garbenor.waiqing.activity.fun;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsGroup;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FilterItemCreatorPlugin;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ListFilterItemsCreatorImpl implements ListFilterItemsCreator,EventManager.OnEventListener {

    OnFilterItemsCreatedListener                mOnFilterItemsCreatedListener;

    BaseActivity                                mActivity;
    /**
     * Preset values by item id from the "filter_data" extra; this map may be null.
     */
    HashMap<String,DataContext>                 mDataValues;            
    private List<FilterItem>                    mFilterItems = new ArrayList<FilterItem>();
    
    /**
     * Set by the first create call and cleared only by resetFilterItems.
     */
    boolean                                     mIsCreated;

	@SuppressWarnings("unchecked")
	public ListFilterItemsCreatorImpl(BaseActivity activity) {
		super();
		mActivity = activity;
		mDataValues = (HashMap<String, DataContext>)activity.getIntent().getSerializableExtra("filter_data");
	}
	
    /**
     * Returns only the configuration items; custom field items arrive later through onEventRunEnd.
     * Completion is reported once the custom fields are settled, and a repeated call returns an
     * empty list.
     */
    @Override
    public List<FilterItem> createListFilterItems(){
        if(!mIsCreated){
            mIsCreated = true;
            FunctionConfiguration configuration = FunctionManager.getFunctionConfiguration(WUtils.getFunId(mActivity));
            List<FilterItem> listFilterItem = configuration.createFilterItems(mActivity);

            addFilterItems(listFilterItem);
            if(WUtils.isFilterItemUseCustomFields(mActivity)){
                requestCustomFields();
            }else{
                onAllFilterItemsCreated();
            }

            return listFilterItem;
        }
        return Collections.emptyList();
    }

    /**
     * Clears each item's value, the item list, the cached event tag and the created flag, so the
     * next create builds everything again and sends a new custom fields request.
     */
    public void resetFilterItems(){
        for(FilterItem item : mFilterItems){
            item.clearFilterData();
        }
        mFilterItems.clear();
        mActivity.setIdTag("get_custom_event",null);
        mIsCreated = false;
    }
    
    /**
     * Unlike createListFilterItems, this runs the creator plugins and reports completion before
     * any custom fields request. If custom fields are used, onAllFilterItemsCreated runs again
     * when they arrive, so the listener can be called twice.
     */
    public List<FilterItem> createListFilterItems2(){
        if(!mIsCreated){
            mIsCreated = true;
            FunctionConfiguration configuration = FunctionManager.getFunctionConfiguration(WUtils.getFunId(mActivity));
            List<FilterItem> listFilterItem = configuration.createFilterItems(mActivity);
            for(FilterItemCreatorPlugin plugin : mActivity.getPlugins(FilterItemCreatorPlugin.class)){
                plugin.onCreateFilterItems(mActivity,listFilterItem);
            }
            addFilterItems(listFilterItem);
            onAllFilterItemsCreated();

            if(WUtils.isFilterItemUseCustomFields(mActivity)){
                requestCustomFields();
            }
            return listFilterItem;
        }
        return Collections.emptyList();
    }

	/**
	 * Shares the "get_custom_event" tag key with the activity and reuses a pending event,
	 * attaching this object as a listener to it.
	 */
	public void requestCustomFields(){
        Event e = (Event)mActivity.getIdTag("get_custom_event");
        if(e == null){
            String functionName = WUtils.getFunId(mActivity);
            e = CustomFieldsManager.getInstance().requestCustomFields(functionName, mActivity.getIntent().getStringExtra("templateId"), mActivity, this);
            mActivity.setIdTag("get_custom_event", e);
        }else{
            e.addEventListener(this);
        }
        mActivity.manageEventListener(e, this);
    }
	
	public void addFilterItems(Collection<FilterItem> items){
		for(FilterItem fi : items){
            addFilterItem(fi, false);
        }
	}
	
	public void addFilterItem(FilterItem fi){
		addFilterItem(fi, true);
	}

	/**
	 * No duplicate check is made here; a preset value is applied only when one exists for the
	 * item's id.
	 */
	public void addFilterItem(FilterItem fi,boolean notifycreated){
        fi.addListActivityFilter(mActivity);
        
        HashMap<String, DataContext> values = mDataValues;
        if(values != null){
        	DataContext dv = values.get(fi.getId());
        	if(dv != null){
        		fi.setCurrentFilterData(dv);
        	}
        }
        
        mFilterItems.add(fi);
        if(notifycreated){
        	notifyAllFilterItemCreated();
        }
	}
	
	public void notifyAllFilterItemCreated(){
		for(FilterItem fi : mFilterItems){
            fi.setAllFilterItemCreated();
        }
	}

	@Override
	public void onEventRunEnd(Event event) {
		if(event.getEventCode() == CustomFieldsManager.getEventCode()){
            if(event.isSuccess()){
                buildFilterItemByCustomFields(event.findReturnParam(CustomFieldsGroup.class));
            }else{
                onAllFilterItemsCreated();
            }
        }
	}
	
	public void buildFilterItemByCustomFields(CustomFieldsGroup group){
        FunctionConfiguration configuration = FunctionManager.getFunctionConfiguration(WUtils.getFunId(mActivity));
        addFilterItems(configuration.createFilterItemByCustomFields(mActivity,group));
        onAllFilterItemsCreated();
    }

	@Override
	public List<FilterItem> getAllFilterItems() {
		return mFilterItems != null?mFilterItems:Collections.<FilterItem>emptyList();
	}
	
	protected void onAllFilterItemsCreated(){
		notifyAllFilterItemCreated();
		if(mOnFilterItemsCreatedListener != null){
			mOnFilterItemsCreatedListener.onAllFilterItemsCreated(this);
		}
	}
	
	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public ListFilterItemsCreatorImpl setOnFilterItemsCreatedListener(OnFilterItemsCreatedListener l) {
		mOnFilterItemsCreatedListener = l;
		return this;
	}



	public static interface OnFilterItemsCreatedListener{
		void onAllFilterItemsCreated(ListFilterItemsCreator listFilterItemsCreator);
	}
}

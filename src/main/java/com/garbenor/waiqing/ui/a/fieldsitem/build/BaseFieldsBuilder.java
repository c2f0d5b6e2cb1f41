/*
 * Queues FieldsItems in three groups (top, main and bottom) and builds them in that order, handing
 * each to the activity together with the InfoItemAdapter currently being filled. Adapters are
 * created lazily: whenever the need flag is set, a new one is made and appended to the
 * SectionAdapter. That happens at start, after an outside adapter is inserted and after the main
 * queue is cleared. Items named in a FieldsBuildHandler's before and relation maps are built next
 * to the item that names them, and their ids are recorded so the main loop skips them later.
 * Parent and child halves wait in a shared id-to-flag map until both have been seen.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.build;

import android.widget.BaseAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapterCreator;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseFieldsBuilder extends FieldsBuildHandler.FieldsBuilder{
	
	/**
	 * Index from id to queued item, kept in step with mWaitBuildFieldsItems so a repeated id
	 * replaces its queued entry in place.
	 */
	private HashMap<String, FieldsItem> mWaitBuildMapIdToFieldsItem = new HashMap<String, FieldsItem>();
	private List<FieldsItem> mWaitBuildFieldsItems = new ArrayList<FieldsItem>();
	private List<FieldsItem> mWaitBuildTopFieldsItems = new ArrayList<FieldsItem>();
	private List<FieldsItem> mWaitBuildBottomFieldsItems = new ArrayList<FieldsItem>();
	
	private InfoItemAdapterCreator mInfoItemAdapterCreator;
	private InfoItemAdapter mWaitBuildInfoItemAdapter;
	/**
	 * True when the next build must start a new InfoItemAdapter section; only
	 * checkNeedNewInfoItemAdapter sets it back to false.
	 */
	private boolean mNeedNewInfoItemAdapter = true;
	
	/**
	 * Ids already built as before or relation items in the current pass, used as a set;
	 * buildFieldsItems resets it to null.
	 */
	private HashMap<String, String> mMapBuildedIds;

	private FieldsBaseActivity mActivity;
	private SectionAdapter mSectionAdapter;
	
	/**
	 * Last adapter placed in the section list; each new InfoItemAdapter is linked to it as its
	 * previous adapter.
	 */
	private BaseAdapter mPrevAdapter;
	
	/**
	 * Records, per item id, whether the first half of a parent/child pair to arrive was built
	 * (true) or marked unused (false).
	 */
	private HashMap<String, Boolean> mMapUseFieldsIds;
	
	public BaseFieldsBuilder(FieldsBaseActivity activity,SectionAdapter sectionAdapter){
		mActivity = activity;
		mSectionAdapter = sectionAdapter;
	}

	public BaseFieldsBuilder setInfoItemAdapterCreator(InfoItemAdapterCreator creator){
		mInfoItemAdapterCreator = creator;
		return this;
	}
	
	@Override
	public void addAdapterToSection(BaseAdapter adapter) {
		// A null adapter is not added, but it still becomes mPrevAdapter and forces a new
		// InfoItemAdapter, so later items start a new section.
		if(adapter != null){
			mSectionAdapter.addSection(adapter);
		}
		mPrevAdapter = adapter;
		mNeedNewInfoItemAdapter = true;
	}

	@Override
	public void buildFieldsItems(FieldsBuildHandler fieldsBuildHandler) {
		// Example: if the handler gives item B the before id A and the relation id C, and both are
		// queued, B builds as A, B, C. A and C are then recorded, so when the loop reaches them
		// they are skipped. B itself is not recorded.
		mMapBuildedIds = null;
		buildTopFieldsItems(fieldsBuildHandler, null);
		for(FieldsItem item : mWaitBuildFieldsItems){
			if(mMapBuildedIds != null && mMapBuildedIds.containsKey(item.getId())){
				continue;
			}
			for(String id : fieldsBuildHandler.getBeforeIds(item.getId())){
				addRelationBuildedId(id);
				FieldsItem relationedFieldsItem = mWaitBuildMapIdToFieldsItem.get(id);
				if(relationedFieldsItem != null){
					buildFieldsItem(relationedFieldsItem);
				}
			}
			buildFieldsItem(item);
			for(String id : fieldsBuildHandler.getRelationIds(item.getId())){
				addRelationBuildedId(id);
				FieldsItem relationedFieldsItem = mWaitBuildMapIdToFieldsItem.get(id);
				if(relationedFieldsItem != null){
					buildFieldsItem(relationedFieldsItem);
				}
			}
		}
		buildBottomFieldsItems(null);
		
		clearWaitBuildFieldsItem();
	}
	
	@Override
	public List<FieldsItem> getAllFieldsItem() {
		// Returns a new list in top, main, bottom order.
		List<FieldsItem> items = new ArrayList<FieldsItem>();
		items.addAll(mWaitBuildTopFieldsItems);
		items.addAll(mWaitBuildFieldsItems);
		items.addAll(mWaitBuildBottomFieldsItems);
		return items;
	}
	
	@Override
	public void addWaitBuildFieldsItem(FieldsItem item) {
		// put returns the item the id had before; a repeated id takes that item's slot, so order
		// follows first insertion.
		FieldsItem prevItem = mWaitBuildMapIdToFieldsItem.put(item.getId(), item);
		if(prevItem == null){
			mWaitBuildFieldsItems.add(item);
		}else{
			int index = mWaitBuildFieldsItems.indexOf(prevItem);
			mWaitBuildFieldsItems.set(index,item);
		}
	}

	@Override
	public void addWaitBuildFieldsItemBottom(FieldsItem item) {
		super.addWaitBuildFieldsItemBottom(item);
		mWaitBuildBottomFieldsItems.add(item);
	}
	
	@Override
	public void topWaitBuildFieldsItem() {
		super.topWaitBuildFieldsItem();
		// After the move, the id index is empty, so relation lookups made while top items build
		// find only items queued afterwards.
		mWaitBuildTopFieldsItems.addAll(mWaitBuildFieldsItems);
		clearWaitBuildFieldsItem();
	}
	
	private void clearWaitBuildFieldsItem(){
		mWaitBuildFieldsItems.clear();
		mWaitBuildMapIdToFieldsItem.clear();
		mWaitBuildInfoItemAdapter = null;
		mNeedNewInfoItemAdapter = true;
	}
	
	@Override
	public void onCustomFieldsUnuse(FieldsBuildHandler fieldsBuildHandler,
			CustomFields cf, String id) {
		// Only a FillActivity reacts to an unused field.
		if(mActivity instanceof FillActivity){
			FillActivity fillActivity = (FillActivity)mActivity;
			FieldsItem fieldsItem = mWaitBuildMapIdToFieldsItem.get(id);
			if(fieldsItem != null){
				// Parent case: if the child has no flag yet, the parent is recorded as unused; if
				// the child was built (true), the parent builds with only its child fields and
				// goes to the activity; if the child is also unused, nothing is built.
				if(fieldsItem.getChildFieldsItem() != null){
					Boolean use = getChildParentFieldsUse(fieldsItem.getChildFieldsItem());
					if(use == null){
						addChildParentFieldsUse(fieldsItem, false);
					}else{
						if(use){//有子的都是父项
							fieldsItem.setJustUseChildFields(true)
								.buildChildFieldsItem(fillActivity);
							checkNeedNewInfoItemAdapter();
							activityBuildFieldsItem(fieldsItem);
						}
					}
				}else{
					// Child case: with no flag for the parent, the child is recorded as unused; if
					// the parent was built, the parent is passed to the activity again.
					if(fieldsItem.getParentFieldsItem() != null){
						Boolean use = getChildParentFieldsUse(fieldsItem.getParentFieldsItem());
						if(use == null){
							addChildParentFieldsUse(fieldsItem, false);
						}else if(use){
							checkNeedNewInfoItemAdapter();
							activityBuildFieldsItem(fieldsItem.getParentFieldsItem());
						}
					}else{
						fieldsItem.onFillItemUnuse(mActivity);
					}
				}
			}
		}
	}
	
	/**
     * 添加系统自带的表单
     * @param cf
     * @param isAfter 是赋值依赖还是关联字段
     */
	@Override
	public void onAddSystemFields(FieldsBuildHandler helper,
            CustomFields cf,String id,boolean isAfter){
		// Only an id still in the main queue is changed and built; an unknown id is ignored.
		FieldsItem fieldsItem = mWaitBuildMapIdToFieldsItem.get(id);
		if(fieldsItem != null){
			changeFieldsItem(fieldsItem,cf,isAfter);
			buildFieldsItem(fieldsItem);
		}
	}
	
	/**
	 * For each top item, this skips ids already built as relations and items whose custom field is
	 * unused. It applies the custom field's alias and required setting, then builds the before
	 * items, the item and the relation items. The top queue is cleared afterwards, so a second
	 * call builds nothing.
	 */
	@Override
	public void buildTopFieldsItems(FieldsBuildHandler fieldsBuildHandler,
			List<CustomFields> listCustomFields) {
		super.buildTopFieldsItems(fieldsBuildHandler, listCustomFields);
		for(FieldsItem item : mWaitBuildTopFieldsItems){
			if(mMapBuildedIds != null && mMapBuildedIds.containsKey(item.getId())){
				continue;
			}
			
			CustomFields fields = CustomFieldsManager.findCustomFieldsByName(listCustomFields, item.getId());
			if(fields != null){
				if(fields.is_use == false){
					continue;
				}else{
					changeFieldsItem(item, fields, false);
				}
			}
			for(String id : fieldsBuildHandler.getBeforeIds(item.getId())){
				addRelationBuildedId(id);
				FieldsItem relationedFieldsItem = mWaitBuildMapIdToFieldsItem.get(id);
				if(relationedFieldsItem != null){
					buildFieldsItem(relationedFieldsItem);
				}
			}
			
			buildFieldsItem(item);
			for(String id : fieldsBuildHandler.getRelationIds(item.getId())){
				addRelationBuildedId(id);
				FieldsItem relationedFieldsItem = mWaitBuildMapIdToFieldsItem.get(id);
				if(relationedFieldsItem != null){
					buildFieldsItem(relationedFieldsItem);
				}
			}
		}
		mWaitBuildTopFieldsItems.clear();
	}
	
	/**
	 * Map used as a set of ids, created on first use.
	 */
	private void addRelationBuildedId(String id){
		if(mMapBuildedIds == null){
			mMapBuildedIds = new HashMap<String, String>();
		}
		mMapBuildedIds.put(id, id);
	}
	
	@Override
	public void buildBottomFieldsItems(List<CustomFields> listCustomFields) {
		super.buildBottomFieldsItems(listCustomFields);
		// Bottom items are not checked against mMapBuildedIds, only against their custom field's
		// use flag.
		for(FieldsItem item : mWaitBuildBottomFieldsItems){
			CustomFields fields = CustomFieldsManager.findCustomFieldsByName(listCustomFields, item.getId());
			if(fields != null){
				if(fields.is_use == false){
					continue;
				}else{
					changeFieldsItem(item, fields, false);
				}
			}
			buildFieldsItem(item);
		}
		// Resets the pending adapter, so anything built after the bottom items starts a new
		// section.
		clearWaitBuildFieldsItem();
		
		mWaitBuildBottomFieldsItems.clear();
	}

	/**
	 * 当使用自定义字段时，用字段别名替换名称，同时处理是否可为空
	 * @param fieldsItem 要修改的FieldsItem
	 * @param cf 自定义字段
	 * @param isAfter 是赋值依赖还是关联字段
	 */
	protected void changeFieldsItem(FieldsItem fieldsItem,CustomFields cf,boolean isAfter){
		// Example: with isAfter false and a renamable item, the name becomes cf's alias, while an
		// item built as another field's before or relation keeps its name. is_must true gives
		// setCanEmpty(false).
		if(isAfter == false){//名称可被自定义字段修改时用别名替代
			if(fieldsItem.isNameChangeByCustomFields() == true){
				fieldsItem.setName(cf.getAlias());
			}
		}
		if(fieldsItem.isEmptyChangeByCustomFields()){
			fieldsItem.setCanEmpty(cf.is_must == false);
		}
		
		fieldsItem.setSystemFields(cf);
	}
	
	/**
	 * A child item never reaches the activity itself, because its parent is built in its place.
	 * Example: child C built first, with parent P unseen, records C as true. When P builds, it
	 * finds C true, builds its child fields and goes to the activity. If P comes first, the order
	 * is reversed with the same result.
	 */
	private void buildFieldsItem(FieldsItem item){
		// Runs before any branch so the activity is never handed a null adapter.
		checkNeedNewInfoItemAdapter();
		
		FieldsItem parentFieldsItem = item.getParentFieldsItem();
		if(parentFieldsItem != null){
			Boolean use = getChildParentFieldsUse(parentFieldsItem);
			if(use == null){
				addChildParentFieldsUse(item, true);
			}else{
				if(use == true){
					parentFieldsItem.buildChildFieldsItem(mActivity);
				}else{
					parentFieldsItem.setJustUseChildFields(true).buildChildFieldsItem(mActivity);
				}
				
				activityBuildFieldsItem(parentFieldsItem);
			}
			return;
		}
		FieldsItem childFieldsItem = item.getChildFieldsItem();
		if(childFieldsItem != null){
			Boolean use = getChildParentFieldsUse(childFieldsItem);
			if(use == null){
				addChildParentFieldsUse(item, true);
			}else{
				if(use){
					item.buildChildFieldsItem(mActivity);
				}
				activityBuildFieldsItem(item);
			}
		}else{
			activityBuildFieldsItem(item);
		}
	}
	
	private void activityBuildFieldsItem(FieldsItem item){
		mActivity.onBuildFieldsItem(item,mWaitBuildInfoItemAdapter);
	}
	
	protected FieldsBaseActivity getActivity(){
		return mActivity;
	}
	
	private void addChildParentFieldsUse(FieldsItem item, boolean hit){
		if(mMapUseFieldsIds == null){
			mMapUseFieldsIds = new HashMap<String, Boolean>();
		}
		mMapUseFieldsIds.put(item.getId(), hit);
	}
	
	/**
	 * Returns null both when no map exists and when the id is unrecorded; callers read null as
	 * "other half not seen yet".
	 */
	private Boolean getChildParentFieldsUse(FieldsItem item){
		if(mMapUseFieldsIds == null){
			return null;
		}
		return mMapUseFieldsIds.get(item.getId());
	}
	
	/**
	 * Each new adapter becomes a new section; the flag then stays false until an outside adapter
	 * is added or the queue is cleared.
	 */
	private void checkNeedNewInfoItemAdapter(){
		if(mNeedNewInfoItemAdapter){
			mWaitBuildInfoItemAdapter = createInfoItemAdapter();
			mSectionAdapter.addSection(mWaitBuildInfoItemAdapter);
			mNeedNewInfoItemAdapter = false;
		}
	}
	
	/**
	 * Without a creator, the adapter is configured from the activity's ItemUIType providers;
	 * otherwise the creator supplies it. Either way it is linked to the previous adapter, becomes
	 * mPrevAdapter, is put in fill mode if the activity fills, and is registered with the
	 * activity.
	 */
	@Override
	public InfoItemAdapter createInfoItemAdapter(){
		InfoItemAdapter infoItemAdapter;
        if(mInfoItemAdapterCreator == null){
        	
        	infoItemAdapter = new InfoItemAdapter();
        	ItemUIType itemUIType = mActivity.getItemUIType();
			infoItemAdapter.setDefaultViewProvider(itemUIType.getDefaultItemViewProvider());
			infoItemAdapter.setViewWrapperProvider(itemUIType.getViewWrapperProvider());
			infoItemAdapter.setNameColorProvider(itemUIType.getNameColorProvider());
			infoItemAdapter.setUIStyleProvider(itemUIType.getUIStyleProvider());
        }else{
        	infoItemAdapter = mInfoItemAdapterCreator.onCreateInfoItemAdapter();
        }
        infoItemAdapter.setPrevAdapter(mPrevAdapter);
        mPrevAdapter = infoItemAdapter;
        if(mActivity.isFill()){
        	infoItemAdapter.setForFill();
        }
        mActivity.addInfoItemManageAddListener(infoItemAdapter);
        infoItemAdapter.setOnChildViewClickListener(mActivity);
        return infoItemAdapter;
	}
	
	/**
	 * Gives subclasses the adapter the next item will go into, creating it and adding it as a
	 * section if needed.
	 */
	protected InfoItemAdapter getWaitBuildInfoItemAdapter(){
		checkNeedNewInfoItemAdapter();
		return mWaitBuildInfoItemAdapter;
	}

	/**
	 * Non-system custom fields add nothing in this builder.
	 */
	@Override
	public void onAddCustomFields(FieldsBuildHandler helper,
            CustomFields cf,String id){
	}
}

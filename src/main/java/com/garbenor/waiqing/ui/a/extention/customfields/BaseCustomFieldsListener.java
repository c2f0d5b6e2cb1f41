/*
 * Queues field items and then builds them, in order, into InfoItemAdapter sections of a shared
 * SectionAdapter. CustomFieldsHandler drives it. It calls buildTopFieldsItems first, then
 * onAddSystemFields or onCustomFieldsUnuse for each configured field, then buildBottomFieldsItems;
 * when there is no config it calls buildFieldsItems alone. Items queued before
 * topWaitBuildFieldsItem form the top group, and later ones are built only when the config names
 * them as system fields. On a FillActivity, linked parent and child items wait for each other
 * through a small map of use flags, so the pair is built once and in the right shape.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import android.widget.BaseAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapterCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseCustomFieldsListener extends CustomFieldsHandler.CustomFieldsListener{

	private FieldsBaseActivity	mActivity;
	private SectionAdapter		mSectionAdapter;
	
	/**
	 * Index of the main queue by item id, so a system field can find its queued item and a
	 * re-added id replaces the old entry in place.
	 */
	private HashMap<String, FieldsItem> mWaitBuildMapIdToFieldsItem = new HashMap<String, FieldsItem>();
	private List<FieldsItem> mWaitBuildFieldsItems = new ArrayList<FieldsItem>();
	private List<FieldsItem> mWaitBuildTopFieldsItems = new ArrayList<FieldsItem>();
	private List<FieldsItem> mWaitBuildBottomFieldsItems = new ArrayList<FieldsItem>();

	private InfoItemAdapter 		mWaitBuildInfoItemAdapter;
	private InfoItemAdapterCreator 	mInfoItemAdapterCreator;
	/**
	 * True means the next built item must start a fresh InfoItemAdapter section after whatever was
	 * added last.
	 */
	private boolean 				mNeedNewInfoItemAdapter = true;

	/**
	 * Created lazily. For a parent or child item seen before its partner, it records whether that
	 * item is used (true) or unused (false). A missing key means not seen yet.
	 */
	private HashMap<String, Boolean> 	mMapUseFieldsIds;
	
	public BaseCustomFieldsListener(FieldsBaseActivity activity,SectionAdapter sa) {
		mActivity = activity;
		mSectionAdapter = sa;
	}
	
	public BaseCustomFieldsListener setInfoItemAdapterCreator(InfoItemAdapterCreator creator){
		mInfoItemAdapterCreator = creator;
		return this;
	}
	
	@Override
	public void addAdapterToSection(BaseAdapter adapter) {
		if(adapter != null){
			mSectionAdapter.addSection(adapter);
		}
		// Setting the flag even for a null adapter means items built afterwards go into a new
		// section placed after this one, so section order follows call order.
		mNeedNewInfoItemAdapter = true;
	}
	
	@Override
	public void buildFieldsItems() {
		// Path with no config: top, main and bottom queues are built as they are, in that order.
		buildTopFieldsItems(null);
		for(FieldsItem fi : mWaitBuildFieldsItems){
			buildFieldsItem(fi);
		}
		buildBottomFieldsItems(null);
		clearWaitBuildFieldsItem();
	}
	
	@Override
	public List<FieldsItem> getAllFieldsItem() {
		List<FieldsItem> fis = new ArrayList<FieldsItem>();
		fis.addAll(mWaitBuildTopFieldsItems);
		fis.addAll(mWaitBuildFieldsItems);
		fis.addAll(mWaitBuildBottomFieldsItems);
		return fis;
	}
	
	@Override
	public void onAddSystemFields(CustomFieldsHandler handler,CustomFields cf,String id, boolean bRelation) {
		// Only ids still in the main queue respond. Relation ids arrive here with bRelation true,
		// so they keep their own names.
		FieldsItem fi = mWaitBuildMapIdToFieldsItem.get(id);
		if(fi != null){
			changeFieldsItem(fi,cf,bRelation);
			buildFieldsItem(fi);
		}
	}
	
	@Override
	public void onAddCustomFields(CustomFieldsHandler handler,CustomFields cf,String id) {
		
	}

	@Override
	public void onCustomFieldsUnuse(CustomFieldsHandler handler,CustomFields cf,String id) {
		if(mActivity instanceof FillActivity){
			FillActivity fa = (FillActivity) mActivity;
			// For an unused item in a parent/child pair, a null flag means the partner is not
			// processed yet, so "unused" is recorded for it. A true flag means the partner was
			// used and is waiting. False means both are unused, and nothing is built.
			FieldsItem fi = mWaitBuildMapIdToFieldsItem.get(id);
			if(fi != null){
				if(fi.getChildFieldsItem() != null){
					Boolean b = getChildParentFieldsUse(fi.getChildFieldsItem());
					if(b == null){
						addChildParentFieldsUse(fi, false);
					}else if(b){
						// Here fi is an unused parent whose child is used, so the parent is built
						// carrying only its child fields.
						fi.setJustUseChildFields(true)
							.buildChildFieldsItem(fa);
						checkNeedNewInfoItemAdapter();
						mActivity.onBuildFieldsItem(fi, mWaitBuildInfoItemAdapter);
					}
				}else if(fi.getParentFieldsItem() != null){
					Boolean b = getChildParentFieldsUse(fi.getParentFieldsItem());
					if(b == null){
						addChildParentFieldsUse(fi, false);
					}else if(b){
						checkNeedNewInfoItemAdapter();
						// Here fi is an unused child whose parent was used and waiting, so the
						// parent is built by itself.
						mActivity.onBuildFieldsItem(fi.getParentFieldsItem(), mWaitBuildInfoItemAdapter);
					}
				}
			}
		}
	}
	
	@Override
	public void addWaitBuildFieldsItem(FieldsItem fi){
		// put returns the old item for a duplicate id, and the new one takes its list slot, so
		// order and size stay the same.
		FieldsItem old = mWaitBuildMapIdToFieldsItem.put(fi.getId(), fi);
		if(old == null){
			mWaitBuildFieldsItems.add(fi);
		}else{
			mWaitBuildFieldsItems.set(mWaitBuildFieldsItems.indexOf(old), fi);
		}
	}
	
	@Override
	public void addWaitBuildFieldsItemBottom(FieldsItem fi) {
		super.addWaitBuildFieldsItemBottom(fi);
		mWaitBuildBottomFieldsItems.add(fi);
	}
	
	@Override
	public void topWaitBuildFieldsItem() {
		super.topWaitBuildFieldsItem();
		// Everything queued so far becomes the top group, and the main queue and id map start
		// empty for the items that follow.
		mWaitBuildTopFieldsItems.addAll(mWaitBuildFieldsItems);
		clearWaitBuildFieldsItem();
	}
	
	@Override
	public FieldsItem findFieldsItem(String id) {
		return super.findFieldsItem(id);
	}
	
	private void clearWaitBuildFieldsItem(){
		mWaitBuildFieldsItems.clear();
		mWaitBuildMapIdToFieldsItem.clear();
		// Dropping the adapter together with setting the flag ensures the next build creates a new
		// section rather than appending to a finished one.
		mWaitBuildInfoItemAdapter = null;
		mNeedNewInfoItemAdapter = true;
	}
	
	protected void changeFieldsItem(FieldsItem fi,CustomFields cf, boolean bRelation){
		// Relation items keep their own name, and only whether they may be empty follows the
		// config.
		if(bRelation == false){
			if(fi.isNameChangeByCustomFields()){
				fi.setName(cf.getAlias());
			}
		}
		if(fi.isEmptyChangeByCustomFields()){
			// A required field maps to "cannot be empty", for example is_must true gives
			// setCanEmpty(false).
			fi.setCanEmpty(!cf.is_must);
		}
	}
	
	@Override
	public void buildTopFieldsItems(List<CustomFields> cfs) {
		super.buildTopFieldsItems(cfs);
		for(FieldsItem fi : mWaitBuildTopFieldsItems){
			// Top items missing from the config are built unchanged, and those the config marks
			// unused are skipped.
			CustomFields cf = CustomFieldsManager.findCustomFieldsByName(cfs, fi.getId());
			if(cf != null){
				if(cf.is_use == false){
					continue;
				}
				changeFieldsItem(fi, cf,false);
			}
			buildFieldsItem(fi);
		}
		mWaitBuildTopFieldsItems.clear();
	}
	
	@Override
	public void buildBottomFieldsItems(List<CustomFields> cfs) {
		super.buildBottomFieldsItems(cfs);
		for(FieldsItem fi : mWaitBuildBottomFieldsItems){
			CustomFields cf = CustomFieldsManager.findCustomFieldsByName(cfs, fi.getId());
			if(cf != null){
				if(cf.is_use == false){
					continue;
				}
				changeFieldsItem(fi, cf,false);
			}
			buildFieldsItem(fi);
		}
		// Clearing the main queue too ends the build cycle, and the bottom queue is emptied last.
		clearWaitBuildFieldsItem();
		mWaitBuildBottomFieldsItems.clear();
	}
	
	private void buildFieldsItem(FieldsItem fi){
		checkNeedNewInfoItemAdapter();
		if(mActivity instanceof FillActivity){
			FillActivity fa = (FillActivity) mActivity;
			// A non-null parent means fi is a child. The child is never built alone; its pair is
			// built only through the parent.
			FieldsItem parentFieldsItem = fi.getParentFieldsItem();
			if(parentFieldsItem != null){
				// Example: the parent was already seen as unused (false), so when the child is
				// used the parent is built with only its child fields. If the parent was used
				// (true), it is built with its child added.
				Boolean b = getChildParentFieldsUse(parentFieldsItem);
				if(b == null){
					addChildParentFieldsUse(fi, true);
				}else{
					if(b){
						parentFieldsItem.buildChildFieldsItem(fa);
					}else{
						parentFieldsItem.setJustUseChildFields(true)
								.buildChildFieldsItem(fa);
					}
					mActivity.onBuildFieldsItem(parentFieldsItem, mWaitBuildInfoItemAdapter);
				}
				return;
			}
			
			// A non-null child means fi is a parent. If the child is not seen yet, the parent
			// waits. If the child is used, the parent builds it too. If it is unused, the parent
			// is built alone.
			FieldsItem childFieldsItem = fi.getChildFieldsItem();
			if(childFieldsItem != null){
				Boolean b = getChildParentFieldsUse(childFieldsItem);
				if(b == null){
					addChildParentFieldsUse(fi, true);
					return;
				}else if(b){
					fi.buildChildFieldsItem(fa);
				}
			}
		}
		mActivity.onBuildFieldsItem(fi, mWaitBuildInfoItemAdapter);
	}
	
	protected FieldsBaseActivity getActivity(){
		return mActivity;
	}
	
	private void addChildParentFieldsUse(FieldsItem fi,boolean bUse){
		if(mMapUseFieldsIds == null){
			mMapUseFieldsIds = new HashMap<String, Boolean>();
		}
		mMapUseFieldsIds.put(fi.getId(), bUse);
	}
	
	private Boolean getChildParentFieldsUse(FieldsItem fi){
		return mMapUseFieldsIds == null ? null : mMapUseFieldsIds.get(fi.getId());
	}
	
	private void checkNeedNewInfoItemAdapter(){
		// The adapter comes from the creator when one is set, and is appended to the
		// SectionAdapter the moment it is made. Its position therefore reflects when the first
		// item of the section is built.
		if(mNeedNewInfoItemAdapter){
			if(mInfoItemAdapterCreator == null){
				mWaitBuildInfoItemAdapter = new InfoItemAdapter();
			}else{
				mWaitBuildInfoItemAdapter = mInfoItemAdapterCreator.onCreateInfoItemAdapter();
			}
			mSectionAdapter.addSection(mWaitBuildInfoItemAdapter);
			// Child-view clicks in this section are forwarded to the activity.
			mWaitBuildInfoItemAdapter.setOnChildViewClickListener(mActivity);
			mNeedNewInfoItemAdapter = false;
		}
	}
	
	/**
	 * Makes sure a section exists, so subclasses can add rows to the current adapter even before
	 * any item is built.
	 */
	protected InfoItemAdapter getWaitBuildInfoItemAdapter(){
		checkNeedNewInfoItemAdapter();
		return mWaitBuildInfoItemAdapter;
	}
}

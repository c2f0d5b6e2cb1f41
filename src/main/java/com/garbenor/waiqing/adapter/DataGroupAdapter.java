/*
 * Flattens a list of groups into one list of rows: each group gives a header row, then its
 * children unless it is collapsed. Groups with no children are dropped while the empty-child
 * filter is on. Child counts, view types and child views all come from the wrapped adapter, which
 * is the child adapter if one is set and otherwise the item adapter, after the item adapter is
 * loaded with that group's items. The row count is cached until notifyDataSetChanged, and clicks
 * on headers toggle per-group collapse flags that every count then reads.
 */
package com.garbenor.waiqing.adapter;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.waiqing_core.R;

import java.util.List;

public abstract class DataGroupAdapter<Item,Group extends DataGroupAdapter.DataGroupInterface<Item>>
	extends SetBaseAdapter<Group> implements View.OnClickListener{
	
	/**
	 * One instance is reused and overwritten by every calculatePosInfo call, so callers of getItem
	 * must read it before the next lookup.
	 */
	private PosInfo<Group,Item> mPosInfo = new PosInfo<Group,Item>();
	/**
	 * -1 means the row count has not been computed since the last data change.
	 */
	private int mCount = -1;
	private BaseAdapter mChildAdapter;
	private SetBaseAdapter<Item> mItemAdapter;
	private boolean mIsCollapseGroup;
	private boolean mFilterChildEmpty = true;

	/**
	 * Collapse flags are keyed by group hashCode, so groups with equal hashCode share one flag; a
	 * missing key reads as expanded.
	 */
	private SparseBooleanArray mMapGroupCollapse = new SparseBooleanArray();

    /**
     * getChildSize and getView use this adapter without a null check, so it must be set before the
     * list is shown.
     */
    public DataGroupAdapter setItemAdaper(SetBaseAdapter<Item> adapter){
        mItemAdapter = adapter;
        return this;
    }

    /**
     * Optional; when set it takes over counts, view types and views, while the item adapter still
     * receives each group's items.
     */
    public DataGroupAdapter setChildAdapter(BaseAdapter adapter){
        mChildAdapter = adapter;
        return this;
    }

	/**
	 * 设置组是否可以折叠，默认不可折叠
	 */
	public DataGroupAdapter setIsCollapseGroup(boolean enable){
		mIsCollapseGroup = enable;
		return this;
	}

	/**
	 * 子项为0时是否过滤掉组
	 */
	public DataGroupAdapter setIsFilterChildEmpty(boolean filter){
		mFilterChildEmpty = filter;
		return this;
	}

	public boolean isCollapseGroup(){
		return mIsCollapseGroup;
	}

	@Override
	public int getCount() {
		// Example: group A with 2 children, B with none while filtering, and C with 3 children but
		// collapsed give 1+2, then 0, then 1, for 4 rows.
		if(mCount == -1){
		    int size = 0;
		    for(Group group : mListObject){
		        int childsize = getChildSize(group);
		        if(childsize > 0 || !mFilterChildEmpty){
		            ++size;
		            if(!isCollapse(group)){
		                size+=childsize;
		            }
		        }
		    }
		    mCount = size;
		}
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the shared PosInfo for the row, not the raw item.
		return calculatePosInfo(position);
	}

	/**
	 * Walks the same layout as getCount. A matching group returns its header row and a matching
	 * item returns its own row; the result is -1 if nothing matches, if the matched group is
	 * filtered out, or if the item sits in a collapsed or filtered group.
	 */
	public int getPosition(ItemFinder<Group, Item> finder) {
		int pos = 0;
		for(Group group : mListObject){
			int childsize = getChildSize(group);
			if(finder.isFindGroup(group)){
				return childsize > 0 || !mFilterChildEmpty ? pos : -1;
			}
			if(childsize > 0 || !mFilterChildEmpty){
			    if(!isCollapse(group)){
			        int childpos = 0;
    				List<Item> childs = group.getDataItems();
    				for(Item item : childs){
    					if(finder.isFindItem(item)){
    						// Example: with 3 rows before this group, the second child (childpos
    						// 1) returns 3 + 1 + 1 = 5, counting the header.
    						return pos + childpos + 1;
    					}
    					childpos++;
    				}
    			    pos+=childsize;
			    }
			}
			// The header row is added after the children, which is why the item row above adds 1
			// itself.
			if(childsize > 0 || !mFilterChildEmpty){
				pos++;
			}
		}
		return -1;
	}
	
	/**
	 * Counts every group, including ones filtered out of the rows.
	 */
	public int getGroupCount(){
		return mListObject.size();
	}
	
	public boolean isCollapse(Group group){
		return mMapGroupCollapse.get(group.hashCode(), false);
	}
	
	@Override
	public void notifyDataSetChanged(){
		// Clearing the cache makes the next getCount recount with the current data and collapse
		// flags.
		mCount = -1;
		super.notifyDataSetChanged();
	}

	/**
	 * With the groups above, position 2 falls in A with itemOffset 2, which gives item index 1,
	 * and position 3 is C's header. groupIndex counts filtered groups too, so it is the index in
	 * the group list.
	 */
	protected PosInfo<Group, Item> calculatePosInfo(int position) {
		int count = 0;
		int groupCount = 0;
		for (Group group : mListObject) {
			int childsize = getChildSize(group);
			boolean includeChild = childsize > 0 || !mFilterChildEmpty;
			int otherCount = includeChild ? 1 : 0;
			if (includeChild && !isCollapse(group)) {
				otherCount += childsize;
			}
			int totalCount = count + otherCount;
			if(position < totalCount){
				mPosInfo.group = group;
				mPosInfo.itemOffset = position - count;
				mPosInfo.groupIndex = groupCount;
				if(mPosInfo.itemOffset == 0){
					mPosInfo.item = null;
				}else{
					mPosInfo.item = (Item)getWrapAdapter().getItem(mPosInfo.itemOffset - 1);
				}
				return mPosInfo;
			}
			groupCount++;
			count = totalCount;
		}
		// A position past the end yields a null group with itemOffset 0, which isHead reports as a
		// header.
		mPosInfo.group = null;
		mPosInfo.item = null;
		mPosInfo.groupIndex = 0;
		mPosInfo.itemOffset = 0;
		return mPosInfo;
	}
    
	protected int getChildSize(Group group){
        // Side effect: this leaves the item adapter holding this group's items, which
        // calculatePosInfo relies on when it reads an item from the wrapped adapter right after.
        mItemAdapter.replaceAll(group.getDataItems());
        return getWrapAdapter().getCount();
    }

    @Override
    public int getItemViewType(int position) {
        PosInfo<Group, Item> info = calculatePosInfo(position);
        if (info.isHead()) {
            // Headers take the index just past the wrapped adapter's own types; for example it is
            // 2 when that adapter has types 0 and 1.
            return getWrapAdapter().getViewTypeCount();
        } else {
            return getWrapAdapter().getItemViewType(info.itemOffset - 1);
        }
    }

    protected boolean isHeadViewType(int viewType){
        return viewType == getWrapAdapter().getViewTypeCount();
    }

    @Override
    public int getViewTypeCount() {
        return getWrapAdapter().getViewTypeCount() + 1;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PosInfo<Group, Item> info = calculatePosInfo(position);
		View view;
		if(info.isHead()){
			view = getGroupHeadView(info.group, position, convertView, parent);
			// The tag lets onClick find which group to toggle.
			if(mIsCollapseGroup){
				view.setTag(R.id.view, info.group);
				view.setOnClickListener(this);
			}
		}else{
			// Reloads this group's items so the wrapped adapter's positions match itemOffset - 1,
			// before adapters implementing ItemAdapterInterface are given the current group.
			mItemAdapter.replaceAll(info.group.getDataItems());
			if(mChildAdapter != null){
				if(mChildAdapter instanceof ItemAdapterInterface){
					((ItemAdapterInterface)mChildAdapter).setDataGroup(info.group);
				}
			}
			if(mItemAdapter instanceof ItemAdapterInterface){
				((ItemAdapterInterface)mItemAdapter).setDataGroup(info.group);
			}
			view = getItemView(info, info.item, info.itemOffset - 1, convertView, parent);
		}
		return view;
	}
    
	public abstract View getGroupHeadView(Group group,int position, View convertView, ViewGroup parent);
	
	/**
	 * Here position is the child index within the group; overriders also get info and item.
	 */
	public View getItemView(PosInfo<Group, Item> info, Item item, int position, View convertView, ViewGroup parent){
        return getWrapAdapter().getView(position, convertView, parent);
	}
    
	protected BaseAdapter getWrapAdapter(){
	    return mChildAdapter == null ? mItemAdapter : mChildAdapter;
	}

	/**
	 * Flips the flag, then recounts and redraws through notifyDataSetChanged.
	 */
	protected void toggleGroupCollapse(DataGroupInterface group){
		final int hashCode = group.hashCode();
		boolean collapse = mMapGroupCollapse.get(hashCode, false);
		if(collapse){
			mMapGroupCollapse.put(hashCode, false);
		}else{
			mMapGroupCollapse.put(hashCode, true);
		}
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if(mIsCollapseGroup){
			Object obj = v.getTag(R.id.view);
			if(obj != null && obj instanceof DataGroupInterface){
				toggleGroupCollapse((DataGroupInterface)obj);
			}
		}
	}
    
    public static class PosInfo<Group, Item>{
    	public Group group;
    	public Item item;
    	public int groupIndex;
    	public int itemOffset;
    	
    	public boolean isHead(){
    		return itemOffset == 0;
    	}
    }
    
    public interface DataGroupInterface<E>{
    	public List<E> getDataItems();
    }
    
    public static interface ItemAdapterInterface<Group>{
    	public void setDataGroup(Group group);
    }
    
    public interface ItemFinder<Group, Item> {
    	public boolean isFindGroup(Group group);
    	public boolean isFindItem(Item item);
    }
}

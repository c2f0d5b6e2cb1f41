/*
 * Tracks selected items in a hash map keyed by the items themselves, and keeps a second list of
 * the order of selection only while sorting is on. In single-select mode, adding or toggling a new
 * item first drops the current selection. In multi-select mode, items pile up. Changes call
 * notifySelectObserver from Selectable, except when remove finds nothing or when the selection
 * mode or sorting is set. getAllSelectItem returns the order list while it exists, and otherwise
 * the map's values.
 */
package com.garbenor.common.choose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SelectableProvider<E> extends Selectable<E>{
    
    /**
     * Each item maps to itself, so getSelectItem returns the stored equal instance rather than the
     * argument.
     */
    private HashMap<E, E> mMapSelectItem = new HashMap<E, E>();
    // selection order, kept only while sorting is enabled
    private List<E> mSortItem;
    private boolean mMultiSelect = false;

    @Override
    public void addSelectItem(E item) {
        if(!mMultiSelect){
            mMapSelectItem.clear();
            if(mSortItem != null){
                mSortItem.clear();
            }
        }
        // put returns null only for a new key, so selecting an item again does not add it twice to
        // the order list.
        if(mMapSelectItem.put(item, item) == null){
            addSort(item);
        }

        notifySelectObserver();
    }

    @Override
    public boolean setSort(boolean set) {
        if(set){
            mSortItem = new ArrayList<E>();
            // Items selected before sorting was turned on enter the list in the map's iteration
            // order, not in the order they were chosen.
            mSortItem.addAll(mMapSelectItem.keySet());
        }else{
            mSortItem = null;
        }
        return true;
    }

    @Override
    public <T extends E> void addAllSelectItem(Collection<T> list) {
        if(list == null){
            return;
        }
        // In single mode, only the first element from the iterator is kept. An empty list leaves
        // the selection as it is but still notifies.
        if(isMultiSelect()){
            for(T item:list){
                if(mMapSelectItem.put(item, item) == null){
                    addSort(item);
                }
            }
        }else if(list.size() > 0){
            mMapSelectItem.clear();
            if(mSortItem != null){
                mSortItem.clear();
            }
            T src = list.iterator().next();
            mMapSelectItem.put(src, src);
            addSort(src);
        }
        
        notifySelectObserver();
    }

    @Override
    public boolean removeSelectItem(E item) {
        // Observers are told only when something was really removed.
        if(mMapSelectItem.remove(item) != null){
            removeSort(item);
            notifySelectObserver();
            return true;
        }
        return false;
    }

    @Override
    public boolean toggleSelectItem(E t) {
        boolean select;
        if(mMapSelectItem.containsKey(t)){
            mMapSelectItem.remove(t);
            removeSort(t);
            select = false;
        }else{
            // Selecting B while A is selected drops A, so the count stays 1.
            if(mMultiSelect == false){
                mMapSelectItem.clear();
                if(mSortItem != null){
                    mSortItem.clear();
                }
            }
            mMapSelectItem.put(t, t);
            addSort(t);
            select = true;
        }
        notifySelectObserver();
        return select;
    }

    @Override
    public void clearSelectItem() {
        mMapSelectItem.clear();
        if(mSortItem != null){
            mSortItem.clear();
        }
        notifySelectObserver();
    }

    @Override
    public boolean isSelected(E item) {
        return mMapSelectItem.containsKey(item);
    }
    
    @Override
    public boolean containSelect(){
        return mMapSelectItem.size() > 0;
    }

    @Override
    public Collection<E> getAllSelectItem() {
        if(mSortItem != null){
            // This returns the list field itself. The values below are a live view of the map.
            return mSortItem;
        }
        return mMapSelectItem.values();
    }
    
    @Override
    public E getSelectItem(E src){
        return mMapSelectItem.get(src);
    }

    @Override
    public int getSelectCount() {
        return mMapSelectItem.size();
    }

    @Override
    public void setMultiSelect(boolean multi) {
        // Turning multi-select off does not trim a selection that holds several items.
        mMultiSelect = multi;
    }

    @Override
    public boolean isMultiSelect() {
        return mMultiSelect;
    }

    private void addSort(E item){
        if(mSortItem != null){
            mSortItem.add(item);
        }
    }
    
    private void removeSort(E item){
        if(mSortItem != null){
            mSortItem.remove(item);
        }
    }
}

package com.garbenor.common.choose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SelectableProvider<E> extends Selectable<E>{
    
    private HashMap<E, E> mMapSeleteItem = new HashMap<E, E>();
    // selection order, kept only while sorting is enabled
    private List<E> mSortItem;
    private boolean mMultiSelect = false;

    @Override
    public void addSelectItem(E item) {
        if(!mMultiSelect){
            mMapSeleteItem.clear();
            if(mSortItem != null){
                mSortItem.clear();
            }
        }
        if(mMapSeleteItem.put(item, item) == null){
            addSort(item);
        }

        notifySelectObserver();
    }

    @Override
    public boolean setSort(boolean set) {
        if(set){
            mSortItem = new ArrayList<E>();
            // Items selected before sorting was turned on enter in the map's iteration order, not
            // the order they were picked.
            mSortItem.addAll(mMapSeleteItem.keySet());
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
        if(isMultiSelect()){
            for(T item:list){
                if(mMapSeleteItem.put(item, item) == null){
                    addSort(item);
                }
            }
        }else if(list.size() > 0){
            mMapSeleteItem.clear();
            if(mSortItem != null){
                mSortItem.clear();
            }
            T src = list.iterator().next();
            mMapSeleteItem.put(src, src);
            addSort(src);
        }
        
        notifySelectObserver();
    }

    @Override
    public boolean removeSelectItem(E item) {
        // Observers are told only when an item was actually removed.
        if(mMapSeleteItem.remove(item) != null){
            removeSort(item);
            notifySelectObserver();
            return true;
        }
        return false;
    }

    @Override
    public boolean toggleSelectItem(E t) {
        boolean select;
        if(mMapSeleteItem.containsKey(t)){
            mMapSeleteItem.remove(t);
            removeSort(t);
            select = false;
        }else{
            if(mMultiSelect == false){
                mMapSeleteItem.clear();
                if(mSortItem != null){
                    mSortItem.clear();
                }
            }
            mMapSeleteItem.put(t, t);
            addSort(t);
            select = true;
        }
        notifySelectObserver();
        return select;
    }

    @Override
    public void clearSelectItem() {
        mMapSeleteItem.clear();
        if(mSortItem != null){
            mSortItem.clear();
        }
        notifySelectObserver();
    }

    @Override
    public boolean isSelected(E item) {
        return mMapSeleteItem.containsKey(item);
    }
    
    @Override
    public boolean containSelect(){
        return mMapSeleteItem.size() > 0;
    }

    @Override
    public Collection<E> getAllSelectItem() {
        // Returns the live list or map view, not a copy, so later selection changes show through
        // it.
        if(mSortItem != null){
            return mSortItem;
        }
        return mMapSeleteItem.values();
    }
    
    @Override
    public E getSelectItem(E src){
        // Keys map to themselves, so this gives back the stored instance equal to src, or null.
        return mMapSeleteItem.get(src);
    }

    @Override
    public int getSelectCount() {
        return mMapSeleteItem.size();
    }

    @Override
    public void setMultiSelect(boolean multi) {
        // Switching to single-select does not trim a selection that already holds several items.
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

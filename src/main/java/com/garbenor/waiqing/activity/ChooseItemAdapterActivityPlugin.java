/*
 * Mirrors the chosen items into a horizontal strip. Each add, remove and clear callback from
 * ChooseActivityPlugin is applied to the ChooseItemAdapter. Tapping an item in the strip asks the
 * choose plugin to remove it from the choice. setHListView must run before any tap, because that
 * is where mChoosePlugin is set.
 */
package com.garbenor.waiqing.activity;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.garbenor.adapter.anim.HorizontalAnimationAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.ChooseActivityPlugin;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.Collection;

public class ChooseItemAdapterActivityPlugin implements ChooseActivityPlugin.ChooseItemChangePlugin<BaseUser>, AdapterView.OnItemClickListener{

    private BaseUserMultiLevelActivity.ChooseItemAdapter mAdapter;
    private ChooseActivityPlugin<BaseUser> mChoosePlugin;
    
    public ChooseItemAdapterActivityPlugin(BaseUserMultiLevelActivity.ChooseItemAdapter adapter){
        mAdapter = adapter;
    }
    
    /**
     * Divider, cache hint and selector are cleared, with 0 as a transparent colour. The adapter is
     * wrapped in a HorizontalAnimationAdapter that is linked back to it, and that wrapper is what
     * the strip shows.
     */
    public ChooseItemAdapterActivityPlugin setHListView(HListView hlv,ChooseActivityPlugin<BaseUser> cp){
        mChoosePlugin = cp;
        hlv.setDivider(null);
        hlv.setCacheColorHint(0);
        hlv.setSelector(new ColorDrawable(0));
        hlv.setOnItemClickListener(this);
        
        HorizontalAnimationAdapter animationAdapter = new HorizontalAnimationAdapter(mAdapter);
        mAdapter.setAnimatableAdapter(animationAdapter);
        animationAdapter.setAbsListView(new ListView(hlv.getContext()));
        hlv.setAdapter(animationAdapter);
        return this;
    }
    
    @Override
    public void onItemsAdd(ChooseActivityPlugin<BaseUser> ap,
            Collection<BaseUser> beAddItems) {
        mAdapter.addAll(beAddItems);
    }

    @Override
    public void onItemAdd(ChooseActivityPlugin<BaseUser> ap,
            BaseUser beAddItem) {
        mAdapter.addItem(beAddItem);
    }

    @Override
    public void onItemRemove(ChooseActivityPlugin<BaseUser> ap,
            BaseUser beRemoveItem) {
        // When departments are selectable the given object is removed. Otherwise removal goes by
        // id, so an entry with the same id but a different object is also removed.
        if( ap.isDeptSelect() ){
            mAdapter.removeItem(beRemoveItem);
        }else{
            mAdapter.removeItemById(beRemoveItem.getId());
        }
    }

    @Override
    public void onItemsRemove(ChooseActivityPlugin<BaseUser> ap,
            Collection<BaseUser> beRemoveItems) {
        mAdapter.removeAllItem(beRemoveItems);
    }

    @Override
    public void onClear(ChooseActivityPlugin<BaseUser> ap) {
        mAdapter.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Object obj = parent.getItemAtPosition(position);
        // Only BaseUser items are handled, and any other item at that position is ignored.
        if( obj != null && obj instanceof BaseUser ){
            BaseUser bu = (BaseUser)obj;
            mChoosePlugin.removeChooseItem(bu);
        }
    }
}

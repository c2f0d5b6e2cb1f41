/*
 * Keeps the chosen items of a screen and routes every change through the activity's plugins.
 * Interceptor plugins are asked before an add or remove. Item-change plugins then hear the exact
 * add, remove or clear, and change plugins are told last. ChooseParamProvider sets single or
 * multiple choice and marks the "no item". Without it, choice is single and no item counts as "no
 * item". Because isChooseItem also asks interceptors, an item can count as chosen without being in
 * the list.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The choices of a choose screen (users, departments, types...). Single choice keeps one item;
 * multiple choice keeps many; a "no item" choice stands alone. Interceptor plugins may refuse an
 * add or a remove; item-change plugins hear of each change, change plugins of every change.
 */
public class ChooseActivityPlugin<T> extends ActivityPlugin<BaseActivity>{
	
	public static interface ItemParentProvider<T>{
		public T getParent(T item);
		
		public Collection<T> getBrothers(T item);
		
		public boolean isParentEquals(T item1, T item2);
	}
	
	public static interface ChooseParamProvider<T>{
		public boolean isMultiChoose();
		
		public boolean isDepartSelectable();
		
		public boolean isNoItem(T item);
	}
	
	public static interface ChooseChangePlugin<T> extends ActivityBasePlugin{
		public void onChooseChanged(ChooseActivityPlugin<T> ap);
	}
	
	public static interface ChooseItemChangePlugin<T> extends ActivityBasePlugin{
		public void onItemsAdd(ChooseActivityPlugin<T> ap, Collection<T> beAddItems);
		
		public void onItemAdd(ChooseActivityPlugin<T> ap, T beAddItem);
		
		public void onItemRemove(ChooseActivityPlugin<T> ap, T beRemoveItem);
		
		public void onItemsRemove(ChooseActivityPlugin<T> ap, Collection<T> beRemoveItems);
		
		public void onClear(ChooseActivityPlugin<T> ap);
	}
	
	/**
	 * True from onInterceptAddItem or onInterceptRemoveItem stops that change; true from
	 * onInterceptIsChooseItem shows the item as chosen.
	 */
	public static interface ChooseIntercepterPlugin<T> extends ActivityBasePlugin{
		public boolean onInterceptAddItem(T item);
		
		public boolean onInterceptRemoveItem(T item);
		
		public boolean onInterceptIsChooseItem(T item);
	}

	/**
	 * Chosen items in the order they were added, handed out only as a read-only view.
	 * addChooseItem and addAllChoose skip any item isChooseItem already reports.
	 */
	private final List<T> mChooseItems = new ArrayList<T>();
	private ItemParentProvider<T> mItemParentProvider;
	private ChooseParamProvider<T> mChooseParamProvider;
	
	public ChooseActivityPlugin<T> setItemParentProvider(ItemParentProvider<T> provider){
		mItemParentProvider = provider;
		return this;
	}
	
	public ChooseActivityPlugin<T> setChooseParamProvider(ChooseParamProvider<T> provider){
		mChooseParamProvider = provider;
		return this;
	}
	
	/**
	 * With no param provider this is false, so every add replaces the current choice.
	 */
	private boolean isMultiChoose(){
		return mChooseParamProvider != null && mChooseParamProvider.isMultiChoose();
	}
	
	/**
	 * Whether departments are chosen (as items) too.
	 */
	public boolean isDeptSelect(){
		return mChooseParamProvider != null && mChooseParamProvider.isDepartSelectable();
	}
	
	private boolean isNoItem(T item){
		return mChooseParamProvider != null && mChooseParamProvider.isNoItem(item);
	}
	
	@SuppressWarnings("unchecked")
	public boolean isChooseItem(T item){
		// List.contains compares with equals, not identity.
		if(mChooseItems.contains(item)){
			return true;
		}
		if(mActivity != null){
			for(ChooseIntercepterPlugin<T> p : mActivity.getPlugins(ChooseIntercepterPlugin.class)){
				if(p.onInterceptIsChooseItem(item)){
					return true;
				}
			}
		}
		return false;
	}
	
	public int getChooseCount(){
		return mChooseItems.size();
	}
	
	public Collection<T> getChooseItems(){
		return Collections.unmodifiableList(mChooseItems);
	}
	
	public boolean hasNoItem(){
		for(T item : mChooseItems){
			if(isNoItem(item)){
				return true;
			}
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private boolean interceptAdd(T item){
		if(mActivity != null){
			for(ChooseIntercepterPlugin<T> p : mActivity.getPlugins(ChooseIntercepterPlugin.class)){
				if(p.onInterceptAddItem(item)){
					return true;
				}
			}
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private boolean interceptRemove(T item){
		if(mActivity != null){
			for(ChooseIntercepterPlugin<T> p : mActivity.getPlugins(ChooseIntercepterPlugin.class)){
				if(p.onInterceptRemoveItem(item)){
					return true;
				}
			}
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private Collection<ChooseItemChangePlugin<T>> itemChangePlugins(){
		if(mActivity == null){
			return Collections.emptyList();
		}
		Collection<ChooseItemChangePlugin<T>> list = new ArrayList<ChooseItemChangePlugin<T>>();
		for(ChooseItemChangePlugin<T> p : mActivity.getPlugins(ChooseItemChangePlugin.class)){
			list.add(p);
		}
		return list;
	}
	
	@SuppressWarnings("unchecked")
	private void notifyChooseChanged(){
		if(mActivity != null){
			for(ChooseChangePlugin<T> p : mActivity.getPlugins(ChooseChangePlugin.class)){
				p.onChooseChanged(this);
			}
		}
	}
	
	/**
	 * With single choice, or when the item or a chosen one is the "no item", the item replaces
	 * what was chosen.
	 */
	public void addChooseItem(T item){
		// An item already chosen is not added twice. A refusing interceptor stops the add before
		// anything is cleared.
		if(isChooseItem(item) || interceptAdd(item)){
			return;
		}
		// Example: single choice with [A], adding B clears (onClear fires) and gives [B]. Multiple
		// choice with [A, B], adding the no item N gives [N]; adding C after that clears N and
		// gives [C].
		if(!isMultiChoose() || isNoItem(item) || hasNoItem()){
			clearChoose();
		}
		mChooseItems.add(item);
		for(ChooseItemChangePlugin<T> p : itemChangePlugins()){
			p.onItemAdd(this, item);
		}
		notifyChooseChanged();
	}
	
	/**
	 * The "no item" choice: it stands alone.
	 */
	public void addNoItem(T item){
		// isChooseItem is not checked here, so adding the same no item again still clears, re-adds
		// it and fires onItemAdd.
		if(interceptAdd(item)){
			return;
		}
		clearChoose();
		mChooseItems.add(item);
		for(ChooseItemChangePlugin<T> p : itemChangePlugins()){
			p.onItemAdd(this, item);
		}
		notifyChooseChanged();
	}
	
	/**
	 * The single-choice and no-item rules are not applied here; accepted items are just appended.
	 * Listeners get one onItemsAdd with only the accepted items, and nothing fires if none were
	 * accepted. An item repeated in the input is added once, because the list already holds it by
	 * its second turn.
	 */
	public void addAllChoose(Collection<? extends T> items){
		List<T> added = new ArrayList<T>();
		for(T item : items){
			if(!isChooseItem(item) && !interceptAdd(item)){
				mChooseItems.add(item);
				added.add(item);
			}
		}
		if(added.size() > 0){
			for(ChooseItemChangePlugin<T> p : itemChangePlugins()){
				p.onItemsAdd(this, added);
			}
			notifyChooseChanged();
		}
	}
	
	public void removeChooseItem(T item){
		// An item that is not chosen, or that an interceptor keeps, is left in place and no
		// listener is told.
		if(!isChooseItem(item) || interceptRemove(item)){
			return;
		}
		// List.remove(Object) drops only the first element equal to the item.
		mChooseItems.remove(item);
		for(ChooseItemChangePlugin<T> p : itemChangePlugins()){
			p.onItemRemove(this, item);
		}
		notifyChooseChanged();
	}
	
	public void toggleChooseItem(T item){
		if(isChooseItem(item)){
			removeChooseItem(item);
		}else{
			addChooseItem(item);
		}
	}
	
	public void removeAllChoose(){
		// Change plugins are told even when nothing was chosen. onClear still fires only if the
		// list had items.
		clearChoose();
		notifyChooseChanged();
	}
	
	private void clearChoose(){
		// Clearing an empty list fires nothing. clearChoose never notifies change plugins itself;
		// each caller does that after its own step.
		if(mChooseItems.size() > 0){
			mChooseItems.clear();
			for(ChooseItemChangePlugin<T> p : itemChangePlugins()){
				p.onClear(this);
			}
		}
	}
	
	/**
	 * True when parent is one of child's parents, up the parent chain.
	 */
	public boolean isChild(T parent, T child){
		if(mItemParentProvider == null || parent == null || child == null){
			return false;
		}
		// The walk starts at the child's parent, so an item is not its own child. Example: C's
		// parent is B and B's parent is A; isChild(A, C) checks B, then A, and returns true.
		T p = mItemParentProvider.getParent(child);
		while(p != null){
			// A match is either equals or the provider's own parent equality.
			if(p.equals(parent) || mItemParentProvider.isParentEquals(p, parent)){
				return true;
			}
			p = mItemParentProvider.getParent(p);
		}
		return false;
	}
}

package com.garbenor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.garbenor.common.choose.SelectableProvider;
import com.garbenor.core.IDObject;
import com.garbenor.core.ToastManager;

import net.tsz.afinal.FinalActivity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An adapter over a list of items, with a selection. Changes notify the list; adding or removing
 * a single item also asks the AnimatableAdapter set on it to animate that row. Items are found
 * by id when they are IDObjects.
 */
public abstract class SetBaseAdapter<T> extends BaseAdapter implements AnimatableAdapter {

	/**
	 * Told after each change of the adapter's items.
	 */
	public static interface ItemObserver {
		public void onItemCountChanged(SetBaseAdapter<?> adapter);
	}

	/**
	 * Asked by the adapter's users before an item's click is handled; true stops the handling.
	 */
	public static interface OnItemClickIntercepter<T> {
		public boolean onInterceptItemClick(T item);
	}

	protected List<T> mListObject = new ArrayList<T>();

	protected ToastManager mToastManager = ToastManager.getInstance();

	private SelectableProvider<T> mSelectable;
	/**
	 * True while one item at a time is selected (not in multi-select mode).
	 */
	protected boolean mSingleMode = true;

	private AnimatableAdapter mAnimatableAdapter;

	private final List<ItemObserver> mItemObservers = new ArrayList<ItemObserver>();

	private OnItemClickIntercepter<T> mOnItemClickIntercepter;

	public void registerItemObserver(ItemObserver observer) {
		if (!mItemObservers.contains(observer)) {
			mItemObservers.add(observer);
		}
	}

	public void setOnItemClickIntercepter(OnItemClickIntercepter<T> intercepter) {
		mOnItemClickIntercepter = intercepter;
	}

	public OnItemClickIntercepter<T> getOnItemClickIntercepter() {
		return mOnItemClickIntercepter;
	}

	/**
	 * Redraws the list and tells the item observers.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		for (ItemObserver o : new ArrayList<ItemObserver>(mItemObservers)) {
			o.onItemCountChanged(this);
		}
	}

	@Override
	public int getCount() {
		return mListObject.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position < mListObject.size() ? mListObject.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The adapter's own list (not a copy).
	 */
	public List<T> getAllItem() {
		return mListObject;
	}

	public <E extends T> void replaceAll(Collection<E> items) {
		mListObject.clear();
		if (items != null) {
			mListObject.addAll(items);
		}
		notifyDataSetChanged();
	}

	public <E extends T> void addAll(Collection<E> items) {
		if (items != null) {
			mListObject.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void addItem(T item) {
		mListObject.add(item);
		notifyDataSetChanged();
		playAddAnimation(mListObject.size() - 1, this);
	}

	public void addItem(int position, T item) {
		mListObject.add(position, item);
		notifyDataSetChanged();
		playAddAnimation(position, this);
	}

	public void addItemWithoutAnim(T item) {
		mListObject.add(item);
		notifyDataSetChanged();
	}

	public void removeItem(T item) {
		int pos = mListObject.indexOf(item);
		if (pos >= 0) {
			mListObject.remove(pos);
			notifyDataSetChanged();
			playRemoveAnimation(pos, this);
		}
	}

	public void removeAllItem(Collection<? extends T> items) {
		if (items != null && mListObject.removeAll(items)) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Removes the first item with the id; returns it, or null when there is none.
	 */
	public T removeItemById(String id) {
		int pos = indexOfId(id);
		if (pos < 0) {
			return null;
		}
		T item = mListObject.remove(pos);
		notifyDataSetChanged();
		playRemoveAnimation(pos, this);
		return item;
	}

	public T getItemById(String id) {
		int pos = indexOfId(id);
		return pos < 0 ? null : mListObject.get(pos);
	}

	/**
	 * Replaces the item equal to this one where it stands, else inserts it at the position.
	 */
	public void updateOrInsertItem(int position, T item) {
		int pos = mListObject.indexOf(item);
		if (pos >= 0) {
			mListObject.set(pos, item);
			notifyDataSetChanged();
		} else {
			addItem(Math.min(Math.max(position, 0), mListObject.size()), item);
		}
	}

	/**
	 * Replaces the item equal to this one (the same id) where it stands.
	 */
	/**
	 * Puts the item in place of its equal; false when the list has none.
	 */
	public boolean updateItem(T item) {
		int pos = mListObject.indexOf(item);
		if (pos >= 0) {
			mListObject.set(pos, item);
			notifyDataSetChanged();
			return true;
		}
		return false;
	}

	public void clear() {
		mListObject.clear();
		notifyDataSetChanged();
	}

	private int indexOfId(String id) {
		if (id == null) {
			return -1;
		}
		for (int i = 0; i < mListObject.size(); i++) {
			T item = mListObject.get(i);
			if (item instanceof IDObject && id.equals(((IDObject) item).getId())) {
				return i;
			}
		}
		return -1;
	}

	// selection: one item unless the subclass turns on multi-select through getSelectable()

	public SelectableProvider<T> getSelectable() {
		if (mSelectable == null) {
			mSelectable = new SelectableProvider<T>();
		}
		return mSelectable;
	}

	/**
	 * Selects only this item; null clears the selection.
	 */
	public void setSelectItem(T item) {
		if (item == null) {
			getSelectable().clearSelectItem();
		} else {
			getSelectable().setMultiSelect(false);
			mSingleMode = true;
			getSelectable().addSelectItem(item);
		}
		notifyDataSetChanged();
	}

	/**
	 * The selected item (the first one when several are), or null.
	 */
	public T getSelectItem() {
		Iterator<T> it = getSelectable().getAllSelectItem().iterator();
		return it.hasNext() ? it.next() : null;
	}

	public boolean isSelected(T item) {
		return getSelectable().isSelected(item);
	}

	/**
	 * Selects the item when it isn't, else unselects it; true when it is selected afterwards.
	 */
	public boolean toggleSelectItem(T item) {
		boolean select = getSelectable().toggleSelectItem(item);
		notifyDataSetChanged();
		return select;
	}

	public void clearSelectItem() {
		getSelectable().clearSelectItem();
		notifyDataSetChanged();
	}

	/**
	 * Lets several items be selected at once (addSelectItem, toggleSelectItem add to the selection).
	 */
	public void setMultiSelectMode() {
		getSelectable().setMultiSelect(true);
		mSingleMode = false;
	}

	public void addSelectItem(T item) {
		getSelectable().addSelectItem(item);
		notifyDataSetChanged();
	}

	public void addAllSelectItem(Collection<? extends T> items) {
		getSelectable().addAllSelectItem(items);
		notifyDataSetChanged();
	}

	public boolean removeSelectItem(T item) {
		boolean removed = getSelectable().removeSelectItem(item);
		notifyDataSetChanged();
		return removed;
	}

	/**
	 * The selected items, in the order they were selected when the selection is sorted.
	 */
	public Collection<T> getAllSelectItem() {
		return getSelectable().getAllSelectItem();
	}

	/**
	 * A copy of the selected items, which later selection changes leave as it is.
	 */
	public Collection<T> getFixAllSelectItem() {
		return new ArrayList<T>(getAllSelectItem());
	}

	// animation

	@Override
	public void setAnimatableAdapter(AnimatableAdapter adapter) {
		mAnimatableAdapter = adapter;
	}

	@Override
	public void playAddAnimation(int pos, BaseAdapter adapter) {
		if (mAnimatableAdapter != null) {
			mAnimatableAdapter.playAddAnimation(pos, adapter);
		}
	}

	@Override
	public void playRemoveAnimation(int pos, BaseAdapter adapter) {
		if (mAnimatableAdapter != null) {
			mAnimatableAdapter.playRemoveAnimation(pos, adapter);
		}
	}

	@Override
	public void setAbsListView(AbsListView listView) {
	}

	/**
	 * The row view: convertView when given, else the layout inflated with a new view holder (of
	 * holderClass, made by its no-argument constructor) as its tag, whose @ViewInject fields are
	 * bound to the layout's views.
	 */
	protected <H> View buildConvertView(Class<H> holderClass, View convertView, Context context, int layoutId) {
		if (convertView != null) {
			return convertView;
		}
		View view = LayoutInflater.from(context).inflate(layoutId, null);
		try {
			Constructor<H> c = holderClass.getDeclaredConstructor();
			c.setAccessible(true);
			H holder = c.newInstance();
			FinalActivity.initInjectedView(holder, view);
			view.setTag(holder);
		} catch (Exception e) {
			throw new IllegalStateException("view holder " + holderClass.getName(), e);
		}
		return view;
	}
}

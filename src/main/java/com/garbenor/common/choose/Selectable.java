/*
 * Base of selections: it keeps the observers and notifies them, while subclasses hold the items,
 * set the selection rules and call notifySelectObserver after each change.
 */
package com.garbenor.common.choose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A selection of items. Observers are told after each change.
 */
public abstract class Selectable<E> {

	public static interface SelectObserver<E> {
		public void onSelectChanged(Selectable<E> selectable);
	}

	private final List<SelectObserver<E>> mObservers = new ArrayList<SelectObserver<E>>();

	public void addSelectObserver(SelectObserver<E> observer) {
		// Adding the same observer twice has no effect, so each observer is told once per change.
		if (!mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	protected void notifySelectObserver() {
		// Iterating over a copy lets an observer add observers during its callback without
		// breaking the loop; an observer added that way is first told on the next change.
		for (SelectObserver<E> o : new ArrayList<SelectObserver<E>>(mObservers)) {
			o.onSelectChanged(this);
		}
	}

	public abstract void addSelectItem(E item);

	/**
	 * Whether the selection keeps the order the items were picked in.
	 */
	public abstract boolean setSort(boolean set);

	public abstract <T extends E> void addAllSelectItem(Collection<T> list);

	public abstract boolean removeSelectItem(E item);

	public abstract boolean toggleSelectItem(E t);

	public abstract void clearSelectItem();

	public abstract boolean isSelected(E item);

	public abstract boolean containSelect();

	public abstract Collection<E> getAllSelectItem();

	public abstract E getSelectItem(E src);

	public abstract int getSelectCount();

	public abstract void setMultiSelect(boolean multi);

	public abstract boolean isMultiSelect();
}

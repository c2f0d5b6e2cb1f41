/*
 * Working replacement for AndroidSwipeLayout (com.daimajia.swipe): keeps which rows of a swipe
 * adapter are open across view recycling; in Single mode, opening a row closes the others.
 */
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SwipeItemMangerImpl {

	private final SwipeAdapterInterface mAdapter;
	private Attributes.Mode mMode = Attributes.Mode.Single;
	private final Set<Integer> mOpenPositions = new LinkedHashSet<Integer>();
	private final Set<SwipeLayout> mShownLayouts = new HashSet<SwipeLayout>();

	public SwipeItemMangerImpl(SwipeAdapterInterface adapter) {
		mAdapter = adapter;
	}

	public Attributes.Mode getMode() {
		return mMode;
	}

	public void setMode(Attributes.Mode mode) {
		mMode = mode;
		mOpenPositions.clear();
		mShownLayouts.clear();
	}

	/** Ties the row's SwipeLayout to position and shows it open or closed as recorded. */
	public void bind(View view, int position) {
		int id = mAdapter.getSwipeLayoutResourceId(position);
		SwipeLayout layout = (SwipeLayout) (view.getId() == id ? view : view.findViewById(id));
		if (layout == null) {
			return;
		}
		Object tag = layout.getTag(id);
		Tracker tracker;
		if (tag instanceof Tracker) {
			tracker = (Tracker) tag;
		} else {
			tracker = new Tracker();
			layout.addSwipeListener(tracker);
			layout.setTag(id, tracker);
		}
		tracker.mPosition = position;
		mShownLayouts.add(layout);
		if (mOpenPositions.contains(position)) {
			layout.open();
		} else {
			layout.close();
		}
	}

	public void openItem(int position) {
		if (mMode == Attributes.Mode.Single) {
			mOpenPositions.clear();
		}
		mOpenPositions.add(position);
		mAdapter.notifyDatasetChanged();
	}

	public void closeItem(int position) {
		mOpenPositions.remove(position);
		mAdapter.notifyDatasetChanged();
	}

	public void closeAllExcept(SwipeLayout layout) {
		for (SwipeLayout s : mShownLayouts) {
			if (s != layout) {
				s.close();
			}
		}
	}

	public void closeAllItems() {
		mOpenPositions.clear();
		for (SwipeLayout s : mShownLayouts) {
			s.close();
		}
	}

	public void removeShownLayouts(SwipeLayout layout) {
		mShownLayouts.remove(layout);
	}

	public List<Integer> getOpenItems() {
		return new ArrayList<Integer>(mOpenPositions);
	}

	public List<SwipeLayout> getOpenLayouts() {
		List<SwipeLayout> open = new ArrayList<SwipeLayout>();
		for (SwipeLayout s : mShownLayouts) {
			if (s.isOpen()) {
				open.add(s);
			}
		}
		return open;
	}

	public boolean isOpen(int position) {
		return mOpenPositions.contains(position);
	}

	private class Tracker implements SwipeLayout.SwipeListener {

		int mPosition;

		@Override
		public void onStartOpen(SwipeLayout layout) {
			if (mMode == Attributes.Mode.Single) {
				closeAllExcept(layout);
			}
		}

		@Override
		public void onOpen(SwipeLayout layout) {
			if (mMode == Attributes.Mode.Single) {
				mOpenPositions.clear();
				closeAllExcept(layout);
			}
			mOpenPositions.add(mPosition);
		}

		@Override
		public void onClose(SwipeLayout layout) {
			mOpenPositions.remove(mPosition);
		}
	}
}

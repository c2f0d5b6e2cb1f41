package com.garbenor.common.valueloader;

import com.garbenor.core.XApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fills list row views with values that take time to get: bindView shows the cached value of the
 * data at once, or else the empty state, and gets the value in the background (doInBackground,
 * once per data at a time); when it comes, it is cached and shown on the views still bound to
 * that data. A null value shows the empty state. Called on the main thread.
 *
 * @param <V> the view (or holder) shown
 * @param <D> the data a value is got for
 * @param <R> the value
 */
public abstract class AdapterViewValueLoader<V, D, R> {

	private final Map<D, R> mCache = new HashMap<D, R>();
	private final Map<V, D> mMapHolderToData = new HashMap<V, D>();
	private final Set<D> mLoading = new HashSet<D>();

	protected abstract R doInBackground(D data);

	public abstract void onUpdateView(V view, D data, R value);

	public void onUpdateEmpty(V view, D data) {
	}

	public void bindView(V view, final D data) {
		putHolder(view, data);
		if (mCache.containsKey(data)) {
			show(view, data, mCache.get(data));
			return;
		}
		onUpdateEmpty(view, data);
		if (!mLoading.add(data)) {
			return;
		}
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				R value = null;
				try {
					value = doInBackground(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final R result = value;
				XApplication.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						mLoading.remove(data);
						addCache(data, result);
						for (Map.Entry<V, D> e : new HashMap<V, D>(mMapHolderToData).entrySet()) {
							if (data.equals(e.getValue())) {
								show(e.getKey(), data, result);
							}
						}
					}
				});
			}
		});
	}

	private void show(V view, D data, R value) {
		if (value == null) {
			onUpdateEmpty(view, data);
		} else {
			onUpdateView(view, data, value);
		}
	}

	/**
	 * The view no longer shows any data (a value that comes later leaves it alone).
	 */
	public void removeBindView(V view) {
		removeHolder(view);
	}

	protected void putHolder(V holder, D data) {
		mMapHolderToData.put(holder, data);
	}

	protected void removeHolder(V holder) {
		mMapHolderToData.remove(holder);
	}

	public void addCache(D data, R value) {
		mCache.put(data, value);
	}

	public void removeCache(D data) {
		mCache.remove(data);
	}

	public void clearCache() {
		mCache.clear();
	}
}

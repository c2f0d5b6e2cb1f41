/*
 * Keeps one shared list of network listeners and a connectivity broadcast receiver that exists
 * only while the list is non-empty: the first add registers the receiver and the removal that
 * empties the list unregisters it. Each broadcast compares the current availability with the last
 * value seen to tell whether the network came back. Changes to the list are synchronized, and
 * delivery works on a copy of it.
 */
package com.garbenor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners of network changes (the system's connectivity broadcast, received while
 * there are listeners): onNetworkChanged on each change, and onNetworkAvailable when the network
 * has come back. OnNetworkListeners also get each broadcast's context first. Listeners are called
 * on the main thread and may remove themselves.
 */
public class NetworkManager {

	public interface OnNetworkChangeListener {
		public void onNetworkAvailable();

		public void onNetworkChanged();
	}

	public interface OnNetworkListener extends OnNetworkChangeListener {
		public void onReceive(Context context);
	}

	private static NetworkManager sInstance;

	public static synchronized NetworkManager getInstance() {
		if (sInstance == null) {
			sInstance = new NetworkManager();
		}
		return sInstance;
	}

	private final List<OnNetworkChangeListener> mListeners = new ArrayList<OnNetworkChangeListener>();
	private BroadcastReceiver mReceiver;
	/**
	 * Last known availability; it is refreshed when the receiver is registered, so the first
	 * broadcast compares against a current value.
	 */
	private boolean mAvailable;

	public synchronized void addNetworkListener(OnNetworkChangeListener listener) {
		// Adding a listener twice has no effect, so it is called once per broadcast.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		if (mReceiver == null) {
			Context context = XApplication.getApplication();
			mAvailable = SystemUtils.isNetworkAvailable(context);
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onNetworkReceive(context);
				}
			};
			context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public synchronized void removeNetworkListener(OnNetworkChangeListener listener) {
		mListeners.remove(listener);
		if (mListeners.isEmpty() && mReceiver != null) {
			// Unregistering a receiver the system no longer holds throws IllegalArgumentException;
			// this is ignored and the field is still cleared, so a later add registers a new
			// receiver.
			try {
				XApplication.getApplication().unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				// already gone
			}
			mReceiver = null;
		}
	}

	void onNetworkReceive(Context context) {
		boolean available = SystemUtils.isNetworkAvailable(context);
		// True only on a change from unavailable to available. For example, false then true calls
		// onNetworkAvailable, while true then true calls only onNetworkChanged.
		boolean cameBack = available && !mAvailable;
		mAvailable = available;
		List<OnNetworkChangeListener> listeners;
		synchronized (this) {
			// Iterating over a copy lets listeners remove themselves during the callback without a
			// ConcurrentModificationException.
			listeners = new ArrayList<OnNetworkChangeListener>(mListeners);
		}
		for (OnNetworkChangeListener l : listeners) {
			if (l instanceof OnNetworkListener) {
				((OnNetworkListener) l).onReceive(context);
			}
			l.onNetworkChanged();
			if (cameBack) {
				l.onNetworkAvailable();
			}
		}
	}
}

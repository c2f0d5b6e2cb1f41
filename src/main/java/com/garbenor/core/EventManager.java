package com.garbenor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps event codes to the runner that does the work and to the listeners told when a run ends.
 * Codes are strings (the url of an http event, or a number from EventCode as text). How runs are
 * scheduled and on which thread listeners are told is left to the subclass (AndroidEventManager).
 */
public abstract class EventManager {

	public interface OnEventListener {
		public void onEventRunEnd(Event event);
	}

	public interface OnEventRunner {
		public void onEventRun(Event event) throws Exception;
	}

	private final Map<String, OnEventRunner>			mMapCodeToRunner = new HashMap<String, OnEventRunner>();
	private final Map<String, List<OnEventListener>>	mMapCodeToListeners = new HashMap<String, List<OnEventListener>>();
	private final Map<String, List<OnEventListener>>	mMapCodeToOnceListeners = new HashMap<String, List<OnEventListener>>();
	private final Map<Event, List<OnEventProgressListener>> mMapEventToProgressListeners = new HashMap<Event, List<OnEventProgressListener>>();
	/** The events pushed and not yet delivered. Equal events may both be here (pushEventRepeatable). */
	protected final List<Event>							mRunningEvents = new ArrayList<Event>();

	static int toIntCode(String code) {
		if (code != null && code.length() > 0 && code.length() < 11) {
			try {
				return Integer.parseInt(code);
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	public synchronized void registerEventRunner(String code, OnEventRunner runner) {
		mMapCodeToRunner.put(code, runner);
	}

	public void registerEventRunner(int code, OnEventRunner runner) {
		registerEventRunner(String.valueOf(code), runner);
	}

	public synchronized void removeEventRunner(String code) {
		mMapCodeToRunner.remove(code);
	}

	protected synchronized OnEventRunner getEventRunner(String code) {
		return mMapCodeToRunner.get(code);
	}

	public synchronized void addEventListener(String code, OnEventListener listener) {
		addTo(mMapCodeToListeners, code, listener);
	}

	public void addEventListener(int code, OnEventListener listener) {
		addEventListener(String.valueOf(code), listener);
	}

	/**
	 * The listener is told of the next end of code only, then dropped.
	 */
	public synchronized void addEventListenerOnce(String code, OnEventListener listener) {
		addTo(mMapCodeToOnceListeners, code, listener);
	}

	public void addEventListenerOnce(int code, OnEventListener listener) {
		addEventListenerOnce(String.valueOf(code), listener);
	}

	public synchronized void removeEventListener(String code, OnEventListener listener) {
		List<OnEventListener> list = mMapCodeToListeners.get(code);
		if (list != null) {
			list.remove(listener);
		}
		list = mMapCodeToOnceListeners.get(code);
		if (list != null) {
			list.remove(listener);
		}
	}

	public void removeEventListener(int code, OnEventListener listener) {
		removeEventListener(String.valueOf(code), listener);
	}

	public synchronized void addEventProgressListener(Event event, OnEventProgressListener listener) {
		if (event == null || listener == null) {
			return;
		}
		List<OnEventProgressListener> list = mMapEventToProgressListeners.get(event);
		if (list == null) {
			list = new ArrayList<OnEventProgressListener>();
			mMapEventToProgressListeners.put(event, list);
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void removeEventProgressListener(Event event, OnEventProgressListener listener) {
		if (event == null) {
			return;
		}
		List<OnEventProgressListener> list = mMapEventToProgressListeners.get(event);
		if (list != null) {
			list.remove(listener);
			if (list.isEmpty()) {
				mMapEventToProgressListeners.remove(event);
			}
		}
	}

	protected synchronized List<OnEventProgressListener> getProgressListeners(Event event) {
		List<OnEventProgressListener> list = mMapEventToProgressListeners.get(event);
		return list == null ? new ArrayList<OnEventProgressListener>() : new ArrayList<OnEventProgressListener>(list);
	}

	private static void addTo(Map<String, List<OnEventListener>> map, String code, OnEventListener listener) {
		if (listener == null) {
			return;
		}
		List<OnEventListener> list = map.get(code);
		if (list == null) {
			list = new ArrayList<OnEventListener>();
			map.put(code, list);
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	/**
	 * Runs the code's runner on the calling thread. A runner that throws fails the event with
	 * what it threw; a code without runner is a notice and ends as a success.
	 */
	protected void execute(Event event) {
		OnEventRunner runner = getEventRunner(event.getStringCode());
		if (runner == null) {
			event.setSuccess(true);
			return;
		}
		try {
			runner.onEventRun(event);
		} catch (Exception e) {
			event.setSuccess(false);
			event.setFailException(e);
			XApplication.getLogger().warning("event " + event.getStringCode() + " fail:" + e);
		}
	}

	/**
	 * Tells the event's own listeners, then the code's listeners (once-listeners are dropped).
	 */
	protected void notifyEventRunEnd(Event event) {
		List<OnEventListener> listeners = new ArrayList<OnEventListener>(event.getEventListeners());
		synchronized (this) {
			removeRunning(event);
			if (getRunning(event) == null) {
				mMapEventToProgressListeners.remove(event);
			}
			List<OnEventListener> list = mMapCodeToListeners.get(event.getStringCode());
			if (list != null) {
				for (OnEventListener l : list) {
					if (!listeners.contains(l)) {
						listeners.add(l);
					}
				}
			}
			list = mMapCodeToOnceListeners.remove(event.getStringCode());
			if (list != null) {
				for (OnEventListener l : list) {
					if (!listeners.contains(l)) {
						listeners.add(l);
					}
				}
			}
		}
		for (OnEventListener l : listeners) {
			l.onEventRunEnd(event);
		}
	}

	/** Removes this very event (not an equal one) from the running events. */
	protected synchronized void removeRunning(Event event) {
		for (int i = 0; i < mRunningEvents.size(); i++) {
			if (mRunningEvents.get(i) == event) {
				mRunningEvents.remove(i);
				return;
			}
		}
	}

	/** The running event equal to event, or null. */
	protected synchronized Event getRunning(Event event) {
		for (Event e : mRunningEvents) {
			if (e.equals(event)) {
				return e;
			}
		}
		return null;
	}

	protected abstract void notifyEventProgress(Event event, int progress);
}

package com.garbenor.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's event manager: pushed events run on a background thread pool, and their listeners
 * are told on the main thread (through the main looper's Handler). runEvent runs on the calling
 * thread and returns the ended event.
 */
public class AndroidEventManager extends EventManager {

	private static AndroidEventManager sInstance;

	public static synchronized AndroidEventManager getInstance() {
		if (sInstance == null) {
			sInstance = new AndroidEventManager();
		}
		return sInstance;
	}

	private final Handler			mMainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService	mExecutor = Executors.newCachedThreadPool(new XThreadFactory("EventThread"));
	private final java.util.Map<Event, Future<?>> mMapEventToFuture = new java.util.IdentityHashMap<Event, Future<?>>();

	protected AndroidEventManager() {
	}

	/**
	 * Pushes the event unless an equal one (same code and params) is running; then that one is
	 * returned.
	 */
	public Event pushEvent(String code, Object... params) {
		return pushEventEx(code, null, params);
	}

	public Event pushEvent(int code, Object... params) {
		return pushEvent(String.valueOf(code), params);
	}

	/**
	 * As pushEvent, and listener (may be null) is told of this event's end only.
	 */
	public Event pushEventEx(String code, OnEventListener listener, Object... params) {
		Event event = new Event(code, params);
		synchronized (this) {
			Event running = getRunning(event);
			if (running != null && !running.isCancel()) {
				running.addEventListener(listener);
				return running;
			}
		}
		event.addEventListener(listener);
		start(event);
		return event;
	}

	public Event pushEventEx(int code, OnEventListener listener, Object... params) {
		return pushEventEx(String.valueOf(code), listener, params);
	}

	/**
	 * Pushes the event even when an equal one is running.
	 */
	public Event pushEventRepeatable(String code, OnEventListener listener, Object... params) {
		Event event = new Event(code, params);
		event.addEventListener(listener);
		start(event);
		return event;
	}

	public Event pushEventRepeatable(int code, OnEventListener listener, Object... params) {
		return pushEventRepeatable(String.valueOf(code), listener, params);
	}

	public Event pushEventCheckRunning(String code, Object... params) {
		return pushEventEx(code, null, params);
	}

	public Event pushEventCheckRunning(int code, Object... params) {
		return pushEventCheckRunning(String.valueOf(code), params);
	}

	/**
	 * Runs the event on the calling thread and returns it ended; the listeners are told on the main
	 * thread (at once when called there).
	 */
	public Event runEvent(String code, Object... params) {
		Event event = new Event(code, params);
		event.mEventManager = this;
		synchronized (this) {
			mRunningEvents.add(event);
		}
		execute(event);
		deliver(event);
		return event;
	}

	public Event runEvent(int code, Object... params) {
		return runEvent(String.valueOf(code), params);
	}

	public synchronized Event getRuningEvent(String code, Object... params) {
		return getRunning(new Event(code, params));
	}

	public Event getRuningEvent(int code, Object... params) {
		return getRuningEvent(String.valueOf(code), params);
	}

	/**
	 * With params: whether an equal event runs. Without: whether any event of the code runs.
	 */
	public synchronized boolean isEventRunning(String code, Object... params) {
		if (params == null || params.length == 0) {
			for (Event e : mRunningEvents) {
				if (e.isEventCode(code)) {
					return true;
				}
			}
			return false;
		}
		return getRunning(new Event(code, params)) != null;
	}

	public boolean isEventRunning(int code, Object... params) {
		return isEventRunning(String.valueOf(code), params);
	}

	/**
	 * Marks the event cancelled and interrupts its thread; its listeners are still told of its end
	 * (isCancel() is then true).
	 */
	public void cancelEvent(Event event) {
		if (event == null) {
			return;
		}
		event.setCancel(true);
		Future<?> f;
		synchronized (this) {
			f = mMapEventToFuture.get(event);
		}
		if (f != null) {
			f.cancel(true);
		}
	}

	public void cancelRunningEvent(String code) {
		List<Event> events = new ArrayList<Event>();
		synchronized (this) {
			for (Event e : mRunningEvents) {
				if (e.isEventCode(code)) {
					events.add(e);
				}
			}
		}
		for (Event e : events) {
			cancelEvent(e);
		}
	}

	public void cancelRunningEvent(int code) {
		cancelRunningEvent(String.valueOf(code));
	}

	private void start(final Event event) {
		event.mEventManager = this;
		synchronized (this) {
			mRunningEvents.add(event);
			Future<?> f = mExecutor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						if (!event.isCancel()) {
							execute(event);
						}
					} finally {
						synchronized (AndroidEventManager.this) {
							mMapEventToFuture.remove(event);
						}
						deliver(event);
					}
				}
			});
			if (!f.isDone()) {
				mMapEventToFuture.put(event, f);
			}
		}
	}

	private void deliver(final Event event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notifyEventRunEnd(event);
		} else {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyEventRunEnd(event);
				}
			});
		}
	}

	@Override
	protected void notifyEventProgress(final Event event, final int progress) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnEventProgressListener l : getProgressListeners(event)) {
					l.onEventProgress(event, progress);
				}
			}
		});
	}
}

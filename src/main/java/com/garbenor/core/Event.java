package com.garbenor.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One run of an event code: the params it was pushed with, the return params its runner adds, its
 * success or failure, its progress and the listeners waiting for its end.
 */
public class Event {

	private final String	mEventCode;
	private final Object[]	mParams;

	private List<Object>				mReturnParams;
	private Map<String, Object>			mMapReturnParams;
	private Map<String, Object>			mTags;
	private List<EventManager.OnEventListener> mEventListeners;

	private volatile boolean	mIsSuccess;
	private volatile boolean	mIsCancel;
	private volatile Exception	mFailException;
	private volatile int		mProgress;

	EventManager mEventManager;

	public Event(String eventCode, Object[] params) {
		mEventCode = eventCode;
		mParams = params == null ? new Object[0] : params;
	}

	public String getStringCode() {
		return mEventCode;
	}

	/**
	 * The code as a number; 0 for codes that are no number (the url codes).
	 */
	public int getEventCode() {
		return EventManager.toIntCode(mEventCode);
	}

	public boolean isEventCode(String code) {
		return mEventCode.equals(code);
	}

	public boolean isEventCode(int code) {
		return mEventCode.equals(String.valueOf(code));
	}

	public Object[] getParams() {
		return mParams;
	}

	public Object getParamAtIndex(int index) {
		if (index >= 0 && index < mParams.length) {
			return mParams[index];
		}
		return null;
	}

	/**
	 * The first param that is an instance of cls, or null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T findParam(Class<T> cls) {
		for (Object o : mParams) {
			if (cls.isInstance(o)) {
				return (T) o;
			}
		}
		return null;
	}

	public synchronized void addReturnParam(Object obj) {
		if (mReturnParams == null) {
			mReturnParams = new ArrayList<Object>();
		}
		mReturnParams.add(obj);
	}

	public synchronized Object getReturnParamAtIndex(int index) {
		if (mReturnParams != null && index >= 0 && index < mReturnParams.size()) {
			return mReturnParams.get(index);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T findReturnParam(Class<T> cls) {
		if (mReturnParams != null) {
			for (Object o : mReturnParams) {
				if (cls.isInstance(o)) {
					return (T) o;
				}
			}
		}
		return null;
	}

	public synchronized List<Object> getReturnParams() {
		return mReturnParams == null ? Collections.emptyList() : new ArrayList<Object>(mReturnParams);
	}

	/**
	 * Return values kept under a name (XHttpRunner keeps the result json and the request map so).
	 */
	public synchronized void addMapReturnParam(String key, Object value) {
		if (mMapReturnParams == null) {
			mMapReturnParams = new HashMap<String, Object>();
		}
		mMapReturnParams.put(key, value);
	}

	public synchronized Object getMapReturnParam(String key) {
		return mMapReturnParams == null ? null : mMapReturnParams.get(key);
	}

	public synchronized void addTag(String key, Object value) {
		if (mTags == null) {
			mTags = new HashMap<String, Object>();
		}
		mTags.put(key, value);
	}

	public synchronized Object getTag(String key) {
		return mTags == null ? null : mTags.get(key);
	}

	public void setSuccess(boolean success) {
		mIsSuccess = success;
	}

	public boolean isSuccess() {
		return mIsSuccess;
	}

	public void setFailException(Exception e) {
		mFailException = e;
	}

	public Exception getFailException() {
		return mFailException;
	}

	public String getFailMessage() {
		return mFailException == null ? null : mFailException.getMessage();
	}

	public boolean isCancel() {
		return mIsCancel;
	}

	void setCancel(boolean cancel) {
		mIsCancel = cancel;
	}

	/**
	 * Progress in percent; the event manager hands it to the progress listeners on the main thread.
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		EventManager em = mEventManager;
		if (em != null) {
			em.notifyEventProgress(this, progress);
		}
	}

	public int getProgress() {
		return mProgress;
	}

	public synchronized void addEventListener(EventManager.OnEventListener listener) {
		if (listener == null) {
			return;
		}
		if (mEventListeners == null) {
			mEventListeners = new ArrayList<EventManager.OnEventListener>();
		}
		if (!mEventListeners.contains(listener)) {
			mEventListeners.add(listener);
		}
	}

	public synchronized void removeEventListener(EventManager.OnEventListener listener) {
		if (mEventListeners != null) {
			mEventListeners.remove(listener);
		}
	}

	public synchronized List<EventManager.OnEventListener> getEventListeners() {
		return mEventListeners == null ? Collections.<EventManager.OnEventListener>emptyList()
				: new ArrayList<EventManager.OnEventListener>(mEventListeners);
	}

	/**
	 * Two events are equal when they have the same code and equal params: a push of an equal event
	 * while one runs joins the running one.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof Event) {
			Event e = (Event) o;
			return mEventCode.equals(e.mEventCode) && Arrays.deepEquals(mParams, e.mParams);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return mEventCode.hashCode() * 31 + Arrays.deepHashCode(mParams);
	}

	@Override
	public String toString() {
		return "Event{" + mEventCode + " params=" + Arrays.toString(mParams) + "}";
	}
}

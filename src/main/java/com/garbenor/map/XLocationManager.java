/*
 * Keeps one platform-specific location service behind static helpers, so callers can ask for a
 * position fix, a street address for coordinates, or a static map image. Each caller's
 * OnGetLocationListener is held weakly inside an XLocationListener wrapper kept in a shared list,
 * which is read and changed on the main thread. A subclass starts updates for a wrapper and feeds
 * fixes into handleLocation. That method picks the better fix, tags mock fixes, and may
 * reverse-geocode before notice hands the fix to the caller. Each wrapper is also a Runnable
 * posted as its timeout, and its run() can fall back to the last fix seen. A static event listener
 * pauses and resumes wrappers when the app goes to the background and comes back.
 */
package com.garbenor.map;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.garbenor.common.ObjectWrapper;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Creator;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.library.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply the fix source and the reverse geocoder; all registration state is static, so
 * it is shared by every request in the process.
 */
public abstract class XLocationManager {

	/**
	 * Key of a boolean in a location's extras bundle, set to true by handleLocation for fixes
	 * judged to be mock and read back by isMockLocation.
	 */
	public static final String Extra_MockLocation = "mock_location";
	
	/**
	 * Latest chosen fix from any wrapper, mock fixes included; getLastKnownLocation and the
	 * timeout fallback in run() read it.
	 */
	public static XLocation mLastLocation;
	/**
	 * When set, notice replaces every delivered location's address with this formatter's output
	 * instead of adding the nearby suffix.
	 */
	private static Creator<String, XLocation> locationDescFormater;
	private static Creator<String, XRegeocodeAddress> addressDescFormater;
	/**
	 * Coordinates of each caller's latest requestGetAddressCancelPreListener call, so replies to
	 * older calls can be dropped; created lazily.
	 */
	private static HashMap<XLocationManager.OnGetAddressListener, XLatLng> 	listenerToXLatLng;
	/**
	 * Static fields initialise in textual order, so mLocateListeners is still null while this
	 * factory call and the static block run; the block reads the list only later, inside event
	 * callbacks.
	 */
	private static XLocationManager instance = XMap.getLocateCreator().createXLocationManager();
	
	static{
		// Only wrappers whose mBackgroundPause is true are touched: their updates stop on
		// AppBackground and restart with the same 5000 and 0 arguments used at creation on
		// AppForceground. Other wrappers keep receiving fixes in the background.
		EventManager.OnEventListener listener = new EventManager.OnEventListener() {
			public void onEventRunEnd(Event event) {
				int code = event.getEventCode();
				if(code == EventCode.AppBackground){
					FileLogger.getInstance("locate_view").log("AppBackground removeUpdates " + mLocateListeners.size());
					for(XLocationListener l : mLocateListeners){
						if(l.mBackgroundPause){
							getInstance().removeUpdates(l);
						}
					}
				}else if(code == EventCode.AppForceground){
					FileLogger.getInstance("locate_view").log("AppForceground requestLocationData " + mLocateListeners.size());
					for(XLocationListener l : mLocateListeners){
						if(l.mBackgroundPause){
							getInstance().requestLocationData(5000, 0, l);
						}
					}
				}
			}
		};
		// One listener object is registered for both codes and branches on the event code.
		AndroidEventManager.getInstance().addEventListener(EventCode.AppForceground, listener);
		AndroidEventManager.getInstance().addEventListener(EventCode.AppBackground, listener);
	}
	
	public static XLocationManager getInstance() {
		return instance;
	}
	
	/**
	 * Used by getLastKnownLocation only while no fix has been chosen in this process.
	 */
	abstract protected XLocation internalGetLastKnownLocation();
	/**
	 * Every call in this class passes 5000 and 0 here.
	 */
	public abstract void requestLocationData(long minTime, float minDistance, XLocationListener l);
	public abstract XLocationListener createXLocationListener(OnGetLocationListener l, LocateParamBuilder locateBuilder, String scene);
	public abstract void removeUpdates(XLocationListener l);
	
	public static void setLocationDescFormater(Creator<String, XLocation> creator){
		locationDescFormater = creator;
	}
	
	public static void setAddressDescFormater(Creator<String, XRegeocodeAddress> creator){
		addressDescFormater = creator;
	}
	
	public static interface OnGetLocationListener{
		/**
		 * The success flag is always location != null, because notifyGetLocationFinished derives
		 * it from the location.
		 */
		void onGetLocationFinished(XLocation location,boolean success);
	}

	public static interface OnGetLocationImageListener{
		void onGetImageFinished(Bitmap image, boolean success);
	}
	
	public static interface OnGetAddressListener{
		void onGetAddressFinished(XRegeocodeAddress address, boolean success);
	}
	
	/**
	 * Only listeners of this subtype hear about failures through handleLocationFail; plain
	 * listeners learn of a failure only from a null result at timeout.
	 */
	public static interface OnGetLocationListener2 extends OnGetLocationListener{
		void onGetLocationFail(MapException e);
	}
	
	/**
	 * Holds at most one wrapper per caller listener when all changes go through
	 * requestGetLocation, which reuses a matching wrapper instead of adding another.
	 */
	private static List<XLocationListener> mLocateListeners = new ArrayList<XLocationListener>();
	
	/**
	 * Defaults are a 30000 ms timeout with auto-clear, so the wrapper removes itself after its
	 * first delivered fix or at timeout.
	 */
	public static void requestGetLocation(OnGetLocationListener l,String scene){
		
		requestGetLocation(l, 30000,true, scene);
	}
	
	public static void requestGetLocation(OnGetLocationListener l,boolean isAutoClear,String scene){
		
		requestGetLocation(l, 30000, isAutoClear, scene);
	}
	
	/**
	 * The scene is the listener's class name.
	 */
	public static void requestGetLocation(OnGetLocationListener l,long timeOut,boolean isAutoClear){
		requestGetLocation(l, timeOut, isAutoClear, l.getClass().getSimpleName());
	}
	
	/**
	 * Other builder settings keep their defaults: needDesc true, backgroundPause true, gps false.
	 */
	public static void requestGetLocation(OnGetLocationListener l,long timeOut,boolean isAutoClear, String scene){
		requestGetLocation(l, new LocateParamBuilder().setAutoClear(isAutoClear).setTimeOut(timeOut), scene);
	}	
	
	public static void requestGetLocationGps(OnGetLocationListener l,long timeOut,boolean isAutoClear, String scene){
		
		requestGetLocation(l, new LocateParamBuilder().setAutoClear(isAutoClear).setGps(true).setTimeOut(timeOut), scene);
	}	
	
	/**
	 * The work is posted to the main thread so that the shared list is only used there. When a
	 * wrapper for l already exists, only locateBuilder.timeOut is applied to it, and its other
	 * settings stay as they were first built.
	 */
	public static void requestGetLocation(final OnGetLocationListener l,final LocateParamBuilder locateBuilder, final String scene){
		XApplication.getMainThreadHandler().postDelayed(new Runnable() {
			
			public void run() {
				FileLogger.getInstance("locate_view").log("requestGetLocation");
				boolean needCreate = true;
				for(final XLocationListener curListener : mLocateListeners){
					if(curListener.hasListener(l)){
						needCreate = false;
						
						final XLocation location = curListener.mLocation;
						if(location != null){
							if(!curListener.mNeedDesc 
									|| !TextUtils.isEmpty(getLocationDesc(location))){
								// For example, a fix stamped 20000 ms ago gives 20000, which is
								// inside (0, 60000), so it is re-sent at once. A stamp ahead of
								// the corrected clock gives a negative span and is skipped.
								long locateSpanTime = XApplication.getFixSystemTime() - location.getTime();
								if(locateSpanTime > 0 &&locateSpanTime < 60000){
									XApplication.getMainThreadHandler().post(new Runnable() {
										
										public void run() {
											if(curListener != null){
												curListener.notice(location);
											}
										}
									});
								}
							}
						}
						// The timeout is re-armed even when a cached fix was just re-sent, so the
						// wrapper can still report fresher fixes or time out.
						curListener.startNotify(locateBuilder.timeOut);
						FileLogger.getInstance("locate_view").log("has current listener");
					}
				}
				if(needCreate){
					FileLogger.getInstance("locate_view").log("create listener");
					// A new wrapper is created, its updates are started, it is added to the list,
					// and then its timeout is armed.
					XLocationListener newListener = getInstance().createXLocationListener(l, locateBuilder, scene);
					getInstance().requestLocationData(5000, 0, newListener);
					mLocateListeners.add(newListener);
					newListener.startNotify(locateBuilder.timeOut);
				}
			}
		}, 0);
	}
	
	/**
	 * Posted to the main thread like requestGetLocation, so the list is changed on one thread.
	 */
	public static void cancelLocationListener(final OnGetLocationListener l){
		XApplication.getMainThreadHandler().post(new Runnable() {
			
			public void run() {
				for(XLocationListener curListener : mLocateListeners){
					if(curListener.hasListener(l)){
						getInstance().removeLocateListener(curListener);
						// The break is required because removeLocateListener removes from the list
						// being iterated, and continuing would hit a concurrent modification.
						break;
					}
				}
			}
		});
	}
	
	/**
	 * The wrapper is its own timeout Runnable, so removing its callbacks cancels a pending run().
	 * Updates are then stopped and the wrapper leaves the list.
	 */
	private void removeLocateListener(XLocationListener listener){
		if(listener != null){
			XApplication.getMainThreadHandler().removeCallbacks(listener);
			removeUpdates(listener);
			mLocateListeners.remove(listener);
		}
	}
	
	/**
	 * Walks the live list and yields only caller listeners that have not been garbage-collected.
	 */
	public Iterator<OnGetLocationListener> getLocationListeners(){
		return new OnGetLocationListenerIterator(mLocateListeners);
	}
	
	private static class OnGetLocationListenerIterator implements Iterator<OnGetLocationListener>{

		private List<XLocationListener> mListeners;
		private int mCurrentPos;
		private OnGetLocationListener mRefListener;
		
		public OnGetLocationListenerIterator(List<XLocationListener> listeners) {
			mListeners = listeners;
		}
		
		/**
		 * hasNext moves the cursor and caches the next live listener, and next only returns that
		 * cache. hasNext must therefore precede every next. For wrappers [A, collected, B], the
		 * calls yield A, skip the collected one, then yield B.
		 */
		public boolean hasNext() {
			boolean result = false;
			while(mCurrentPos < mListeners.size()){
				XLocationListener itemListener = mListeners.get(mCurrentPos++);
				OnGetLocationListener listener = itemListener.mListener.get();
				if(listener != null){
					mRefListener = listener;
					result = true;
					break;
				}
			}
			return result;
		}

		public OnGetLocationListener next() {
			return mRefListener;
		}

		public void remove() {
			throw new UnsupportedOperationException("can't remove");
		}
	}
	
	/**
	 * Wraps one caller: it chooses among incoming fixes, tracks pending address lookups, and acts
	 * as its own timeout task.
	 */
	public static abstract class XLocationListener implements Runnable{
		
		/**
		 * Set by startNotify and cleared when the timeout runs; notice delivers only while it is
		 * true.
		 */
		protected boolean mNotify;
		/**
		 * elapsedRealtime of the last chosen fix, used by the 30 second rule in handleLocation.
		 */
		protected long mTime;
		protected boolean mGps;
		protected boolean mIsAutoClear;
		protected boolean mIsAutoClearFirstLocation = true;
		protected boolean mNeedDesc = true;
		protected boolean mMockEnable = false;
		protected boolean mBackgroundPause = true;
		/**
		 * Best non-mock fix chosen so far; mock fixes are never stored here.
		 */
		protected XLocation mLocation;
		protected WeakReference<OnGetLocationListener> mListener;
		protected String scene;
		
		/**
		 * Fixes awaiting reverse geocoding, newest at the head because push inserts at the front.
		 */
		protected LinkedList<XLocation> mWaitRefreshAddressLocates = new LinkedList<XLocation>();
		
		/**
		 * Sampled once at construction; when true, every fix this wrapper handles is tagged as
		 * mock.
		 */
		private boolean mHasMockSoftware = false;
		
		public XLocationListener(OnGetLocationListener l,LocateParamBuilder locateBuilder, String scene){
			mListener = new WeakReference<OnGetLocationListener>(l);
			mIsAutoClear = locateBuilder.autoClear;
			mIsAutoClearFirstLocation = locateBuilder.autoClearFirstLocation;
			mNeedDesc = locateBuilder.needDesc;
			mMockEnable = locateBuilder.mMockEnable;
			mBackgroundPause = locateBuilder.backgroundPause;
			mGps = locateBuilder.gps;
			mHasMockSoftware = XApplication.getApplication().isLocateMocking();
			this.scene = scene;
		}

		public boolean hasListener(OnGetLocationListener l){
			// Identity comparison; once the referent is collected, this matches only a null
			// argument.
			return l == mListener.get();
		}
		
		public boolean isGps(){
			return mGps;
		}
		
		public boolean needDesc(){
			return mNeedDesc;
		}
		
		public boolean mockEnable(){
			return mMockEnable;
		}
		
		/**
		 * Cancels any pending timeout and posts run() again after timeOut ms. A timeOut of zero or
		 * less leaves no timeout, so run() never fires and only notice can remove an auto-clear
		 * wrapper.
		 */
		public void startNotify(long timeOut){
			mNotify = true;
			XApplication.getMainThreadHandler().removeCallbacks(this);
			if(timeOut > 0){
				XApplication.getMainThreadHandler().postDelayed(this, timeOut);
			}
		}

		public void handleLocation(final XLocation location) {
			boolean isMock = mHasMockSoftware || MockLocationCheckManager.getInstance().isMock(location);
			if(isMock){
				Bundle extra = location.getExtras();
				if(extra == null){
					extra = new Bundle();
					extra.putBoolean(Extra_MockLocation, true);
					location.setExtras(extra);
				}else{
					extra.putBoolean(Extra_MockLocation, true);
				}
			}
			
			// A wrapper whose caller was collected removes itself, but the current fix is still
			// processed; notifyGetLocationFinished then finds no listener and delivers nothing.
			if(mListener.get() == null){
				getInstance().removeLocateListener(this);
			}
			XLocation chooseLocation = null;
			if(location != null){
				XApplication.getLogger().fine("location:" + location);
				// Because mock fixes are never stored in mLocation, a stream of mock fixes keeps
				// taking this first-fix branch.
				if(mLocation == null){
					//优先选择第一个定位
					mTime = SystemClock.elapsedRealtime();
					chooseLocation = location;
				}else{
					if("gps".equals(location.getProvider())){
						mTime = SystemClock.elapsedRealtime();
						chooseLocation = location;
						XApplication.getLogger().fine("GPS:" + location);
					}else{
						long curTime = SystemClock.elapsedRealtime();
						long timeSub = curTime - mTime;
						// A non-gps fix is taken when none was chosen for over 30 s, or when its
						// accuracy value is smaller. For example, with the last pick 10 s ago at
						// accuracy 50, a fix at 30 is taken and one at 80 is dropped until 30 s
						// have passed.
						if(timeSub > 30000){
							//超过30秒没有更新，选择最新的节点
							mTime = curTime;
							chooseLocation = location;
							XApplication.getLogger().fine("time > 30s:" + location);
						}else if(location.getAccuracy() < mLocation.getAccuracy()){
							mTime = curTime;
							chooseLocation = location;
							XApplication.getLogger().fine("accuracy:" + location.getAccuracy() + " " + location);
						}
					}
				}
				if(chooseLocation != null){
					//保存最后一次定位
					mLastLocation = location;
					FileLogger.getInstance("locate_view").log("choose:" + location);
					
					//记录可用位置(mock的去除)
					if(!isMock){
						mLocation = chooseLocation;
					}
					//判断是否获取详细地址
					if(TextUtils.isEmpty(getLocationDesc(chooseLocation)) && mNeedDesc){
						pushWaitRefreshAddress(chooseLocation);
						final XLocation target = chooseLocation;
						getInstance().requestGetAddress(chooseLocation.getLatitude(), chooseLocation.getLongitude(), new OnGetAddressListener() {
							
							public void onGetAddressFinished(XRegeocodeAddress address,
									boolean success) {
								// The pop also discards every older pending fix. After pushing A
								// and then B, the stack is [B, A]. If B's reply comes first, index
								// 0 clears both, and A's later reply gets -1 and is dropped. If
								// A's reply comes first, index 1 removes only A.
								int index = popWaitRefreshAddress(target);
								if(index >= 0){
									// A failed lookup still delivers the fix, only without an
									// address.
									if(success){
										target.setAddress(address);
									}
									notice(target);
								}
							}
						}, scene);
					}else{
						notice(location);
					}
				}
			}
		}
		
		/**
		 * Push and pop both lock the wrapper, so the stack is not changed by two threads at once.
		 */
		private synchronized void pushWaitRefreshAddress(XLocation location){
			mWaitRefreshAddressLocates.push(location);
		}
		
		private synchronized int popWaitRefreshAddress(XLocation location){
			int index = mWaitRefreshAddressLocates.indexOf(location);
			if(index >= 0){
				mWaitRefreshAddressLocates.subList(index, mWaitRefreshAddressLocates.size()).clear();
			}
			return index;
		}
		
		/**
		 * Forwarding a failure neither cancels the timeout nor removes the wrapper.
		 */
		protected void handleLocationFail(MapException e){
			OnGetLocationListener listener = mListener.get();
			if(listener != null){
				if(listener instanceof OnGetLocationListener2){
					OnGetLocationListener2 l = (OnGetLocationListener2)listener;
					l.onGetLocationFail(e);
				}
			}
		}
		
		protected void notice(XLocation location){
			// With auto-clear and autoClearFirstLocation both set, the first delivered fix removes
			// the wrapper, which also cancels its timeout; mNotify stays true, so this delivery
			// still goes out.
			if(mIsAutoClear && mIsAutoClearFirstLocation){
				getInstance().removeLocateListener(this);
			}
			// Without a formatter, an existing description gets the nearby suffix; with one, the
			// formatter's text replaces the address even when it is empty.
			if(locationDescFormater == null){
				String desc = getLocationDesc(location);
				if(!TextUtils.isEmpty(desc)) {
					location.setAddress(modificationLocationDescNearby(desc));
				}
			}else{
				location.setAddress(locationDescFormater.createObject(location));
			}
			XApplication.getLogger().fine("notice:" + location + " callback:" + mListener);
			// Delivery is skipped once the timeout has run or while TestNoLocation is set.
			if(mNotify && !TestNoLocation){
				if(mListener != null){
					XApplication.getMainThreadHandler().post(new Runnable() {
						
						public void run() {
							if(mListener != null){
								notifyGetLocationFinished(location, location != null);
							}
						}
					});
				}
			}
		}
		
		@Override
		public void run() {
			if(mLocation == null){
				//无定位
				if(mLastLocation != null && 
						(mNeedDesc == false || !TextUtils.isEmpty(XLocationManager.getLocationDesc(mLastLocation)))){
					//如果有最后一次定位为本次回调
					if(TestNoLocation == false){
						long locateSpanTime = XApplication.getFixSystemTime() - mLastLocation.getTime();
						if(locateSpanTime > 0 && locateSpanTime < 60000){
							notifyGetLocationFinished(mLastLocation, true);
						}else{
							notifyGetLocationFinished(null, false);
						}
					}
				}else{
					notifyGetLocationFinished(null, false);
				}
			}
			mNotify = false;
			if(mIsAutoClear){
				//超时一定要删除监听
				getInstance().removeLocateListener(this);
			}
		}
		
		/**
		 * Each result is logged to the location log, capped at 30 files, before the callback; the
		 * success argument is ignored in favour of location != null.
		 */
		private void notifyGetLocationFinished(XLocation location,boolean success){
			OnGetLocationListener listener = mListener.get();
			if(listener != null){
				if(location != null){
					StringBuffer sb = new StringBuffer();
					sb.append(location.getClass().getSimpleName()).append(":")
						.append("#lat=").append(location.getLatitude())
						.append("#lng=").append(location.getLongitude())
						.append("#desc=").append(getLocationDesc(location))
						.append("#city=").append(location.getCity())
						.append("#acc=").append(location.getAccuracy())
						.append("#provider=").append(location.getProvider())
						.append("#time=").append(location.getTime())
						.append("#extra=").append(location.getExtras());
					FileLogger.getInstance("location").setMaxFileNum(30).log(sb.toString());
				}else{
					FileLogger.getInstance("location").setMaxFileNum(30).log("locate fail");
				}
				listener.onGetLocationFinished(location, location != null);
			}
		}
	}
	
	/**
	 * Fields are package-private and read directly by XLocationListener and requestGetLocation.
	 */
	public static class LocateParamBuilder{
		boolean autoClear;
		/**
		 * With autoClear, true removes the wrapper at its first delivered fix; false keeps it
		 * until the timeout.
		 */
		boolean autoClearFirstLocation = true;
		boolean gps = false;
		/**
		 * Defaults to 0, which arms no timeout in startNotify.
		 */
		long timeOut;
		boolean needDesc = true;
		boolean mMockEnable = false;
		boolean backgroundPause = true;
		
		public boolean isGps(){
			return gps;
		}
		
		public LocateParamBuilder setGps(boolean gps) {
			this.gps = gps;
			return this;
		}

		public LocateParamBuilder setAutoClear(boolean autoClear) {
			this.autoClear = autoClear;
			return this;
		}

		public LocateParamBuilder setBackgroundPause(boolean backgroundPause) {
			this.backgroundPause = backgroundPause;
			return this;
		}
		
		public LocateParamBuilder setAutoClearFirstLocation(
				boolean autoClearFirstLocation) {
			this.autoClearFirstLocation = autoClearFirstLocation;
			return this;
		}

		public LocateParamBuilder setTimeOut(long timeOut) {
			this.timeOut = timeOut;
			return this;
		}

		public LocateParamBuilder setNeedDesc(boolean needDesc) {
			this.needDesc = needDesc;
			return this;
		}

		public LocateParamBuilder setMockEnable(boolean mockEnable) {
			this.mMockEnable = mockEnable;
			return this;
		}
		
	}
	
	public static String getLocationDesc(XLocation location){
		// The description is simply the location's address field, so an empty address means no
		// description.
		return location.getAddress();
	}
	
	@Deprecated
	public static void addLocationDesc(XLocation location,String desc){
		location.setAddress(desc);
	}
	
	public static boolean isMockLocation(XLocation location){
		// True only for fixes that handleLocation tagged through Extra_MockLocation.
		Bundle extras = location.getExtras();
		if(extras != null){
			return extras.getBoolean(Extra_MockLocation, false);
		}
		return false;
	}
	
	/**
	 * Format template filled by requestGetImage with latitude, longitude, zoom, width and height,
	 * then latitude and longitude again for the marker; each %% becomes a literal percent sign in
	 * the URL.
	 */
	public static String URL_GetLocationImage = "http://maps.google.com/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&maptype=roadmap&markers=color:red%%7Clabel:%%7C%f,%f&sensor=false&language=zh-Hans";
	
	/**
	 * Only the latest request per listener is answered, because each call overwrites that
	 * listener's stored coordinates. For example, after requesting (1,2) and then (3,4), the (1,2)
	 * reply finds (3,4) and is dropped. Coordinates are compared with exact double equality.
	 */
	public final void requestGetAddressCancelPreListener(final double lat,final double lng,final XLocationManager.OnGetAddressListener listener, final String scene){
		if(listenerToXLatLng == null){
			listenerToXLatLng = new HashMap<XLocationManager.OnGetAddressListener, XLatLng>();
		}
		XLatLng latlng = new XLatLng(lat,lng);
		listenerToXLatLng.put(listener, latlng);
		requestGetAddress(lat,lng,new XLocationManager.OnGetAddressListener() {
			
			@Override
			public void onGetAddressFinished(XRegeocodeAddress address,
					boolean success) {
				XLatLng posLatlng = listenerToXLatLng.get(listener);
				if(posLatlng != null && posLatlng.getLat() == lat && posLatlng.getLng() == lng){
					listenerToXLatLng.remove(listener);
					listener.onGetAddressFinished(address, success);
				}
			}
		}, scene);
	}
	
	public final void requestGetAddress(final double lat,final double lng,final XLocationManager.OnGetAddressListener listener, final String scene){
		// Without a formatter, the listener receives the subclass's reply unchanged.
		if(addressDescFormater == null){
			onGetAddress(lat, lng, listener, scene);
		}else{
			onGetAddress(lat, lng, new OnGetAddressListener() {

				@Override
				public void onGetAddressFinished(XRegeocodeAddress address,
						boolean success) {
					if(success){
						if(listener != null){
							// The wrapper copies the reply's fields, but getFormatAddress runs the
							// formatter on every call rather than once.
							final XRegeocodeAddress newAddress = new XRegeocodeAddress(lat, lng) {
								
								@Override
								public String getStreetNum() {
									return address.getStreetNum();
								}
								
								@Override
								public String getStreet() {
									return address.getStreet();
								}
								
								@Override
								public String getProvince() {
									return address.getProvince();
								}
								
								@Override
								public String getFormatAddress() {
									return addressDescFormater.createObject(address);
								}
								
								@Override
								public String getDistrict() {
									return address.getDistrict();
								}
								
								@Override
								public String getCity() {
									return address.getCity();
								}
							};
							listener.onGetAddressFinished(newAddress, success);
						}
					}else{
						if(listener != null){
							listener.onGetAddressFinished(address, success);
						}
					}
				}
			}, scene);
		}
	}

	/**
	 * Blocks the caller for up to 30000 ms waiting for the reply and returns null on failure or
	 * timeout. The done flag covers a reply that arrives before the wait begins, for example one
	 * delivered synchronously inside requestGetAddress.
	 */
	public final XRegeocodeAddress requestGetAddressSync(double lat,double lng, final String scene){
		final ObjectWrapper<XRegeocodeAddress> sync = new ObjectWrapper<XRegeocodeAddress>();
		final boolean[] done = new boolean[1];
		requestGetAddress(lat, lng, new OnGetAddressListener() {
			
			@Override
			public void onGetAddressFinished(XRegeocodeAddress address,
					boolean success) {
				synchronized (sync) {
					if(success){
						sync.mWrapper = address;
					}
					done[0] = true;
					sync.notify();
				}
			}
		}, scene);
		
		synchronized (sync) {
			try {
				if(!done[0]){
					sync.wait(30000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag after the wait is cut short, so the caller can still
				// see it.
				Thread.currentThread().interrupt();
			}
			return sync.mWrapper;
		}
	}
	
	public static XLocation getLastKnownLocation(){
		// Prefers the in-process last fix, which may be a mock one, over the subclass's stored
		// location.
		return mLastLocation != null ? mLastLocation : getInstance().internalGetLastKnownLocation();
	}
	
	public static float calculateToSelfDistance(double lat,double lng){
		// Returns -1 for invalid coordinates or when no location is known; otherwise returns the
		// MapUtils distance from the last known fix.
		if(MapUtils.isLocationEffective(lat, lng)){
			XLocation location = getLastKnownLocation();
			return location == null ? -1.0f : 
				MapUtils.calculateLocationDistance(location.getLatitude(), location.getLongitude(), lat, lng);
		}else{
			return -1.0f;
		}
	}

	public static void requestGetImage(Location location,int width,int height,OnGetLocationImageListener l){
		requestGetImage(location.getLatitude(), location.getLongitude(), width, height, l);
	}
	
	public static void requestGetImage(double lat,double lng,int width,int height,OnGetLocationImageListener l){
		// Uses a default zoom of 12.
		requestGetImage(lat, lng, width, height, 12, l);
	}
	
	public static void requestGetImage(double lat,double lng,int width,int height,int zoom,final OnGetLocationImageListener l){
		// The image is decoded as RGB_565, cached only in memory, and scaled by integer sampling.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// Locale.US keeps '.' as the decimal separator in the coordinates whatever the device
		// locale is.
		String url = String.format(Locale.US, 
				URL_GetLocationImage, lat, lng, zoom, width, height, lat, lng);
		XApplication.getImageLoader().loadImage(url,options,new ImageLoadingListener() {
			
			public void onLoadingStarted(String paramString, View paramView) {}
			public void onLoadingCancelled(String paramString, View paramView) {}
			public void onLoadingFailed(String paramString, View paramView,
					FailReason paramFailReason) {
				if(l != null){
					l.onGetImageFinished(null, false);
				}
			}
			public void onLoadingComplete(String paramString, View paramView,
					Bitmap paramBitmap) {
				if(l != null){
					l.onGetImageFinished(paramBitmap, true);
				}
			}
		});
	}
	
	/**
	 * Non-empty parts are joined with no separator, from country down to sub-locality. A feature
	 * name, when present, replaces the thoroughfare and sub-thoroughfare.
	 */
	public static String getAddressDesc(Address address){
		StringBuffer location = new StringBuffer();
		if(!TextUtils.isEmpty(address.getCountryName())){
			location.append(address.getCountryName());
		}
		if(!TextUtils.isEmpty(address.getAdminArea())){
			location.append(address.getAdminArea());
		}
		if(!TextUtils.isEmpty(address.getLocality())){
			location.append(address.getLocality());
		}
		if(!TextUtils.isEmpty(address.getSubLocality())){
			location.append(address.getSubLocality());
		}
		if(TextUtils.isEmpty(address.getFeatureName())){
			if(!TextUtils.isEmpty(address.getThoroughfare())){
				location.append(address.getThoroughfare());
			}
			if(!TextUtils.isEmpty(address.getSubThoroughfare())){
				location.append(address.getSubThoroughfare());
			}
		}else{
			location.append(address.getFeatureName());
		}
		return location.toString();
	}
	
	public static String modificationLocationDescNearby(String desc){
		// Null or empty text is returned unchanged. Otherwise the nearby string is appended unless
		// the text already contains one of the location_nearbys entries.
		if(!TextUtils.isEmpty(desc)){
			String[] nearbys = XApplication.getApplication().getResources().getStringArray(R.array.location_nearbys);
			boolean hasNearbys = false;
			for(String nearby:nearbys){
				if(desc.contains(nearby)){
					hasNearbys = true;
					break;
				}
			}
			if(!hasNearbys){
				desc = desc + XApplication.getApplication().getString(R.string.nearby);
			}
		}
		return desc;
	}
	
	@Deprecated
	public static String removeProvinces(String desc){
		// Each step keeps the text after the first character of that marker's first match, in
		// province, city, district order.
		int index = desc.indexOf(XApplication.getApplication().getString(R.string.location_province));
		if(index >= 0){
			desc = desc.substring(index + 1);
		}
		index = desc.indexOf(XApplication.getApplication().getString(R.string.location_city));
		if(index >= 0){
			desc = desc.substring(index + 1);
		}
		index = desc.indexOf(XApplication.getApplication().getString(R.string.location_district));
		if(index >= 0){
			desc = desc.substring(index + 1);
		}
		return desc;
	}
	
	/**
	 * Subclass reverse geocoding, which reports its result through listener; requestGetAddress is
	 * the only caller shown.
	 */
	protected abstract void onGetAddress(final double lat,final double lng,final XLocationManager.OnGetAddressListener listener, String scene);
	
	public static boolean OnlyGPS = false;
	
	/**
	 * While set, notice delivers nothing and run() skips its last-location fallback. run() still
	 * reports failure when mLastLocation is null or lacks a needed description.
	 */
	public static boolean TestNoLocation = false;
}

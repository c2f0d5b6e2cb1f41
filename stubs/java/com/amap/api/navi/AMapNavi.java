/*
 * Stand-in for the AMap navigation SDK's engine (com.amap.api.navi.AMapNavi of navi-3dmap, whose
 * route planning runs natively against AMap's servers and does not answer under Robolectric): the
 * members the app calls. A drive route goes straight from the start through the waypoints to the
 * end, its length along those legs and its time at a town driving speed; it is handed to the
 * listeners on the main thread as the engine does. The path, result and listener types are the
 * served ones.
 */
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.StandInNaviPaths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapNavi {

	/** The error code of a route request that can't be planned (no start or end). */
	private static final int AMapNaviRouteErrorCode = 19;

	private static AMapNavi sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<AMapNaviListener> mListeners = new CopyOnWriteArrayList<AMapNaviListener>();
	private final HashMap<Integer, AMapNaviPath> mPaths = new HashMap<Integer, AMapNaviPath>();
	private int mNextRouteId = 12;
	private int mSelectedRouteId = -1;

	public static synchronized AMapNavi getInstance(Context context) throws AMapException {
		if (sInstance == null) {
			sInstance = new AMapNavi();
		}
		return sInstance;
	}

	public void addAMapNaviListener(AMapNaviListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeAMapNaviListener(AMapNaviListener listener) {
		mListeners.remove(listener);
	}

	/** The engine's strategy code of the choices (one bit each); the straight route takes none. */
	public int strategyConvert(boolean avoidCongestion, boolean avoidHighway, boolean avoidCost,
			boolean prioritiseHighway, boolean multipleRoute) {
		return (avoidCongestion ? 1 : 0) | (avoidHighway ? 2 : 0) | (avoidCost ? 4 : 0)
				| (prioritiseHighway ? 8 : 0) | (multipleRoute ? 16 : 0);
	}

	public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
		final AMapCalcRouteResult result = new AMapCalcRouteResult();
		if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
			result.setErrorCode(AMapNaviRouteErrorCode);
			result.setErrorDescription("start or end missing");
		} else {
			List<NaviLatLng> points = new ArrayList<NaviLatLng>();
			points.add(from.get(0));
			if (wayPoints != null) {
				points.addAll(wayPoints);
			}
			points.add(to.get(0));
			int id = mNextRouteId++;
			mPaths.clear();
			mPaths.put(id, StandInNaviPaths.straight(points));
			mSelectedRouteId = id;
			result.setErrorCode(0);
			result.setRouteid(new int[]{id});
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (AMapNaviListener l : mListeners) {
					if (result.getErrorCode() == 0) {
						l.onCalculateRouteSuccess(result);
					} else {
						l.onCalculateRouteFailure(result);
					}
				}
			}
		});
		return true;
	}

	public boolean selectRouteId(int id) {
		if (!mPaths.containsKey(id)) {
			return false;
		}
		mSelectedRouteId = id;
		return true;
	}

	public HashMap<Integer, AMapNaviPath> getNaviPaths() {
		return mPaths;
	}

	public AMapNaviPath getNaviPath() {
		return mPaths.get(mSelectedRouteId);
	}
}

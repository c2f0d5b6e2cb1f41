/*
 * Keeps process-wide bookkeeping for Tencent location listeners. Every add and remove goes through
 * these class-synchronized methods, which forward to the shared location manager and track
 * listeners in a set. Once the last tracked listener is removed, they call removeUpdates(null).
 */
package com.garbenor.map.impl.tencent;

import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * 腾讯定位 {@link TencentLocationManager} 的进程级持有者。
 *
 * <p>所有监听通过此处统一添加/移除并记录活跃数量；
 * 当最后一个监听被移除时，调用 {@code removeUpdates(null)} 停掉引擎。</p>
 */
public class TencentLocationEngineManager {

    /**
     * A listener added twice is stored once, so a single removeUpdates call takes it out.
     */
    private static final Set<TencentLocationListener> sActiveListeners = new HashSet<>();
    private static final FileLogger sLogger = FileLogger.getInstance("TXlocate");

    public static synchronized TencentLocationManager getInstance() {
        return TencentLocationManager.getInstance(XApplication.getApplication());
    }

    public static synchronized void requestLocationUpdates(TencentLocationRequest request,
                                                           TencentLocationListener listener) {
        TencentLocationManager mgr = getInstance();
        mgr.requestLocationUpdates(request, listener);
        sActiveListeners.add(listener);
        sLogger.log("add listener, active=" + sActiveListeners.size());
    }

    public static synchronized void removeUpdates(TencentLocationListener listener) {
        TencentLocationManager mgr = getInstance();
        mgr.removeUpdates(listener);
        // The engine-side removal above always runs; for a listener this class never tracked,
        // processing stops here, with no logging and no engine stop.
        if (!sActiveListeners.remove(listener)) {
            return;
        }
        sLogger.log("remove listener, active=" + sActiveListeners.size());
        if (sActiveListeners.isEmpty()) {
            // 没有活跃监听时停掉底层引擎
            mgr.removeUpdates(null);
            sLogger.log("no active listener, engine stopped");
        }
    }
}

package com.garbenor.waiqing.locate.sm;

import android.os.Bundle;
import android.os.Looper;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.permission.PermissionUtils;
import com.garbenor.map.LocationListener;
import com.garbenor.map.XLocation;
import com.garbenor.waiqing.locate.BaseLocationProcessor;
import com.garbenor.waiqing.locate.LocateInfo;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing.locate.TXLocationCore;
import com.garbenor.waiqing.locate.UnusualManager;

/**
 * Continuous locating at a configured interval. locate_type 1 goes through the LocateService
 * processor; other types use TXLocationCore with this state as listener.
 */
public class ContinueAccuracyState extends XBState implements LocationListener {
    /**
     * Delay in ms before retrying after a failure or a config change.
     */
    private final int time=30*1000;
    private LocateSupply locateSupply;

    public ContinueAccuracyState(XBStateMachine stateMachine, String name) {
        super(stateMachine, name);
        mSm.getLocateService().setLocationProcessor(new ContinueLocationProcessor());
    }
    /**
     * Reads locateSupply when it runs, so it requests with the current config. exit cancels it so
     * it never runs against a null locateSupply.
     */
    private Runnable reRequest=new Runnable() {
        @Override
        public void run() {
            FileLogger.getInstance("locate").log("[az] ContinueAccuracyState re request");
            locateSupply.requestLocation();
        }
    };

    @Override
    public void enter(LocateInfo locateInfo) {
        super.enter(locateInfo);
        FileLogger.getInstance("locate").log("[az] ContinueAccuracyState enter isMainThread = "+(Thread.currentThread()==Looper.getMainLooper().getThread()));
        // Entering twice without exit throws rather than replacing a live request.
        if(locateSupply!=null) {
            throw new RuntimeException("ContinueAccuracyState enter, locateSupply!=null");
        }

        FileLogger.getInstance("locate").log("[az] ContinueAccuracyState enter locateInfo:"+locateInfo);
        // interval is in seconds and must be at least 1. LocateSupply multiplies it by 1000.
        if(locateInfo.interval<1) {
            throw new RuntimeException("ContinueAccuracyState enter, locateInfo error, interval"+locateInfo.interval);
        }
        locateSupply=new LocateSupply(locateInfo.locate_type,locateInfo.onlyGps, locateInfo.interval);

        locateSupply.requestLocation();


        // Cancels any pending stop and re-arms the start 60 s out. active does the same, so the
        // start keeps being pushed back.
        scheduleStateMachineActionStart(60000L);
    }

    @Override
    public void active(LocateInfo locateInfo) {
        super.active(locateInfo);

        // The old supply is removed before it is replaced, because removeLocation dispatches on
        // its own type. The new supply makes no request until reRequest fires 30 s later.
        if(!locateSupply.sameConfig(locateInfo.locate_type,locateInfo.onlyGps, locateInfo.interval)) {
            FileLogger.getInstance("locate").log("[az] ContinueAccuracyState Config Changed ");
            XApplication.getMainThreadHandler().removeCallbacks(reRequest);
            XApplication.getMainThreadHandler().postDelayed(reRequest, time);

            locateSupply.removeLocation();
            locateSupply=new LocateSupply(locateInfo.locate_type,locateInfo.onlyGps, locateInfo.interval);
        }

        scheduleStateMachineActionStart(60000L);
    }

    @Override
    public void exit() {
        super.exit();

        FileLogger.getInstance("locate").log("[az] ContinueAccuracyState exit isMainThread = "+(Thread.currentThread()==Looper.getMainLooper().getThread()));
        XApplication.getMainThreadHandler().removeCallbacks(reRequest);

        locateSupply.removeLocation();

        locateSupply=null;
    }

    private class LocateSupply {
        int locateType;
        boolean onlyGps;
        int interval;

        private TXLocationCore txLocationCore;

        public LocateSupply(int locate_type, boolean onlyGps, int interval) {
            this.locateType=locate_type;
            this.onlyGps=onlyGps;
            // Stored in ms, so sameConfig multiplies the incoming seconds before comparing.
            this.interval=interval*1000;

            if(locateType==1) {//高德
                mSm.getLocateService().setLocationProcessor(new ContinueLocationProcessor());
            }else {//腾讯
                // With the processor cleared, results arrive only through onLocationChanged.
                mSm.getLocateService().setLocationProcessor(null);
                txLocationCore=new TXLocationCore();
            }
        }

        public boolean sameConfig(int locate_type, boolean onlyGps, int interval ) {
            return locate_type==locateType && onlyGps==this.onlyGps && interval*1000==this.interval;
        }

        public void requestLocation() {
            if(locateType==1) {//高德
                if(onlyGps) {
                    mSm.getLocateService().requestLocaitonUpdates(4,
                            interval,5.0F);
                }else {
                    mSm.getLocateService().requestLocaitonUpdates(1,
                            interval,5.0F);
                }
            }else {//腾讯
                txLocationCore.requestLocationUpdates(ContinueAccuracyState.this,onlyGps, interval);
            }
        }

        public void removeLocation() {
            if(locateType==1) {//高德
                mSm.getLocateService().removeLocationUpdates();
            }else {//腾讯
                txLocationCore.removeUpdates();
            }
        }


    }






    private class ContinueLocationProcessor extends BaseLocationProcessor {

        @Override
        protected void onLocationSuccess(XLocation aMapLocation) {
            FileLogger.getInstance("locate").log("[az] ContinueAccuracyState g acc:"+aMapLocation.getAccuracy() +"["+ aMapLocation+"] ===");
            long now = XApplication.getFixSystemTime() / 1000;
            LocateService.LocationInfo info = new LocateService.LocationInfo(aMapLocation, now, XApplication.getApplication().isLocateMocking());
            mSm.getLocateService().saveLocationInfo(info);

            UnusualManager.onLocateErrorCheck(false);
        }

        @Override
        protected void onLocationFail(XLocation aMapLocation) {
            super.onLocationFail(aMapLocation);
            // On permission denial, updates stop and are retried in 30 s. The error check is
            // reported on every failure.
            if(mIsPermissionDeny) {
                FileLogger.getInstance("locate").log("[az] ContinueAccuracyState Permission Deny,postDelayed request");
                XApplication.getMainThreadHandler().removeCallbacks(reRequest);
                XApplication.getMainThreadHandler().postDelayed(reRequest, time);

                locateSupply.removeLocation();
            }
            if(!PermissionUtils.hasBackgroundLocationPermission()) {
                FileLogger.getInstance("locate").log("[az] ContinueAccuracyState 未开启后台定位权限");
            }

            UnusualManager.onLocateErrorCheck(true);
        }
    }


    private void scheduleStateMachineActionStart(long delayMillis) {
        mSm.getLocateService().cancelStateMachineActionStop();
        mSm.getLocateService().scheduleStateMachineActionStart(delayMillis);
    }

    @Override
    public void onLocationChanged(XLocation aMapLocation) {
        if(aMapLocation!=null) {
            FileLogger.getInstance("locate").log("[az] ContinueAccuracyState t acc:"+aMapLocation.getAccuracy() +"["+ aMapLocation+"] ===");
            long now = XApplication.getFixSystemTime() / 1000;
            // txLocationCore is set only in the non-1 mode, the only mode that registers this
            // listener.
            LocateService.LocationInfo info = new LocateService.LocationInfo(aMapLocation, now, locateSupply.txLocationCore.hasMockSoftware());
            mSm.getLocateService().saveLocationInfo(info);
        }else {
            FileLogger.getInstance("locate").log("[az] ContinueAccuracyState t error");
            XApplication.getMainThreadHandler().removeCallbacks(reRequest);
            XApplication.getMainThreadHandler().postDelayed(reRequest, time);

            locateSupply.removeLocation();
        }

        UnusualManager.onLocateErrorCheck(aMapLocation!=null);
    }

    @Override
    public void onStatusChanged(String s, int status, Bundle msg) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}

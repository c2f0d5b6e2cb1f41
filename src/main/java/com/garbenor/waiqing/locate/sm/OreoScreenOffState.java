package com.garbenor.waiqing.locate.sm;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.map.XLocation;
import com.garbenor.waiqing.locate.BDLocationManager;
import com.garbenor.waiqing.locate.BaseLocationProcessor;
import com.garbenor.waiqing.locate.LocateInfo;
import com.garbenor.waiqing.locate.LocateServiceListener;
import com.garbenor.waiqing.locate.TXLocationManager;

public class OreoScreenOffState extends XBState{

    /**
     * Makes repeated enter calls no-ops. active and exit do nothing unless entered.
     */
    private boolean mIsEntered;

    public OreoScreenOffState(XBStateMachine stateMachine, String name) {
        super(stateMachine, name);
    }

    @Override
    public void enter(LocateInfo locateInfo) {
        super.enter(locateInfo);
        if (!mIsEntered) {
            mIsEntered = true;
            FileLogger.getInstance("locate").log("OreoScreenOffState enter");
            mSm.getLocateService().setLocationProcessor(new OreoLocationProcessor());
            // 60 s interval with a 500 m minimum distance.
            mSm.getLocateService().requestLocaitonUpdates(1,
                    1000 * 60L, 500.0F);
            mSm.getLocateService().scheduleStateMachineActionStart(mSm.getLocateService().getHighAccuracyRepeatInterval());

            for(LocateServiceListener l:XApplication.getManagers(LocateServiceListener.class)) {
                if(l instanceof TXLocationManager || l instanceof BDLocationManager) {
                    // Listeners get a fixed 40000 ms here, but min(60 s, repeat) - 2 s in active.
                    l.onLocateStarted(mSm.getLocateService(),1000*40L);
                }
            }
        }
    }

    @Override
    public void active(LocateInfo locateInfo) {
        super.active(locateInfo);
        if (mIsEntered) {
            FileLogger.getInstance("locate").log("OreoScreenOffState active");
            // Removed before re-requesting, so only one request is live. The request is GPS-only
            // while gpsTime() is true.
            mSm.getLocateService().removeLocationUpdates();
            if(mSm.getLocateService().gpsTime()) {
                mSm.getLocateService().requestLocaitonUpdatesOnlyGps(1000 * 60L,500.0F);
            }else {
                mSm.getLocateService().requestLocaitonUpdates(1,
                        1000 * 60L,500.0F);
            }
            // Passed only to listeners; the start is still scheduled a full repeat interval out.
            long timedelay = Math.min(60 * 1000L, mSm.getLocateService().getHighAccuracyRepeatInterval()) - 2000;
            mSm.getLocateService().scheduleStateMachineActionStart(mSm.getLocateService().getHighAccuracyRepeatInterval());

            for(LocateServiceListener l:XApplication.getManagers(LocateServiceListener.class)) {
                if(l instanceof TXLocationManager || l instanceof BDLocationManager) {
                    l.onLocateStarted(mSm.getLocateService(),timedelay);
                }
            }
        }
    }

    @Override
    public void exit() {
        super.exit();
        if (mIsEntered) {
            mIsEntered = false;
            FileLogger.getInstance("locate").log("OreoScreenOffState exit");
            mSm.getLocateService().removeLocationUpdates();
            // Cleared so later results no longer reach OreoLocationProcessor.
            mSm.getLocateService().setLocationProcessor(null);
        }
    }

    /**
     * Forwards each fix to onGaodeLocationFromThreeMix with a timestamp in seconds.
     */
    private class OreoLocationProcessor extends BaseLocationProcessor {
        private long mLastUploadTime = 0;
        @Override
        protected void onLocationSuccess(XLocation aMapLocation) {
            FileLogger.getInstance("locate").log("OeroScreenOff onLocationSuccess:" + aMapLocation);
            long now = XApplication.getFixSystemTime() / 1000;
            mSm.getLocateService().onGaodeLocationFromThreeMix(aMapLocation, now, XApplication.getApplication().isLocateMocking());
        }

        /**
         * The empty overrides replace the base class handling of request and remove calls.
         */
        @Override
        public void onRequestLocationUpdates() {
        }

        @Override
        public void onRemoveLocationUpdates() {
        }

        @Override
        protected void onLocationFail(XLocation aMapLocation) {
            super.onLocationFail(aMapLocation);
        }
    }

}

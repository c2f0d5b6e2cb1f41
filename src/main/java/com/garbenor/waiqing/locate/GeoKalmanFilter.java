package com.garbenor.waiqing.locate;

import android.location.Location;

public class GeoKalmanFilter {
    private float Q_metres_per_second;
   private long time_;
   private double lat_, lng_;
   /**
    * SetState always writes a non-negative variance, so the filter then counts as initialised.
    */
   private float variance_; // P matrix.  Negative means object uninitialised.  NB: units irrelevant, as long as same units used throughout
    private final float MinAccuracy = 1;

    public GeoKalmanFilter(float Q_metres_per_second) {this.Q_metres_per_second = Q_metres_per_second; variance_ = -1; }

    private void process(double lat_measurement, double lng_measurement, float accuracy, long TimeStamp_milliseconds) {
        // The floor keeps accuracy squared at 1 or more, so K's denominator is never zero.
        if (accuracy < MinAccuracy) accuracy = MinAccuracy;
        if (variance_ < 0) {
            // if variance < 0, object is unitialised, so initialise with current values
            this.time_ = TimeStamp_milliseconds;
            lat_ = lat_measurement; lng_ = lng_measurement; variance_ = accuracy*accuracy;
        } else {
            // else apply Kalman filter methodology

            long TimeInc_milliseconds = TimeStamp_milliseconds - this.time_;
            // An equal or earlier timestamp adds no uncertainty and keeps time_ unchanged.
            if (TimeInc_milliseconds > 0) {
                // time has moved on, so the uncertainty in the current position increases
                variance_ += TimeInc_milliseconds * Q_metres_per_second * Q_metres_per_second / 1000;
                time_ = TimeStamp_milliseconds;
            }

            // Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
            // NB: because K is dimensionless, it doesn't matter that variance has different units to lat and lng
            float K = variance_ / (variance_ + accuracy*accuracy);
            // apply K
            lat_ += K * (lat_measurement - lat_);
            lng_ += K * (lng_measurement - lng_);
            // new Covarariance  matrix is (IdentityMatrix - K) * Covarariance
            variance_ = (1 - K) * variance_;
        }
    }

    public void SetState(double lat,double lng,float accuracy,long TimeStamp_milliseconds){
        this.lat_ = lat;
        this.lng_ = lng;
        variance_ = accuracy*accuracy;
        this.time_ = TimeStamp_milliseconds;
    }

    /**
     * Before any update or SetState, variance is -1 and this returns NaN.
     */
    public float getAccuracy() { return (float)Math.sqrt(variance_);}

    public double getLatitude(){return lat_;}
    public double getLongitude(){return lng_;}

    /**
     * Updates the filter state as a side effect. The returned time is the filter's latest time,
     * which can be earlier than the input's.
     */
    public Location getProcessedLocation(Location location){
        process(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
        Location ret = new Location("hybrid");
        ret.setAccuracy(getAccuracy());
        ret.setLongitude(getLongitude());
        ret.setLatitude(getLatitude());
        ret.setTime(getTime());

        return ret;
    }

    public long getTime() { return time_; }
}

/*
 * Stores one sampled location of a track: time, coordinates, accuracy, bearing, speed, altitude,
 * GPS status, the track and track-line ids, and the distance covered so far. New samples are built
 * from an XLocation or from just the two ids, each taking the next value of a class-wide counter
 * seeded with XApplication.getFixSystemTime() as its id. The JSON constructor instead rebuilds a
 * sample with the id carried in the JSON. Equality compares ids only, so a clone equals its
 * source, and a sample read back with the same id equals the original.
 */
package com.garbenor.waiqing.track.entity;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.utils.JsonParseUtils;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

@XDBImplementation
public class TrackLocationInfoPO extends IDObject implements Cloneable {

    private static final long serialVersionUID = 1L;

    private static AtomicLong atomicLong = new AtomicLong(XApplication.getFixSystemTime());

    /**
     * When present, the "mId" key replaces the id taken from "id"; the remaining fields are then
     * handed to JsonParseUtils.parse.
     */
    public TrackLocationInfoPO(JSONObject data) {
        super(data.optString("id"));
        if (data.has("mId")) {
            setId(data.optString("mId"));
        }
        JsonParseUtils.parse(data, this);
    }

    /**
     * Returns this so the time and speed setters can be chained, as in new TrackLocationInfoPO(id,
     * line).setTime(t).setSpeed(s).
     */
    public TrackLocationInfoPO setTime(long time) {
        this.time = time;
        return this;
    }

    public TrackLocationInfoPO setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    public XLatLng toXLatLng() {
        return new XLatLng(lat, lng);
    }

    public TrackLocationInfoPO(long track_id, int track_line_id, XLocation location,
            long currentDistance) {
        super(String.format("%s", atomicLong.incrementAndGet()));
        this.track_id = track_id;
        this.track_line_id = track_line_id;

        // The sample time is the clock at construction, not any time carried by the XLocation.
        time = XApplication.getFixSystemTime();
        lng = location.getLongitude();
        lat = location.getLatitude();
        // Every sample built from an XLocation gets the fixed type "3", whatever the source.
        locationType = String.valueOf(3);
        accuracy = location.getAccuracy();
        bear = location.getBearing();
        speed = location.getSpeed();
        altitude = location.getAltitude();
        gpsStatus = location.getGpsStatus();
        this.currentDistance = currentDistance;
    }

    /**
     * Leaves time, coordinates and the other readings at zero or null; setTime, setSpeed, setLng
     * and setLat can fill them afterwards.
     */
    public TrackLocationInfoPO(long track_id, int track_line_id) {
        super(String.format("%s", atomicLong.incrementAndGet()));
        this.track_id = track_id;
        this.track_line_id = track_line_id;
    }

    public long getTime() {
        return time;
    }

    public double getLng() {
        return lng;
    }

    public double getLat() {
        return lat;
    }

    public String getLocationType() {
        return locationType;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public float getBear() {
        return bear;
    }

    public float getSpeed() {
        return speed;
    }

    public int getGpsStatus() {
        return gpsStatus;
    }

    public double getAltitude() {
        return altitude;
    }

    public long getTrack_id() {
        return track_id;
    }

    public int getTrack_line_id() {
        return track_line_id;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public long getCurrentDistance() {
        return currentDistance;
    }

    long time;
    double lng;
    double lat;
    String locationType;
    float accuracy;
    float bear;
    float speed;
    double altitude;      //海拔高度
    int gpsStatus;         //gps状态
    @XDBAnnotation(extField = true)
    long track_id;
    int track_line_id;
    long currentDistance;

    @Override
    public String toString() {
        return "LocationInfo{" +
                "time=" + time +
                ", lng=" + lng +
                ", lat=" + lat +
                ", locationType='" + locationType + '\'' +
                ", accuracy=" + accuracy +
                ", bear=" + bear +
                ", speed=" + speed +
                ", altitude=" + altitude +
                ", gpsStatus=" + gpsStatus +

                '}';
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(Object object) {
        // isInstance accepts the same class or a subclass, and only ids are compared, so two
        // samples with different coordinates but the same id are equal.
        if (object != null && getClass().isInstance(object)) {
            IDObject idObject = (IDObject) object;
            return getId().equals(idObject.getId());
        }
        return false;
    }
}

/*
 * Records one track event at a point: the owning track record id, coordinates, subject, event
 * type, record type and creation time. Each instance takes its id from a class-wide counter seeded
 * with XApplication.getFixSystemTime(), so ids within one run are distinct and increasing, and the
 * creation time comes from the same clock.
 */
package com.garbenor.waiqing.track.entity;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;

import java.util.concurrent.atomic.AtomicLong;

@XDBImplementation
public class TrackEventRecordPO extends IDObject {

    private static AtomicLong atomicLong = new AtomicLong(XApplication.getFixSystemTime());

    public double getLng() {
        return lng;
    }

    public double getLat() {
        return lat;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public int getTrackRecordId() {
        return trackRecordId;
    }

    public int getType() {
        return type;
    }

    @XDBAnnotation(extField = true)
    int trackRecordId;
    double lng;
    double lat;

    int subjectId;

    int type;

    long time;
    String recordType;

    public TrackEventRecordPO(int trackRecordId, double lng, double lat, String subjectId,
            int type, String recordType) {
        super(String.format("%s", atomicLong.incrementAndGet()));
        this.trackRecordId = trackRecordId;
        this.lng = lng;
        this.lat = lat;
        // subjectId arrives as text and must parse as an int; a null or non-numeric value makes
        // the constructor throw NumberFormatException.
        this.subjectId = Integer.parseInt(subjectId);
        this.type = type;
        this.time = XApplication.getFixSystemTime();
        this.recordType = recordType;
    }

    public long getTime() {
        return time;
    }

    public String getRecordType() {
        return recordType;
    }

    @Override
    public String toString() {
        return "type:" + type + " trackRecordId:" + trackRecordId + " subjectId:" + subjectId +
                " lng:" + lng + " lat:" + lat;
    }
}

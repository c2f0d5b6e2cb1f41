/*
 * A persistable sign point on a track record, holding its data type and coordinates. It is built
 * either from a ByWayDTO, reusing that object's id, or from raw values with a generated id.
 */
package com.garbenor.waiqing.track.entity;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDBAnnotation;
import com.garbenor.core.db.XDBImplementation;
import com.garbenor.map.XLatLng;

import java.util.concurrent.atomic.AtomicLong;

@XDBImplementation
public class TrackSignPO extends IDObject {
    /**
     * This counter is shared by all instances and seeded once, when the class loads, from
     * XApplication.getFixSystemTime(). Each incrementAndGet gives the raw-value constructor a new
     * id within the process.
     */
    private static AtomicLong atomicLong = new AtomicLong(XApplication.getFixSystemTime());
    @XDBAnnotation(extField = true)
    public int trackRecordId;
    public int dataType;
    public double lng;
    public double lat;


    public TrackSignPO(int trackRecordId, ByWayDTO byWayDTO) {
        super(byWayDTO.getId());
        this.trackRecordId = trackRecordId;
        this.dataType = byWayDTO.data_type;
        this.lng = byWayDTO.lng;
        this.lat = byWayDTO.lat;
    }

    public TrackSignPO(int trackRecordId, int dataType, double lng, double lat) {
        super(String.format("%s", atomicLong.incrementAndGet()));
        this.trackRecordId = trackRecordId;
        this.dataType = dataType;
        this.lng = lng;
        this.lat = lat;
    }

    public XLatLng toLatLng() {
        // Builds a new XLatLng on each call from the stored coordinates, latitude first.
        return new XLatLng(lat, lng);
    }
}

/*
 * Plain data for one auto-punch result. Its id is built from the timestamp in seconds and the
 * type, so stores can key records on it.
 */
package com.garbenor.waiqing.ui.daka.autopunch;

import com.garbenor.core.IDObject;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.daka.DakaClassPunchGroup;

/**
 * 自动打卡工作记录，id 为 "timestamp_type"。
 */
public class AutoDakaRecord extends IDObject {
    private static final long serialVersionUID = 1L;

    public int type;               // 1=上班 2=下班
    public long timestamp;         // 秒级 epoch
    public String className;
    public String address;
    public double lat;
    public double lng;
    public String titleName;       // 无则为空串

    public AutoDakaRecord() {
        super(null);
    }

    public AutoDakaRecord(String id) {
        super(id);
    }

    /**
     * Stamps the record with the current time in seconds and turns null or missing punch fields
     * into empty strings. For example, a type-2 punch at time 1000 gets id 1000_2, so two punches
     * of the same type in the same second share an id.
     */
    public static AutoDakaRecord from(DakaClassPunch punch, String address, double lat, double lng) {
        AutoDakaRecord r = new AutoDakaRecord();
        r.type = punch.getType();
        r.timestamp = System.currentTimeMillis() / 1000L;
        DakaClassPunchGroup pg = punch.getPunchGroup();
        r.className = (pg != null && pg.getIndex() != null) ? pg.getIndex() : "";
        r.address = address == null ? "" : address;
        r.lat = lat;
        r.lng = lng;
        String tn = punch.getTitleName();
        r.titleName = (tn == null || tn.isEmpty()) ? "" : tn;
        r.setId(r.timestamp + "_" + r.type);
        return r;
    }
}

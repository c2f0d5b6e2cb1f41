/*
 * Represents one track recording kept in TrackDB, with its subject, record type, running totals
 * and status. The constructor itself calls TrackDB.addTrackRecord, so each new instance is added
 * there. The update methods and setStop write through TrackDB.updateTrackRecord, while the plain
 * setters change only the in-memory values.
 */
package com.garbenor.waiqing.track.entity;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.track.TrackDB;

import java.util.concurrent.atomic.AtomicLong;

public class TrackRecordPO extends IDObject {

    private static AtomicLong atomicLong = new AtomicLong(XApplication.getFixSystemTime());

    public TrackRecordPO(int id, String subjectId, String recordType) {
        super(String.valueOf(id));
        this.subjectId = subjectId;
        this.recordType = recordType;
        TrackDB.addTrackRecord(this);

    }

    /**
     * Replaces the total rather than adding to it, so the full elapsed value must be passed each
     * time.
     */
    public void updateTotalTimeLength(long timing) {
        totalTimeLength = timing;
        TrackDB.updateTrackRecord(this);
    }

    public void updateTotalDistenceLength(long distence) {
        totalDistenceLength = distence;
        TrackDB.updateTrackRecord(this);
    }

    public void setTotalTimeLength(long totalTimeLength) {
        this.totalTimeLength = totalTimeLength;
    }

    public void setTotalDistenceLength(long totalDistenceLength) {
        this.totalDistenceLength = totalDistenceLength;
    }

    public long getTotalDistenceLength() {
        return totalDistenceLength;
    }

    public long getTotalTimeLength() {
        return totalTimeLength;
    }

    private long totalTimeLength;
    private long totalDistenceLength;

    /**
     * status starts at 0, which is neither stopped nor deleted; setStop is the only method here
     * that changes it, and it sets 1.
     */
    public boolean isStop() {
        return status == 1;
    }

    public boolean isDelete() {
        return status == 2;
    }

    public void setStop() {
        status = 1;
        TrackDB.updateTrackRecord(this);
    }

    private int status;
    private String subjectId;

    public String getSubjectId() {
        return subjectId;
    }

    public String getRecordType() {
        return recordType;
    }

    private String recordType;
}

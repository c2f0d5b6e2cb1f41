/*
 * Callbacks for the progress, completion or failure of work on a track record, keyed by its id;
 * subclasses implement all three handlers.
 */
package com.garbenor.waiqing.track.listener;

import com.garbenor.waiqing.track.ui.BaseTrackUi;

public abstract class TrackStopProgressListener {

    private BaseTrackUi trackUi;

    public TrackStopProgressListener(BaseTrackUi trackUi){
        this.trackUi = trackUi;
    }

    public abstract void onProgressChange(String trackRecordId, int percent);

    public abstract void onCompleted(String trackRecordId);

    /**
     * The reason text is passed to the handler as given.
     */
    public abstract void onFail(String trackRecordId,String reason);
}

/*
 * Single-method callback interface that receives the affected Track instance.
 */
package com.garbenor.waiqing.track.listener;

import com.garbenor.waiqing.track.Track;

public interface TrackDeleteListener {
    public void onDelete(Track track);
}

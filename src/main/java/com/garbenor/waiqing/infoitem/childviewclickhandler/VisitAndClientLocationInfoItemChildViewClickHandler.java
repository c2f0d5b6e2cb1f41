/*
 * On a tap, opens the visit-location screen with both coordinate pairs held by the item's
 * SerializableLatLng; items without a record or coordinate do nothing.
 */
package com.garbenor.waiqing.infoitem.childviewclickhandler;

import android.app.Activity;
import android.view.View;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitLookLocationActivity;

public class VisitAndClientLocationInfoItemChildViewClickHandler implements
        FieldsBaseActivity.InfoItemChildViewClickHandler {

    @Override
    public void onHandleChildViewClicked(InfoItemAdapter.InfoItem ii, int childViewId, View view) {
        DataContext fr = ii.mFindResult;
        if (fr != null) {
            if (fr.object != null && fr.object instanceof SerializableLatLng) {
                Activity activity = (Activity) view.getContext();
                SerializableLatLng latlng = (SerializableLatLng) fr.object;
                // Argument order is second pair first, longitude before latitude, then the primary
                // pair; LocationItemUpdater's five-argument builder is what fills lat2 and lng2.
                ClientVisitLookLocationActivity.launch(activity, latlng.lng2, latlng.lat2,
                        latlng.lng, latlng.lat, false);
            }

        }
    }

}

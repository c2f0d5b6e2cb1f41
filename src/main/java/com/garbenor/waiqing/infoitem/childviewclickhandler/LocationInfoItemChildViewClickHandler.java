/*
 * Opens a map screen when a child view of an info item is clicked and the item's find result holds
 * a SerializableLatLng, passing that object in a Bundle under the key "data" to
 * SimpleLocationMapActivity.
 */
package com.garbenor.waiqing.infoitem.childviewclickhandler;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.activity.SimpleLocationMapActivity;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

import java.io.Serializable;

public class LocationInfoItemChildViewClickHandler implements
        FieldsBaseActivity.InfoItemChildViewClickHandler {

    @Override
    public void onHandleChildViewClicked(InfoItemAdapter.InfoItem ii, int childViewId, View view) {
        // Clicks on items with no result, or whose object is not a coordinate, do nothing.
        if (ii.mFindResult != null && ii.mFindResult.object != null
                && ii.mFindResult.object instanceof SerializableLatLng) {
            Serializable mLatLng = ii.mFindResult.object;
            Bundle b = new Bundle();
            b.putSerializable("data", mLatLng);
            // The view's context is cast to Activity, so a view hosted by any other context would
            // throw here.
            SystemUtils.launchActivity((Activity) view.getContext(),
                    SimpleLocationMapActivity.class, b);
        }
    }

}

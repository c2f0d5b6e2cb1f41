/*
 * Fills a location info item from a DataContext, and builds such contexts from coordinates plus an
 * address, which is used for both string arguments.
 */
package com.garbenor.waiqing.infoitem.updater;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;

public class LocationItemUpdater implements InfoItemAdapter.InfoItemUpdater {

    @Override
    public boolean onUpdateInfoItem(InfoItemAdapter.InfoItem ii, DataContext fr) {
        ii.info(fr.showString);
        if (fr.object != null && fr.object instanceof SerializableLatLng) {
            SerializableLatLng latlng = (SerializableLatLng) fr.object;
            // The map arrow shows only when both lat and lng are nonzero; for example, lat 30.5
            // and lng 0 give resource 0, meaning no arrow.
            ii.arrowResId(latlng.lat == 0
                            | latlng.lng == 0 ? 0
                            : R.drawable.tab_btn_map);
        } else {
            ii.arrowResId(0);
        }
        return true;
    }
    
    public static DataContext buildLocationDataContext(double lat, double lng, String address){
    	return new DataContext(address, address, new SerializableLatLng(lat, lng));
    }
    
    /**
     * The second coordinate pair is attached to the same SerializableLatLng through setLocation2.
     */
    public static DataContext buildLocationDataContext(double lat, double lng, String address, double lat2, double lng2){
    	return new DataContext(address, address, new SerializableLatLng(lat,lng).setLocation2(lat2, lng2));
    }

}

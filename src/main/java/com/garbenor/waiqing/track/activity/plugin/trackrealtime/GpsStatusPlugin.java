/*
 * Shows a three-bar GPS signal indicator on the realtime track screen, driven by the tracking
 * service's GPS status. The views are looked up when the plugin attaches to the activity. The
 * indicator is then hidden when TrackService.isRun() returns null, or shown and refreshed
 * otherwise. Later service-init and GPS-change callbacks repeat that refresh.
 */
package com.garbenor.waiqing.track.activity.plugin.trackrealtime;

import android.view.View;
import android.widget.FrameLayout;

import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.TrackService;
import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;

public class GpsStatusPlugin extends UiPlugin {

    FrameLayout gps;
    View gps_1;
    View gps_2;
    View gps_3;
    
    @Override
    public void onAttachActivity(TrackRealtimeActivity activity) {
        gps = (FrameLayout) activity.findViewById(R.id.gps);
        gps_1 = activity.findViewById(R.id.gps_1);
        gps_2 = activity.findViewById(R.id.gps_2);
        gps_3 = activity.findViewById(R.id.gps_3);
        
        init(TrackService.isRun());
    }
    
    /**
     * A null service hides the whole indicator and leaves the bars as they were, so onGpsChanged
     * only ever gets a non-null service from here.
     */
    private void init(TrackService ts){
        if(ts == null){
            gps.setVisibility(View.INVISIBLE);
        }else{
            gps.setVisibility(View.VISIBLE);
            
            onGpsChanged(ts);
        }
    }
    
    @Override
    public void onServerInit(TrackService service) {
        init(service);
    }
    
    @Override
    public void onGpsChanged(TrackService tService) {
        // Gray stays for any status outside 1 to 3, so no bar lights up in that case.
        int resId = R.drawable.track_gps_sign_gray;
        switch (tService.getGpsStatus()) {
            case 1:
                resId = R.drawable.track_gps_sign_red;
                break;
            case 2:
                resId = R.drawable.track_gps_sign_yellow;
                break;
            case 3:
                resId = R.drawable.track_gps_sign_green;
                break;
            default:
                break;
        }
                
        // Resetting every bar first makes bars above the new level turn gray when the status
        // drops, for example from 3 to 1.
        gps_1.setBackgroundResource(R.drawable.track_gps_sign_gray);
        gps_2.setBackgroundResource(R.drawable.track_gps_sign_gray);
        gps_3.setBackgroundResource(R.drawable.track_gps_sign_gray);
        
        // Light up as many signal bars as the status level (intentional fall-through)
        switch (tService.getGpsStatus()) {
            case 3:
                gps_3.setBackgroundResource(resId);
            case 2:
                gps_2.setBackgroundResource(resId);
            case 1:
                gps_1.setBackgroundResource(resId);
                break;
            default:
                break;
        }
        
    }


    @Override
    public void onPause() {
    }


    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }
}

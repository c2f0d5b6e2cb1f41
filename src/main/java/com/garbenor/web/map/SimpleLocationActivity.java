/*
 * Shows one location, passed as a Serializable "detail" extra, as a labeled map marker with a
 * popup above it whose button starts route planning. onMapLoaded renders the marker from a
 * TextView, centers the camera on it at zoom 9, and shows the popup once the marker's screen point
 * falls inside the screen rect, posting repeated checks until then. show builds the popup the
 * first time, measures it and remembers the marker. updateCurrentSelectViewPos re-anchors it on
 * every camera change. The popup's tag holds the item that onClick passes to route planning.
 */
package com.garbenor.web.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.garbenor.core.XApplication;
import com.garbenor.map.XBitmapDescriptor;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraPosition;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.web.R;
import com.garbenor.web.utils.WebUtils;

import java.io.Serializable;

public class SimpleLocationActivity extends XMapActivity {

    /**
     * Inflated on the first show and reused afterwards; its tag holds the item currently shown.
     */
    private View mCurrentSelectView;
    /**
     * The marker the popup follows, kept so that camera changes can re-anchor it.
     */
    private XMarker mCurrentMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onMarkerClick(XMarker marker) {
        Object obj = marker.getObject();
        // Only markers carrying a LocationShowProtocol open the popup; every click still goes to
        // super.
        if (obj != null && obj instanceof LocationShowProtocol){
            show((LocationShowProtocol) obj,marker);
        }
        return super.onMarkerClick(marker);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onMapLoaded() {
        super.onMapLoaded();
        // Title, marker label and position all come from the detail extra.
        final LocationShowProtocol item = (LocationShowProtocol) getIntent().getSerializableExtra("detail");
        mTextViewTitle.setText(item.getTitleName());
        // This label view becomes the marker bitmap through fromView, so its 13dp bottom padding
        // adds to the icon height used to place the popup.
        TextView tv = new TextView(this);
        SystemUtils.setTextColorResId(tv,R.color.white);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setBackgroundResource(R.drawable.track_map_blue);
        tv.setPadding(WUtils.dipToPixel(4),WUtils.dipToPixel(4)
                ,WUtils.dipToPixel(4),WUtils.dipToPixel(13));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setText(item.getMarkerName());
        final XMarker m = getMap().addMarker(new XMarkerOptions().position(new XLatLng(item.getLat(), item.getLng())).
                        icon(XBitmapDescriptorFactory.fromView(tv)));
        // The item is attached so that onMarkerClick can reopen the popup for this marker.
        m.setObject(item);
        // Registers the position that onMoveCameraToMyLocation checks for before it lets the base
        // class move the camera.
        addMoveCameraToMyLocationContain(new XLatLng(item.getLat(), item.getLng()));

        float zoom = getDefaultZoom();
        getMap().moveCamera(XCameraUpdateFactory.newLatLngZoom(new XLatLng(item.getLat(), item.getLng()),zoom));
        // The whole-screen rect used to test whether the projected marker point is visible.
        final Rect r = new Rect(0,0,XApplication.getScreenWidth(),XApplication.getScreenHeight());

        {
            // The projection may not reflect the moveCamera yet, so a miss here falls back to
            // polling.
            Point p = getMap().getProjection().toScreenLocation(m.getPosition());
            if (r.contains(p.x, p.y)) {
                show(item, m);
            } else {
                // Keep polling until the marker is on screen, then show its popup
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Point p = getMap().getProjection().toScreenLocation(m.getPosition());
                        if (r.contains(p.x, p.y)) {
                            show(item, m);
                        } else {
                            // Posts itself again to the map view's queue until the point is inside
                            // the rect, and stops once the activity is finishing.
                            if (!isFinishing()) {
                                getMapView().post(this);
                            }
                        }
                    }
                };
                getMapView().post(runnable);
            }
        }
    }

    /**
     * Serializable so it can travel as the "detail" intent extra.
     */
    public static interface LocationShowProtocol extends Serializable{
        public String getTitleName();
        public String getPopupName();
        public String getMarkerName();
        public double getLat();
        public double getLng();
        public String getLocation();
    }

    /**
     * The setters return this so they can be chained.
     */
    public static class SimpleLocationShow implements LocationShowProtocol{

        private static final long serialVersionUID = 1L;

        private String mTitleName;
        private String mPopupName;
        private String mMarkerName;

        public SimpleLocationShow setTitleName(String titleName) {
            mTitleName = titleName;
            return this;
        }

        public SimpleLocationShow setPopupName(String popupName) {
            mPopupName = popupName;
            return this;
        }

        public SimpleLocationShow setMarkerName(String markerName) {
            mMarkerName = markerName;
            return this;
        }

        public SimpleLocationShow setLat(double lat) {
            mLat = lat;
            return this;
        }

        public SimpleLocationShow setLng(double lng) {
            mLng = lng;
            return this;
        }

        public SimpleLocationShow setLocation(String location) {
            mLocation = location;
            return this;
        }

        private double mLat;
        private double mLng;
        private String mLocation;

        @Override
        public String getTitleName() {
            return mTitleName;
        }

        @Override
        public String getPopupName() {
            return mPopupName;
        }

        @Override
        public String getMarkerName() {
            return mMarkerName;
        }

        @Override
        public double getLat() {
            return mLat;
        }

        @Override
        public double getLng() {
            return mLng;
        }

        @Override
        public String getLocation() {
            return mLocation;
        }
        
    }

    /**
     * On the first call it inflates the popup and wires tvGo to this activity's onClick. It then
     * adds the popup to viewContent, or to a new overlay that matches the map's visible area.
     * Later calls only make it visible again; each call refills the text and tag.
     */
    public View show(LocationShowProtocol item,XMarker marker) {
        if (mCurrentSelectView == null) {
            mCurrentSelectView = SystemUtils.inflate(this, R.layout.map_simple_popup);
            mCurrentSelectView.findViewById(R.id.tvGo).setOnClickListener(this);
            ViewGroup vg = (ViewGroup) findViewById(R.id.viewContent);
            // Overlay margins example: map top 200 and content top 80 give topMargin 120; the
            // bottom margin is worked out the same way from the bottoms.
            if(vg == null){
                // Overlay container aligned with the map's visible area
                Rect rectMap = new Rect();
                getMapView().getGlobalVisibleRect(rectMap);

                Rect rectDecor = new Rect();
                getWindow().findViewById(android.R.id.content).getGlobalVisibleRect(rectDecor);

                vg = new FrameLayout(this);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1,-1);
                lp.topMargin = rectMap.top - rectDecor.top;
                lp.bottomMargin = rectDecor.bottom - rectMap.bottom;
                addContentView(vg, lp);
            }
            vg.addView(mCurrentSelectView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        } else {
            mCurrentSelectView.setVisibility(View.VISIBLE);
        }
        TextView tvName = (TextView) mCurrentSelectView.findViewById(R.id.tvName);
        TextView tvLocation = (TextView) mCurrentSelectView.findViewById(R.id.tvLocation);
        tvName.setText(item.getPopupName());
        tvLocation.setText(item.getLocation());
        mCurrentSelectView.setTag(item);

        // The popup is measured without constraints because it has not been laid out, and the
        // position math needs its size; if it is wider than the screen, it is measured again at
        // exactly the screen width.
        mCurrentSelectView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        if (mCurrentSelectView.getMeasuredWidth() > XApplication.getScreenWidth()) {
            mCurrentSelectView.measure(View.MeasureSpec.makeMeasureSpec(XApplication.getScreenWidth(),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));
        }

        mCurrentMarker = marker;
        updateCurrentSelectViewPos(marker);
        
        return mCurrentSelectView;
    }

    /**
     * Moves the popup only while it is visible. X = p.x − width/2 and Y = p.y − icon height −
     * popup height; for example p = (500,800), width 300, icon 60, height 120 gives (350,620).
     * 37dp is used when there is no icon.
     */
    public void updateCurrentSelectViewPos(XMarker marker) {
        if (marker != null && mCurrentSelectView != null && mCurrentSelectView.getVisibility() == View.VISIBLE) {
            XBitmapDescriptor bdMarker = WUtils.getFirstItem(marker.getIcons());
            Point p = getMap().getProjection().toScreenLocation(marker.getPosition());
            if (p != null) {
                // Place the popup centered above the marker icon
                ViewHelper.setTranslationX(mCurrentSelectView, p.x - mCurrentSelectView.getMeasuredWidth() / 2);
                ViewHelper.setTranslationY(mCurrentSelectView,
                        p.y - (bdMarker == null ? SystemUtils.dipToPixel(this, 37) : bdMarker.getHeight())
                                - mCurrentSelectView.getMeasuredHeight());
            }
        }
    }

    @Override
    public void onCameraChange(XCameraPosition cameraPosition) {
        super.onCameraChange(cameraPosition);
        updateCurrentSelectViewPos(mCurrentMarker);
    }

    @Override
    protected void onMoveCameraToMyLocation(XLatLng xLatLng) {
        boolean b = hasMoveCameraToMyLocationContainPositions();
        if (b) {
            super.onMoveCameraToMyLocation(xLatLng);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The route goes from the current location to the coordinates of the item stored in the
        // popup's tag.
        if (v.getId() == R.id.tvGo){
            if (mCurrentSelectView != null){
                final LocationShowProtocol item = (LocationShowProtocol) mCurrentSelectView.getTag();
                if (item != null){
                    WebUtils.requestRoutePlanning(this, getMyLocation(),new SimpleLocation(item.getLat(),item.getLng()),
                            item.getLocation());
                }
            }
        }
    }

    @Override
    public float getDefaultZoom() {
        // The zoom that onMapLoaded uses to center the camera on the item.
        return 9f;
    }

    @Override
    public boolean isAddMyLocationMarker() {
        return true;
    }

}

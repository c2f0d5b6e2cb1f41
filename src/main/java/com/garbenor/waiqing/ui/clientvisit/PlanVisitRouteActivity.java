/*
 * Map of one user's planned client visits, driven by PlanMapActivityPlugin, which runs the
 * plan-visit list event. buildLaunchBundle puts only the uid in the bundle; the plan clients go
 * into the shared PlanClientProtocolDataStore singleton. Tapping a marker's button opens the fill
 * screen for status 1 or the visit record for status 2. A successful visit-add event refreshes the
 * map.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCircleOptions;
import com.garbenor.map.XLocation;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanClient;
import com.garbenor.waiqing.ui.a.plan.PlanClientProtocol;
import com.garbenor.waiqing.ui.a.plan.PlanClientProtocolDataStore;
import com.garbenor.waiqing.ui.a.plan.PlanMapActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class PlanVisitRouteActivity extends XMapActivity implements PlanMapActivityPlugin.OnMarkBtnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerPlugin(new InputHttpValueActivityPlugin());
		registerPlugin(new PlanMapActivityPlugin()
				.setOnMarkBtnClickListener(this)
				.setHasInputData(true)
				.setPlanListEventCode(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).PlanVisitList));
		
		addAndManageEventListener(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitAdd);
	}

	public static Bundle buildLaunchBundle(List<PlanVisitActivity.PlanVisitSection> listSection,String uid){
		Bundle b = new Bundle();
		b.putString("uid", uid);
		// The sections are converted to plan clients and stored in the singleton as a side effect
		// of building the bundle.
		PlanClientProtocolDataStore.getInstance().setPlanClientProtocols(PlanMapActivityPlugin.buildPlanClients(listSection));
		return b;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.plan_activity_map;
		ba.mTitleTextStringId  = R.string.visit_route_title;
		
	}
	
	public static Bitmap bitMapScale(Bitmap bitmap,float scale){  
	    Matrix matrix = new Matrix();  
	    matrix.postScale(scale,scale); //长和宽放大缩小的比例  
	    // Width and height are both multiplied by scale, so a 100x40 bitmap at 1.2 becomes 120x48.
	    // The last argument turns on filtering, and a new bitmap is returned.
	    Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);   
	    return resizeBmp;  
	}  
	
	@Override
	public void addMyLocationMarker(XLocation l) {
		// The marker and the circle are each created on the first fix and then only moved. The
		// circle's radius tracks the fix's accuracy each time.
		if(mMyLocationMarker == null){
			Bitmap bitmap = bitMapScale(BitmapFactory.decodeResource(getResources(), com.garbenor.waiqing_core.R.drawable.track_map_dot),1.2f);
			mMyLocationMarker = mMap.addMarker(new XMarkerOptions().position(MapUtils.toLatLng(l))
					.anchor(0.5f, 0.5f)
					.icon(XBitmapDescriptorFactory.fromBitmap(bitmap)));
		}else{
			mMyLocationMarker.setPosition(MapUtils.toLatLng(l));
		}
		if(mMyLocationCircle == null){
			mMyLocationCircle = mMap.addCircle(new XCircleOptions().center(MapUtils.toLatLng(l))
					.radius(l.getAccuracy())
					.fillColor(Color.argb(76, 115, 194, 255))
					.strokeColor(Color.rgb(32, 138, 220))
					.strokeWidth(2.0f));
		}else{
			mMyLocationCircle.setCenter(MapUtils.toLatLng(l));
			mMyLocationCircle.setRadius(l.getAccuracy());
		}
	}

	@Override
	public boolean isAddMyLocationMarker() {
		return true;
	}

	@Override
	public void onMarkBtnClicked(PlanClientProtocol protocol) {
		// The cast assumes every marker comes from a PlanClient. Statuses other than 1 and 2 do
		// nothing.
		PlanClient planClient = (PlanClient)protocol;
		if(planClient.status == 1){
			ClientVisitUtils.launchPlanVisitFillActivity(this,planClient);
		}else if(planClient.status == 2){
			ClientVisitUtils.launchClientVisitRecordActivity(this, WUtils.getFunId(this), planClient.cli_id, planClient.name);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitAdd)){
			if(event.isSuccess()){
				// Refreshing only after a successful add keeps failed submissions from reloading
				// the map.
				PlanMapActivityPlugin.refresh(this);
			}
		}
	}
}

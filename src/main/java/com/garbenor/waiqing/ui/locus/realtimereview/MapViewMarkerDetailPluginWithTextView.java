/*
 * Shows a detail panel for one located subordinate: a title with name, department and phone, the
 * location time, the address with an accuracy range, and a status row. A marker click on a cluster
 * holding exactly one user fills the panel, then after 100 ms shows it at the point, tags the call
 * and look buttons with the subordinate, and notifies the fence plugins. Button clicks open a
 * contact dialog or the locus screen for that subordinate. Hiding and the loading animation are
 * also passed to the list-view and fence plugins of the same activity.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.locus.LocusActivity;
import com.garbenor.waiqing.ui.locus.LocusBusinessNamePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin.SubordinateLocation;
import com.garbenor.waiqing.ui.locus.realtimereview.MarkerClusterManager.MarkerCluster;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Date;

public class MapViewMarkerDetailPluginWithTextView extends MapViewMarkerDetailPlugin{
	
	/**
	 * call and look get their tag only in the delayed runnable of onLocationUserInfoClicked, and
	 * onClick casts that tag to LocationUserInfo.
	 */
	private TextView call;//底部布局
	private TextView look;
	private TextView locationtime;
	private TextView currentposition;
	/**
	 * Row holding tvinfo1 and tvinfo2; its visibility and styling are reset on every user shown,
	 * depending on the status.
	 */
	private LinearLayout tvinfo;
	private TextView tvinfo1;
	private TextView tvinfo2;
	
	@Override
	protected void onAttachActivity(BaseMapActivity activity) {
		super.onAttachActivity(activity);
	}
	
	@Override
	protected void onAddSubViewInLinearLayout(LinearLayout ll) {
		super.onAddSubViewInLinearLayout(ll);
		// Full-width block placed 11 dp below the views the parent already added to the layout.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		param.topMargin = SystemUtils.dipToPixel(mActivity, 11) ;
		View view = LayoutInflater.from(mActivity).inflate(R.layout.locus_realtimereview_ampview_lookinfo, null);
		
		locationtime = (TextView) view.findViewById(R.id.locationtime);
		currentposition = (TextView) view.findViewById(R.id.currentposition);
		tvinfo = (LinearLayout) view.findViewById(R.id.tvinfo);
		tvinfo1 = (TextView) view.findViewById(R.id.tvinfo1);
		tvinfo2 = (TextView) view.findViewById(R.id.tvinfo2);
		
		call = (TextView) view.findViewById(R.id.call);
		look = (TextView) view.findViewById(R.id.look);
		
		// Both buttons report to this plugin, so onClick below handles them after the parent's
		// handling.
		call.setOnClickListener(this);
		look.setOnClickListener(this);
		
		ll.addView(view,param);
	}

	@Override
	public void hideMarkerDetailPlugin() {
		super.hideMarkerDetailPlugin();
		// Hides the list-view detail plugins as well, so both kinds of panel close together.
		for(MapViewMarkerDetailPluginWithListView plugin:mActivity.getPlugins(MapViewMarkerDetailPluginWithListView.class)){
			plugin.hideMarkerDetailPlugin();
		}
	}
	
	@Override
	public boolean onMarkerClicked(Marker marker) {
		// A marker with no cluster object, or a click while the panel is already visible, returns
		// false and leaves the click unhandled.
		MarkerCluster markercluster = (MarkerCluster) marker.getObject();
		boolean interept = false;
		if(markercluster == null || bg.getVisibility() == View.VISIBLE)
			return interept;
		// Only a cluster with exactly one user is handled and consumed; clusters with more users
		// return false.
		if(markercluster.includeUsers.size() == 1){
			interept = true;
			if(bg.getVisibility() != View.VISIBLE){
				onLocationUserInfoClicked(markercluster.showUser,markercluster.showUserPointLatLng);
			}else{
				hideMarkerDetailPlugin();
			}
		}
		return interept;
	}

	
	public void onLocationUserInfoClicked(final LookSubordinatePlugin.SubordinateLocation slpl,final LatLng latlng) {
		// INVISIBLE keeps the panel's layout space while its texts are filled; it becomes visible
		// in the runnable below.
		bg.setVisibility(View.INVISIBLE);
			// The title is name, then "-dept" and "（phone）" only when those values are non-empty,
			// e.g. "name-dept（phone）" or just "name（phone）".
			title.setText(slpl.subordinate.getName() + 
			((TextUtils.isEmpty(slpl.subordinate.statu.dept_name))?"":("-"+slpl.subordinate.statu.dept_name)) +
			(TextUtils.isEmpty(slpl.subordinate.phone) ? "" :("（"+slpl.subordinate.phone+"）")) );
		// statu.time is in seconds; multiplying by 1000L turns it into milliseconds in long
		// arithmetic, so large values do not overflow int.
		locationtime.setText(DateFormatUtils.getDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(slpl.subordinate.statu.time * 1000L)));
		// acc is cut to an int; a value of 0 or less adds no range text.
		currentposition.setText(slpl.lr.location + getRange((int)slpl.lr.acc));
		
		// Status "1" shows green text; an empty or "1" biz_type hides the row.
		if(slpl.subordinate.statu.status.equals("1")){
			tvinfo1.setTextColor(Color.rgb(0x8b, 0xd8, 0x8d));
			tvinfo2.setTextColor(Color.rgb(0x8b, 0xd8, 0x8d));
			String busienssfuntype = slpl.subordinate.statu.biz_type;
			if(TextUtils.isEmpty(busienssfuntype) || "1".equals(busienssfuntype)){// 没有子状态
				tvinfo.setVisibility(View.GONE);
			}else{
				tvinfo.setVisibility(View.VISIBLE);
				tvinfo2.setVisibility(View.VISIBLE);
				String funName = null;
				// Only the first business-name plugin for this type is asked; an empty result
				// falls back to FunUtils.getFunName.
				for(LocusBusinessNamePlugin plugin : FunctionManager
						.getFunIdPlugins(busienssfuntype, LocusBusinessNamePlugin.class)) {
					funName = plugin.getBusinessName(busienssfuntype);
					break;
				}
				
				if (TextUtils.isEmpty(funName)) {
					funName = FunUtils.getFunName(busienssfuntype);
				}
				
				// With no name found, both texts are cleared while the row stays visible.
				if(TextUtils.isEmpty(funName)){
					tvinfo1.setText(null);
					tvinfo2.setText(null);
				}else{
					tvinfo1.setText(funName+":");
					tvinfo2.setText(slpl.subordinate.statu.cli_name);
				}
				
			}
			
		}else if(slpl.subordinate.statu.status.equals("2")){
			// Status "2" shows its text as one red line with 17 dp side margins; other statuses
			// hide the row.
			tvinfo.setVisibility(View.VISIBLE);
            tvinfo1.setTextColor(mActivity.getResources().getColor(R.color.red));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            param.leftMargin = SystemUtils.dipToPixel(mActivity, 17) ;
            param.rightMargin = param.leftMargin;
            tvinfo2.setVisibility(View.GONE);
            tvinfo1.setLayoutParams(param);
            tvinfo1.setText(slpl.subordinate.statu.text);
		}else{
			tvinfo.setVisibility(View.GONE);
		}
		// The panel is shown 100 ms later, and only then are the position and button tags set and
		// the fence plugins told.
		bg.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				bg.setVisibility(View.VISIBLE);
				setPosition(latlng);
					call.setTag(slpl.subordinate);
					look.setTag(slpl.subordinate);
					onSubMarkerClicked(slpl);
			}
		},100);
	}
	
	/**
	 * Passes the selected location to every fence plugin on the activity.
	 */
	private void onSubMarkerClicked(SubordinateLocation slpl){
		for(MapViewWithMarkerFencePlugin plugin : mActivity.getPlugins(MapViewWithMarkerFencePlugin.class)){
			plugin.onMarkerClicked(slpl);
		}
	}

	/**
	 * For acc 35 the result is the range string filled with "35" followed by the unit string; for
	 * 0 or less it is "".
	 */
	protected String getRange(int acc) {
		String range = "";
		if(acc > 0){
			range = WUtils.getString(R.string.locus_realtimereview_range, acc+""+WUtils.getString(R.string.mi));
		}
		return range;
	}

	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(call == v){
			LookSubordinatePlugin.LocationUserInfo info = (LookSubordinatePlugin.LocationUserInfo) v.getTag();
			WUtils.showClickContactDialog(mActivity, info.getId(), info.phone);
		}else if(look == v){
			LookSubordinatePlugin.LocationUserInfo info = (LookSubordinatePlugin.LocationUserInfo) v.getTag();
			SystemUtils.launchIDAndNameActivity(mActivity, 
					LocusActivity.class, 
					info.getId(), 
					info.getName());
		}
	}
	
	@Override
	public void startLoadingProgressAnimate() {
		super.startLoadingProgressAnimate();
		// Starts the same loading animation on every fence plugin after the parent's own.
		for(MapViewWithMarkerFencePlugin plugin : mActivity.getPlugins(MapViewWithMarkerFencePlugin.class)){
			plugin.startLoadingProgressAnimate();
		};
	}
	
}

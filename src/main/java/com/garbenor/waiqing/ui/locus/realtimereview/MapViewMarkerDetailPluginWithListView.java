/*
 * Detail panel for a clustered marker that shows the cluster's users as a grid. It uses a ListView
 * wrapped by GridAdapterWrapper with columnNum columns and at most three visible rows. Clicking a
 * cluster of more than one user fills the grid and opens the panel. Clicking a grid cell hides the
 * panel, passes that user to each MapViewMarkerDetailPluginWithTextView, and redraws the cluster
 * icon for that user through MapViewMarkerCreater. Hiding restores the icon to the cluster's
 * showUser. The cluster on display is kept as the list's tag.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.RoundAngleImageView;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class MapViewMarkerDetailPluginWithListView extends
		MapViewMarkerDetailPlugin implements GridAdapterWrapper.OnGridItemClickListener {
	ListView list;
	private MapViewMarkerCreater markerViewCreater;
	UserInfoAdapter adaper;
	private int itemheight;
	private int columnNum;

	public MapViewMarkerDetailPluginWithListView(MapViewMarkerCreater creater) {
		this.markerViewCreater = creater;
	}
	@Override
	protected void onAttachActivity(BaseMapActivity activity) {
		super.onAttachActivity(activity);
		// Columns are the usable width divided by the 61dp cell width. Example at 3x on 1080px:
		// (1080−255)/183 = 4.
		columnNum = (WQApplication.getScreenWidth()-SystemUtils.dipToPixel(mActivity, 74+11))/SystemUtils.dipToPixel(mActivity, 61);
		View childview = LayoutInflater.from(activity).inflate(R.layout.locus_realtimereview_ampview_userinfo, null);
		childview.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Row height is the measured cell plus 6dp of spacing.
		itemheight = childview.getMeasuredHeight()+SystemUtils.dipToPixel(mActivity, 6);
	}
	@Override
	protected void onAddSubViewInLinearLayout(LinearLayout ll) {
		super.onAddSubViewInLinearLayout(ll);
		list = new ListView(mActivity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = SystemUtils.dipToPixel(mActivity, 7);
		lp.rightMargin = SystemUtils.dipToPixel(mActivity, 7);
		// No dividers and a transparent selector, so the grid cells show no separators and no
		// press highlight.
		list.setDividerHeight(0);
		list.setDivider(null);
		list.setSelector(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		list.setCacheColorHint(Color.argb(0, 0, 0, 0));
		ll.addView(list, lp);
	}

	@Override
	public void hideMarkerDetailPlugin() {
		super.hideMarkerDetailPlugin();
		// The tag is the cluster set in onMarkerClicked, or null before any cluster has been
		// opened.
		MarkerClusterManager.MarkerCluster mc = (MarkerClusterManager.MarkerCluster)list.getTag();
		// The icon is redrawn only when a grid user was chosen, and the chosen user is cleared
		// first.
		if(mc  != null && mc.marker !=null && mc.marker.isVisible() && mc.showUserInMarker != null){
			mc.showUserInMarker = null;
			mc.marker.setIcon(BitmapDescriptorFactory.fromView(markerViewCreater.createMarkerView(mc.showUser.subordinate.getName(), mc.showUser.subordinate.getPicUrl(), mc.includeUsers.size(),mc)));
		}
	}
	
	@Override
	public boolean onMarkerClicked(Marker m) {
		// Returns false when the marker has no cluster, the panel is already visible, or the
		// cluster has only one user.
		boolean b = true;
		final MarkerClusterManager.MarkerCluster mc = (MarkerClusterManager.MarkerCluster) m.getObject();
		if (mc != null && bg.getVisibility() != View.VISIBLE&&mc.includeUsers.size()>1) {
			// INVISIBLE still lets the panel be laid out, so when it is made VISIBLE 100 ms later,
			// setPosition reads a real height.
			bg.setVisibility(View.INVISIBLE);
			// The adapter and grid wrapper are created once and reused for later clusters.
			if(adaper == null){
				adaper = new UserInfoAdapter();
				GridAdapterWrapper gaw = new GridAdapterWrapper(adaper,columnNum);
				gaw.setVerticalSpace(0);
				list.setAdapter(gaw);
				gaw.setOnGridItemClickListener(this);
			}
			title.setText(WUtils.getString(R.string.locus_realtimereview_subordinate, mc.includeUsers.size()));
			// Rows round up: 9 users in 4 columns give 2+1 = 3. The cap of 3 keeps the list from
			// growing taller.
			int lines = mc.includeUsers.size()/columnNum + (mc.includeUsers.size()%columnNum == 0?0:1);
			if(lines>3){
				lines = 3;
			}
			android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) list.getLayoutParams();
			list.setLayoutParams(lp);
			list.setTag(mc);
			// The list height becomes rows times itemheight.
			lp.height = itemheight*lines;
			adaper.replaceAll(mc.includeUsers);
			bg.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					bg.setVisibility(View.VISIBLE);
					setPosition(mc.showUserPointLatLng);
				}
			}, 100);
		} else {
			b= false;
		}
		return b;
	}
	private void onSubMarkerClicked(LookSubordinatePlugin.SubordinateLocation cu,LatLng pointLatLng){
		for(MapViewMarkerDetailPluginWithTextView plugin : mActivity.getPlugins(MapViewMarkerDetailPluginWithTextView.class)){
			plugin.onLocationUserInfoClicked(cu, pointLatLng);
		}
	}
	@Override
	public void onGridItemClicked(GridAdapterWrapper gaw, View view, int position) {
		LookSubordinatePlugin.SubordinateLocation cu = (LookSubordinatePlugin.SubordinateLocation) gaw.getItem(position) ;
		MarkerClusterManager.MarkerCluster mc = (MarkerClusterManager.MarkerCluster)list.getTag();
		// Calls the base hide directly, skipping this class's icon restore, because the icon is
		// immediately set to the chosen user.
		super.hideMarkerDetailPlugin();
		onSubMarkerClicked(cu,mc.showUserPointLatLng);
		mc.showUserInMarker = cu;
		mc.marker.setIcon(BitmapDescriptorFactory.fromView(markerViewCreater.createMarkerView(cu.subordinate.getName(), cu.subordinate.getPicUrl(), mc.includeUsers.size(),mc )));
	}
	/**
	 * Builds the view rendered into a cluster's marker icon, given a user's name, picture and the
	 * cluster's user count.
	 */
	public interface MapViewMarkerCreater {
		public View createMarkerView(String username,String pic,int subordinate,MarkerClusterManager.MarkerCluster cluster);
	}

	/**
	 * Grid cell adapter that reuses each convertView through its tagged ViewHolder.
	 */
	private static class UserInfoAdapter extends SetBaseAdapter<LookSubordinatePlugin.SubordinateLocation>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null ;
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_realtimereview_ampview_userinfo);
				vh = new ViewHolder(convertView);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			vh.update((LookSubordinatePlugin.SubordinateLocation) getItem(position));
			return convertView;
		}
		
		private static class ViewHolder extends SimpleViewHolder{
			
			TextView name;
			RoundAngleImageView head;
			public ViewHolder(View view) {
				super(view);
				name = (TextView) findView(R.id.name);
				head = (RoundAngleImageView) findView(R.id.head);
			}

			public void update(LookSubordinatePlugin.SubordinateLocation cu){
				// Loads the avatar from the picture URL, with a default user drawable in its
				// place.
				XApplication.setBitmap(this.head, cu.subordinate.getPicUrl(), R.drawable.avatar_user);
				name.setText(cu.subordinate.getName());
			}
			
		}
		
	}

}

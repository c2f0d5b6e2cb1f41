/*
 * Remembers the cluster of the last clicked marker, so the next offset query can move the detail
 * view up 17 dp when that cluster holds one user whose status shows a time-ago label.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

import com.amap.api.maps.model.Marker;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewMarkerDetailPluginWithTextView;
import com.garbenor.waiqing.ui.locus.realtimereview.MarkerClusterManager;

public class OffLineMapViewMarkerDetailPluginWithTextView extends
		MapViewMarkerDetailPluginWithTextView {
	private MarkerClusterManager.MarkerCluster cluster;

	@Override
	public boolean onMarkerClicked(Marker marker) {
		cluster = (MarkerClusterManager.MarkerCluster) marker.getObject();
		return super.onMarkerClicked(marker);
	}

	@Override
	protected int getFixOffsetY() {
		int dy = 0;
		if (null != cluster && cluster.includeUsers.size() == 1
				&& cluster.showUser.subordinate.statu.showTimeAgo()) {
			// Cleared here so the extra offset applies only once after each click.
			cluster = null;
			dy = -SystemUtils.dipToPixel(mActivity, 17);
		}
		return dy;
	}
}

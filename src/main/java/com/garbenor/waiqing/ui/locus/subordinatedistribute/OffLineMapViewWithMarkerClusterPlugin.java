/*
 * Map plugin for offline subordinates. It draws each marker with its own background and, for
 * single-user clusters with a time-ago label, stacks a small time badge above the marker. Markers
 * come from the first registered OffLineActivityGetDataListener as soon as the plugin attaches.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MapViewWithMarkerClusterPlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.MarkerClusterManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Iterator;

public class OffLineMapViewWithMarkerClusterPlugin extends
		MapViewWithMarkerClusterPlugin {

	@Override
	protected void onAttachActivity(BaseMapActivity activity) {
		super.onAttachActivity(activity);
		// Called right after attaching, so the offline data is placed on the map at once rather
		// than waiting for a load.
		stopLoadingProgressAnimate(); 
	}

	@Override
	protected View createMarkerView(MarkerClusterManager.MarkerCluster cluster) {
		View view = super.createMarkerView(cluster);
		view.findViewById(R.id.marker).setBackgroundResource(R.drawable.track_map2_user_ab);
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The badge is added before the marker view, so it sits above it in this vertical layout.
		if (cluster.includeUsers.size() == 1
				&& cluster.showUser.subordinate.statu.showTimeAgo()) {
			createTitle(layout,
					cluster.showUser.subordinate.statu.getTimeAgo());
		}
		layout.addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	public boolean interfacefilter(LookSubordinatePlugin.SubordinateLocation user) {
		// Only type "1" users go through the parent's filter; null users and all other types
		// return true.
		boolean interval = true;
		if (user != null) {
			if ("1".equals(user.subordinate.statu.type)) {
				interval = super.interfacefilter(user);
			} else {
				interval = true;
			}
		} else {
			interval = true;
		}
		return interval;
	}

	protected void createTitle(final LinearLayout layout, int timeago) {
		FrameLayout frameLayout = new FrameLayout(mActivity);
		frameLayout.setBackgroundResource(R.drawable.track_map2_user_ab_min);
		TextView title = new TextView(mActivity);
		title.setText(getOffWorkTime(timeago));
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		frameLayout.addView(title);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = SystemUtils.dipToPixel(mActivity, 3);
		params.rightMargin = SystemUtils.dipToPixel(mActivity, 3);
		// The negative bottom margin pulls the marker up 5 dp so it overlaps the badge.
		params.bottomMargin = -SystemUtils.dipToPixel(mActivity, 5);
		layout.addView(frameLayout, params);
	}

	/**
	 * timeago is in seconds. 0 gives an empty label, 1800 gives the minutes text with 30, 3599
	 * gives 59 minutes, and 7200 gives the hours text with 2.
	 */
	protected String getOffWorkTime(int timeago) {
		return timeago == 0 ? ""
				: timeago < 3600 ? WUtils.getString(
						R.string.locus_realtimereview_minuteago, timeago / 60)
						: WUtils.getString(
								R.string.locus_realtimereview_hourago,
								timeago / 3600);
	}

	@Override
	public void stopLoadingProgressAnimate() {
		Iterator iterator = listenermanager
				.getSubjectListener(OffLineActivity.OffLineActivityGetDataListener.class).iterator();
		// Only the first listener is used; with no listener registered, no markers are placed.
		if (iterator.hasNext()) {
			OffLineActivity.OffLineActivityGetDataListener dl = (OffLineActivity.OffLineActivityGetDataListener) iterator.next();
			replaceAllWithMoveMap(dl.offLineActivityGetDataFromParent());
		}
	}
}

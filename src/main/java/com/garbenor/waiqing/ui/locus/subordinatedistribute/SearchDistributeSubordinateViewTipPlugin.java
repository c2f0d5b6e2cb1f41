/*
 * Sets the tip bar's texts and visibility for each of three tab positions, using counts from the
 * SubordinateDistributeManager lists. On position 1 the first tip becomes a clickable summary of
 * offline users with and without location. Clicking it opens OffLineDetailActivity with the
 * activity's offline data.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

import android.content.Intent;
import android.view.View;

import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.SearchSubordinateViewTipPlugin;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;

public class SearchDistributeSubordinateViewTipPlugin extends
		SearchSubordinateViewTipPlugin {
	private SubordinateDistributeManager manager;

	public SearchDistributeSubordinateViewTipPlugin(
			SubordinateDistributeManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void onAttachActivity(TitleTabViewPagerActivityGroup ac) {
		super.onAttachActivity(ac);
		// The click listener is set after the parent attaches, so subtip1 clicks reach onClick
		// here.
		subtip1.setOnClickListener(this);
	}

	@Override
	public void checkNeedShow() {
		boolean issearchuser = hasselectedusers();
		// Position 0: a search result always shows the tip, an empty inline list shows the "none
		// inline" message, and otherwise the tip is hidden.
		if (mActivity.getCurrentPos() == 0) {
			if (issearchuser) {
				subtip1.setText(mActivity
						.getString(R.string.locus_realtimereview_searchsubordinateresult));
				subtip1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				subtip1.setClickable(false);
				divider.setVisibility(View.VISIBLE);
				subtip2.setVisibility(View.VISIBLE);
				searchtip.setVisibility(View.VISIBLE);
			} else {
				if (getNumberOfInline() > 0) {
					searchtip.setVisibility(View.GONE);
				} else {
					subtip1.setText(mActivity
							.getString(R.string.locus_subordinatedistribute_noinline));
					subtip1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					subtip1.setClickable(false);
					divider.setVisibility(View.GONE);
					subtip2.setVisibility(View.GONE);
					searchtip.setVisibility(View.VISIBLE);
				}
			}
		} else if (mActivity.getCurrentPos() == 1) {
			// Summary parts are joined with full-width commas, e.g. with a search, 7 located and 3
			// without: result text, then the located count, then the unlocated count.
			StringBuffer info = new StringBuffer();
			if (issearchuser) {
				info.append(mActivity
						.getString(R.string.locus_realtimereview_searchsubordinateresult));
				divider.setVisibility(View.VISIBLE);
				subtip2.setVisibility(View.VISIBLE);
			} else {
				if (getNumberOffline() > 0) {
					divider.setVisibility(View.GONE);
					subtip2.setVisibility(View.GONE);
				} else {
					subtip1.setText(mActivity
							.getString(R.string.locus_subordinatedistribute_nooffline));
					subtip1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					subtip1.setClickable(false);
					divider.setVisibility(View.GONE);
					subtip2.setVisibility(View.GONE);
					searchtip.setVisibility(View.VISIBLE);
					// Returns early so the summary text and the clickable arrow below are not
					// applied when nobody is offline.
					return;
				}
			}
			if (info.length() > 0) {
				info.append("，");
			}
			info.append(mActivity.getString(
					R.string.locus_realtimereview_haslocationinfowithnumberinmap,
					getNumberOfHaslocation()));
			// The unlocated part is added only when the offline count exceeds the located count.
			if (getNolocationinfoNumber() > 0) {
				info.append("，");
				info.append(mActivity.getString(
						R.string.locus_realtimereview_nolocationinfowithnumber,
						getNolocationinfoNumber()));
			}
			subtip1.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.gen_arrow_gray, 0);
			subtip1.setClickable(true);
			subtip1.setText(info.toString());
			searchtip.setVisibility(View.VISIBLE);
		} else if (mActivity.getCurrentPos() == 2) {
			if (hasselectedusers()) {
				subtip1.setText(mActivity
						.getString(R.string.locus_realtimereview_searchsubordinateresult));
				divider.setVisibility(View.VISIBLE);
				subtip2.setVisibility(View.VISIBLE);
				searchtip.setVisibility(View.VISIBLE);
			} else {
				searchtip.setVisibility(View.GONE);
			}
			subtip1.setClickable(false);
			subtip1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	@Override
	public void onClick(View v) {
		if (subtip1 == v) {
			Intent intent = new Intent(mActivity, OffLineDetailActivity.class);
			// The list is sent only when the activity provides offline data; otherwise the detail
			// screen starts without the "data" extra.
			if (mActivity instanceof OffLineActivity.OffLineActivityGetDataListener) {
				intent.putExtra(
						"data",
						(ArrayList<LookSubordinatePlugin.SubordinateLocation>) ((OffLineActivity.OffLineActivityGetDataListener) mActivity)
								.offLineActivityGetDataFromParent());
			}
			mActivity.startActivity(intent);
		}
		// The parent's handler runs for every click, including clicks on subtip1.
		super.onClick(v);
	}

	@Override
	protected int getNumberOfInline() {
		// Each count reads 0 when no manager was given.
		return manager != null ? manager.inline.size() : 0;
	}

	protected int getNumberOffline() {
		return manager != null ? manager.offline.size() : 0;
	}

	protected int getNumberOfHaslocation() {
		return manager != null ? manager.offline_haslocation.size() : 0;
	}

	protected int getNolocationinfoNumber() {
		// Derived rather than stored, e.g. 10 offline and 7 with location gives 3.
		int number_no_location=getNumberOffline()-getNumberOfHaslocation();
		return number_no_location;
	}


}

/*
 * Sorts located subordinates into three lists by type: IN to inline, OUT to offline and EXCEPTION
 * to notask. After each change it pushes that list's size to the tab title handler bound for it.
 * Offline items whose status type is "1" are also kept in offline_haslocation. It also colours the
 * tab indicator for the selected page. Handlers are looked up under the keys "inline", "offline"
 * and "notask", and a key with no handler is skipped.
 */
package com.garbenor.waiqing.ui.locus.subordinatedistribute;

import android.annotation.SuppressLint;
import android.widget.ImageView;

import com.garbenor.waiqing.ui.locus.realtimereview.LookSubordinatePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.TabTitleTextViewHandler;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SubordinateDistributeManager {

	/**
	 * Read directly by the tab activity, which copies them before passing them to child pages.
	 */
	protected List<LookSubordinatePlugin.SubordinateLocation> inline = new LinkedList<LookSubordinatePlugin.SubordinateLocation>();
	protected List<LookSubordinatePlugin.SubordinateLocation> offline = new LinkedList<LookSubordinatePlugin.SubordinateLocation>();
	protected List<LookSubordinatePlugin.SubordinateLocation> notask = new LinkedList<LookSubordinatePlugin.SubordinateLocation>();

	// 离线人员中定位状态类型为 "1" 的人员
	protected List<LookSubordinatePlugin.SubordinateLocation> offline_haslocation = new LinkedList<LookSubordinatePlugin.SubordinateLocation>();

	/**
	 * Keys must match the strings used in the add and clean methods; binding the same key again
	 * replaces the earlier handler.
	 */
	protected HashMap<String, TabTitleTextViewHandler> binds = new HashMap<String, TabTitleTextViewHandler>();

	protected ImageView mImageViewIndicator;

	public void bindTabTitleTextViewHandlerWithInLine(
			TabTitleTextViewHandler handler) {
		binds.put("inline", handler);
	}

	public void bindTabTitleTextViewHandlerWithOffLine(
			TabTitleTextViewHandler handler) {
		binds.put("offline", handler);
	}

	public void bindTabTitleTextViewHandlerWithNoTask(
			TabTitleTextViewHandler handler) {
		binds.put("notask", handler);
	}

	public void addSubordinateLocation(LookSubordinatePlugin.SubordinateLocation item) {
		// Any type other than IN, OUT or EXCEPTION is dropped, and no list or count changes.
		switch (item.type) {
		case IN:
			addSubordinateLocationWithInline(item);
			break;
		case OUT:
			addSubordinateLocationWithOffline(item);
			break;
		case EXCEPTION:
			addSubordinateLocationWithNoTask(item);
			break;
		default:
			break;
		}
	}

	public void setImageViewIndicator(ImageView imageViewIndicator) {
		mImageViewIndicator = imageViewIndicator;
	}

	@SuppressLint("ResourceAsColor")
	public void setCurrentPageSelected(int position) {
		// Picks the selected-state colour from the tab's colour state list, or 0 if that state has
		// none; any position other than 0, 1 or 2 leaves the colour unchanged.
		if (position == 0) {
			mImageViewIndicator
					.setBackgroundColor(mImageViewIndicator
							.getResources()
							.getColorStateList(
									R.color.locus_realtimeview_tab_green)
							.getColorForState(
									new int[] { android.R.attr.state_selected },
									0));
		} else if (position == 1) {
			mImageViewIndicator
					.setBackgroundColor(mImageViewIndicator
							.getResources()
							.getColorStateList(
									R.color.locus_realtimeview_tab_red)
							.getColorForState(
									new int[] { android.R.attr.state_selected },
									0));
		} else if (position == 2) {
			mImageViewIndicator
					.setBackgroundColor(mImageViewIndicator
							.getResources()
							.getColorStateList(
									R.color.locus_realtimeview_tab_blue)
							.getColorForState(
									new int[] { android.R.attr.state_selected },
									0));
		}
	}

	public void addSubordinateLocationWithInline(LookSubordinatePlugin.SubordinateLocation item) {
		this.inline.add(item);
		TabTitleTextViewHandler handler = binds.get("inline");
		if (handler != null) {
			// The title shows the list's running size, so adding a third IN item calls update(3).
			handler.update(inline.size());
		}
	}

	public void addSubordinateLocationWithOffline(LookSubordinatePlugin.SubordinateLocation item) {
		this.offline.add(item);
		// Constant-first equals means a null status type simply doesn't match, but subordinate and
		// statu must be non-null.
		if ("1".equals(item.subordinate.statu.type)) {
			// This subset is not counted on any title; the offline count still includes these
			// items.
			offline_haslocation.add(item);
		}
		TabTitleTextViewHandler handler = binds.get("offline");
		if (handler != null) {
			handler.update(offline.size());
		}
	}

	public void addSubordinateLocationWithNoTask(LookSubordinatePlugin.SubordinateLocation item) {
		this.notask.add(item);
		TabTitleTextViewHandler handler = binds.get("notask");
		if (handler != null) {
			handler.update(notask.size());
		}
	}

	public void cleanAllSubordinateLocation() {
		inline.clear();
		offline.clear();
		// Cleared together with offline so the subset never holds items missing from offline.
		offline_haslocation.clear();
		notask.clear();

		// Each bound handler is updated with the now-empty size, so every tab shows 0.
		TabTitleTextViewHandler handler1 = binds.get("inline");
		if (handler1 != null) {
			handler1.update(inline.size());
		}
		TabTitleTextViewHandler handler2 = binds.get("offline");
		if (handler2 != null) {
			handler2.update(offline.size());
		}
		TabTitleTextViewHandler handler3 = binds.get("notask");
		if (handler3 != null) {
			handler3.update(notask.size());
		}
	}
}

/*
 * onLoadTab builds the tab row with a hidden badge, clears earlier tips, then walks the function
 * tree. During that walk each bought function's MoreTabBasePlugin can register tips and report
 * numbers back through this object. Every setUnreadNumber re-sums all tips and updates the badge.
 * The badge exists before the walk, so numbers reported during it show at once.
 */
package com.garbenor.waiqing.settings;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.activity.main.MainActivityTabPlugin;
import com.garbenor.waiqing.activity.main.MainTabInfo;
import com.garbenor.waiqing.activity.main.MoreActivity;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing_core.R;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The home screen's "more" tab: it opens MoreActivity and shows the sum of the unread numbers
 * that the bought functions' MoreTabBasePlugins put on it, each under its own tip id.
 */
public class MoreTabLoadPlugin implements MainActivityTabPlugin {

	/**
	 * Keyed by tip id, so a repeated report replaces that tip's number instead of adding to it.
	 */
	private final LinkedHashMap<String, Integer> mMapTipIdToNumber = new LinkedHashMap<String, Integer>();

	private TextView mTextViewUnread;

	@Override
	public MainTabInfo onLoadTab(final MainActivity activity) {
		// A reload starts with no tips, so plugins must register them again.
		mMapTipIdToNumber.clear();
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setMinimumHeight(SystemUtils.dipToPixel(activity, 45));
		TextView tvName = new TextView(activity);
		tvName.setText(R.string.more);
		tvName.setTextSize(16);
		// Width 0 with weight 1 makes the name take the free space, pushing the badge to the right
		// end.
		ll.addView(tvName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		mTextViewUnread = new TextView(activity);
		mTextViewUnread.setTextColor(0xffffffff);
		mTextViewUnread.setBackgroundColor(0xffe53935);
		int padding = SystemUtils.dipToPixel(activity, 5);
		mTextViewUnread.setPadding(padding, 0, padding, 0);
		mTextViewUnread.setVisibility(View.GONE);
		ll.addView(mTextViewUnread);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemUtils.launchActivity(activity, MoreActivity.class);
			}
		});
		// Runs after the badge is created, so numbers set by plugins during this walk update it.
		notifyFunctions(FunctionManager.getInstance().getFunFolders());
		return new MainTabInfo(activity.getString(R.string.more), ll);
	}

	private void notifyFunctions(List<LoginResult.FunItem> items) {
		for (LoginResult.FunItem item : items) {
			// isBuy is checked per node, and children are walked even when their folder is not
			// bought. So a bought function inside an unbought folder is still notified.
			if (FunctionManager.getInstance().isBuy(item.fun_id)) {
				for (MoreTabBasePlugin plugin : FunctionManager.getFunIdPlugins(item.fun_id, MoreTabBasePlugin.class)) {
					plugin.onMainTabLoadFinish(this);
				}
			}
			notifyFunctions(item.childs);
		}
	}

	/**
	 * A tip whose number counts on the tab (0 until set).
	 */
	public void addUnreadNumberTipItem(String tipId) {
		// Registering a tip again keeps its current number instead of resetting it to 0.
		if (!mMapTipIdToNumber.containsKey(tipId)) {
			mMapTipIdToNumber.put(tipId, 0);
		}
	}

	public void setUnreadNumber(String tipId, int number) {
		// Numbers for unregistered tips are ignored and do not change the badge.
		if (!mMapTipIdToNumber.containsKey(tipId)) {
			return;
		}
		mMapTipIdToNumber.put(tipId, number);
		// Example: tips a=2, b=0, c=3 show "5". Setting all three to 0 hides the badge.
		int sum = 0;
		for (Integer n : mMapTipIdToNumber.values()) {
			sum += n;
		}
		// Before onLoadTab there is no badge, but the number is still stored for the next sum.
		if (mTextViewUnread != null) {
			mTextViewUnread.setText(String.valueOf(sum));
			mTextViewUnread.setVisibility(sum > 0 ? View.VISIBLE : View.GONE);
		}
	}
}

/*
 * Builds one list of notification switches, and a tap on a switch flips the stored value behind
 * it. onCreate first collects the three common rows. It then asks every registered
 * FunctionMessageNotifyUIPlugin manager to fill its own NotifyUIBuilder, sorts those builders by
 * sort key and flattens them into mRows, inserting spacer rows between groups. RowAdapter renders
 * mRows and reads each switch's state from IMConfigManager on every bind, so onItemClick only has
 * to write the flipped value and ask for a redraw.
 */
package com.garbenor.waiqing.settings;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMConfigManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The new message notify settings: receive new message notifications, with sound, with vibration,
 * then the switches of the functions (FunctionMessageNotifyUIPlugin managers, by their sort key).
 * Each switch is the user's IMConfigManager value of its key, on by default.
 */
public class SettingNewMessageNotifyActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	/**
	 * Mixed rows: a NotifyItem is a switch, and any other Object is a 12dp spacer. The adapter and
	 * onItemClick tell them apart with instanceof, and a ListView position is an index into this
	 * list.
	 */
	private final List<Object> mRows = new ArrayList<Object>();
	private RowAdapter mAdapter;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setting_new_message_notify;
		ba.mActivityLayoutId = R.layout.activity_setting_new_message_notify;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotifyUIBuilder common = new NotifyUIBuilder();
		// The common rows come first and get no spacer in front of them.
		common.addInfoItem(IMConfigManager.KEY_ReceiveNewMessageNotify, R.string.setting_receive_new_message_notify)
			.addInfoItem(IMConfigManager.KEY_ReceiveNewMessageSoundNotify, R.string.setting_new_message_sound)
			.addInfoItem(IMConfigManager.KEY_ReceiveNewMessageVibrateNotify, R.string.setting_new_message_vibrate);
		List<NotifyUIBuilder> builders = new ArrayList<NotifyUIBuilder>();
		for(FunctionMessageNotifyUIPlugin p : XApplication.getManagers(FunctionMessageNotifyUIPlugin.class)){
			NotifyUIBuilder b = new NotifyUIBuilder();
			p.buildNotifyUIBuilder(b);
			builders.add(b);
		}
		// Ascending by sort key. Collections.sort is stable, so builders with equal keys keep the
		// order in which getManagers returned their plugins.
		Collections.sort(builders, new Comparator<NotifyUIBuilder>() {
			@Override
			public int compare(NotifyUIBuilder lhs, NotifyUIBuilder rhs) {
				return lhs.mSortKey - rhs.mSortKey;
			}
		});
		mRows.addAll(common.mItems);
		// The first non-empty plugin group always gets a spacer that separates it from the common
		// rows; later groups get one only when they set mNewSection. Example: A (key 1, two
		// items), B (key 2, empty), C (key 3, one item, new section) gives 3 common rows, spacer,
		// A, A, spacer, C.
		boolean first = true;
		for(NotifyUIBuilder b : builders){
			// An empty builder is skipped before first is cleared, so it does not use up the
			// leading spacer.
			if(b.mItems.isEmpty()){
				continue;
			}
			if(first || b.mNewSection){
				mRows.add(new Object());
			}
			first = false;
			mRows.addAll(b.mItems);
		}
		ListView lv = (ListView)findViewById(R.id.lv);
		lv.setAdapter(mAdapter = new RowAdapter());
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object row = mRows.get(position);
		if(row instanceof NotifyItem){
			NotifyItem item = (NotifyItem)row;
			// Reads with the same default (true) that getView uses, so a key that was never set
			// shows as checked and the first tap stores false.
			IMConfigManager.getInstance().setNotify(item.mKey, !IMConfigManager.getInstance().isNotify(item.mKey, true));
			// Needed because getView takes the checkbox state from IMConfigManager, not from the
			// row object.
			mAdapter.notifyDataSetChanged();
		}
	}

	static class NotifyItem{
		final String mKey;
		final String mText;

		NotifyItem(String key, String text){
			mKey = key;
			mText = text;
		}
	}

	/**
	 * One plugin's switches: they show together, after those with a smaller sort key; a new section
	 * starts with a gap.
	 */
	public static class NotifyUIBuilder{

		/**
		 * Kept in the order addInfoItem was called, which is the order the rows show in.
		 */
		final List<NotifyItem> mItems = new ArrayList<NotifyItem>();
		/**
		 * Stays 0 unless setSortKey is called, so such builders sort among the key-0 groups.
		 */
		int mSortKey;
		boolean mNewSection;

		public NotifyUIBuilder addInfoItem(String key, int textResId){
			return addInfoItem(key, XApplication.getApplication().getString(textResId));
		}

		public NotifyUIBuilder addInfoItem(String key, String text){
			mItems.add(new NotifyItem(key, text));
			return this;
		}

		public NotifyUIBuilder setSortKey(int sortKey){
			mSortKey = sortKey;
			return this;
		}

		public NotifyUIBuilder setNewSection(boolean newSection){
			mNewSection = newSection;
			return this;
		}
	}

	private class RowAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two types keep a recycled spacer View from being handed back for a switch row, which
			// needs the LinearLayout with tvName and cb.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Must return only 0 or 1 to agree with getViewTypeCount: 0 for a switch, 1 for a
			// spacer.
			return mRows.get(position) instanceof NotifyItem ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Spacer rows are disabled, so they take no clicks and show no pressed state.
			return mRows.get(position) instanceof NotifyItem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = mRows.get(position);
			if(!(row instanceof NotifyItem)){
				if(convertView == null){
					convertView = new View(parent.getContext());
					convertView.setMinimumHeight(SystemUtils.dipToPixel(parent.getContext(), 12));
				}
				return convertView;
			}
			if(convertView == null){
				LinearLayout ll = new LinearLayout(parent.getContext());
				ll.setGravity(Gravity.CENTER_VERTICAL);
				int padding = SystemUtils.dipToPixel(parent.getContext(), 12);
				ll.setPadding(padding, 0, padding, 0);
				ll.setMinimumHeight(SystemUtils.dipToPixel(parent.getContext(), 48));
				TextView tv = new TextView(parent.getContext());
				tv.setId(R.id.tvName);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				tv.setTextColor(0xff333333);
				ll.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				CheckBox cb = new CheckBox(parent.getContext());
				cb.setId(R.id.cb);
				// With the checkbox neither clickable nor focusable, the touch goes to the row and
				// reaches onItemClick, which stores the change. A focusable child would otherwise
				// keep ListView item clicks from firing.
				cb.setClickable(false);
				cb.setFocusable(false);
				ll.addView(cb);
				convertView = ll;
			}
			NotifyItem item = (NotifyItem)row;
			((TextView)convertView.findViewById(R.id.tvName)).setText(item.mText);
			((CheckBox)convertView.findViewById(R.id.cb)).setChecked(IMConfigManager.getInstance().isNotify(item.mKey, true));
			return convertView;
		}
	}
}

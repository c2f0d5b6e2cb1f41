/*
 * The warning list loads by pull-to-refresh, and each successful load replaces the adapter's
 * contents. The clear button works only when rows exist and the user confirms. It sends the clear
 * request and empties the list once that succeeds. LocusManager is told twice: its unread count is
 * cleared when the screen opens, and its notice is refreshed with the first row of each non-empty
 * load. A row click turns the stored seconds into milliseconds for the track screen.
 */
package com.garbenor.waiqing.ui.locus;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.List;

/**
 * The fence warnings (colleagues who left their work fence), newest first, from the server
 * (/loc/locus/offdutynotification); clear-all empties it there. Opening the list clears the
 * warning chat's unread count and its last line shows the newest warning; a row opens that
 * colleague's track at the time they left.
 */
public class FenceWarningActivity extends PullToRefreshActivity {

	/**
	 * A row of the warning list as parsed by the list runner: who left, from which department,
	 * when and where.
	 */
	public static class OffDutyRecord extends IDObject {
		private static final long serialVersionUID = 1L;

		public String uid;
		public String uname;
		public String dept_name;
		/** seconds, when the colleague left the fence */
		public long leave_ts;
		public String location;

		public OffDutyRecord(String id) {
			super(id);
		}
	}

	private OffDutyAdapter mAdapter;

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.fence_warning;
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidEventManager.getInstance().registerEventRunner(URLUtils.LocusOffDutyList,
				new SimpleGetListRunner(URLUtils.LocusOffDutyList, OffDutyRecord.class));
		new SimpleRunner(URLUtils.LocusOffDutyClear).register();
		addTextButtonInTitleRight(R.string.clear_list);
		addAndManageEventListener(URLUtils.LocusOffDutyClear);
		// Opening the screen counts as reading the warnings, even before the list has loaded.
		LocusManager.getInstance().clearUnread();
		// Starts the first load as soon as the screen opens.
		startRefresh();
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return mAdapter = new OffDutyAdapter();
	}

	@Override
	public void onPullDownToRefresh() {
		super.onPullDownToRefresh();
		pushEventRefresh(URLUtils.LocusOffDutyList);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if (event.isSuccess()) {
			List<OffDutyRecord> list = event.findReturnParam(List.class);
			// replaceAll drops the old rows, so a refresh never mixes old and new entries.
			mAdapter.replaceAll(list);
			if (list.isEmpty()) {
				showNoResultView();
			} else {
				// The first row is the newest, so the warning chat's last line follows the
				// server's latest warning.
				LocusManager.getInstance().freshNotice(list.get(0));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		if (item instanceof OffDutyRecord) {
			OffDutyRecord r = (OffDutyRecord) item;
			// leave_ts is in seconds; the track screen takes milliseconds.
			LocusActivity.launch(this, r.uid, r.uname, r.leave_ts * 1000);
		}
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// With an empty list there is nothing to clear, and no dialog is shown.
		if (mAdapter.getCount() > 0) {
			showYesNoDialog(R.string.clear_list_dialog_msg, new PositveButtonDialogClickListener() {

				@Override
				public void onPositiveButtonClicked(DialogInterface dialog) {
					// The clear request takes no parameters, hence the empty map.
					pushEvent(URLUtils.LocusOffDutyClear, new HashMap<String, String>());
				}
			});
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.isEventCode(URLUtils.LocusOffDutyClear) && event.isSuccess()) {
			// Rows are removed only after the server reports success, so a failed clear leaves
			// them on screen.
			mAdapter.clear();
			showNoResultView();
		}
	}

	private class OffDutyAdapter extends SetBaseAdapter<OffDutyRecord> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_fence_warning_adapter);
			}
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			OffDutyRecord r = (OffDutyRecord) getItem(position);
			VCardProvider.getInstance().setAvatar((ImageView) holder.findView(R.id.ivAvatar), r.uid);
			// A null department shows the name alone; otherwise the row reads "name(department)".
			holder.setText(R.id.tvName, r.dept_name == null ? r.uname : r.uname + "(" + r.dept_name + ")");
			holder.setText(R.id.tvInfo, DateFormatUtils.format(r.leave_ts, DateFormatUtils.getBarsYMdHm()) + ","
					+ WUtils.getString(R.string.locus_realtimereview_offwork));
			// The row layout's unread mark stays hidden in this list.
			holder.setVisible(R.id.ivUnread, View.GONE);
			return convertView;
		}
	}
}

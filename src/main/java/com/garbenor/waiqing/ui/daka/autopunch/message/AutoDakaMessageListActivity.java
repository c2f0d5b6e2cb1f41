/*
 * Lists auto-punch records read from AutoDakaRecordStore, and reloads them whenever a
 * HandleRecentChat event carries a message from user id "autopunch". Opening the screen registers
 * that listener, clears that user's unread count and starts the first load. Each load reads the
 * store on a background thread and hands the result to the adapter on the UI thread.
 * Pull-to-refresh is disabled, so onCreate and those events are the only places that call
 * reloadFromStore. A row click opens the check-in detail screen for that record's timestamp.
 */
package com.garbenor.waiqing.ui.daka.autopunch.message;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.daka.CheckInRecordDetailActivity;
import com.garbenor.waiqing.ui.daka.R;
import com.garbenor.waiqing.ui.daka.autopunch.AutoDakaRecord;
import com.garbenor.waiqing.ui.daka.autopunch.AutoDakaRecordStore;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto-daka message list screen.
 *
 * <p>Shows the records kept in {@link AutoDakaRecordStore}, one row per record
 * with its title, address and time. Tapping a row opens
 * {@link CheckInRecordDetailActivity} for the record's timestamp.
 */
public class AutoDakaMessageListActivity extends PullToRefreshActivity {

    /**
     * Assigned in onCreateAdapter and dereferenced inside reloadFromStore's UI-thread callback, so
     * it must be set before that callback runs.
     */
    private MessageAdapter mAdapter;
    /**
     * Holds the list from the last load; each reload swaps in a new list reference on the UI
     * thread rather than editing this one.
     */
    private List<AutoDakaRecord> mList = new ArrayList<>();

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mTitleTextStringId = R.string.auto_daka_msg_title;
        // The layout id comes from the core module's R class, while the title and other strings
        // come from this module's R.
        baseAttribute.mActivityLayoutId = com.garbenor.waiqing_core.R.layout.activity_simple_pulltorefresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows come only from the local store, so the pull gesture is switched off and reloads are
        // driven by events instead.
        disableRefresh();
        // This text appears when reloadFromStore finds no records and calls showNoResultView.
        setNoResultText(WUtils.getString(R.string.auto_daka_msg_no_record));
        // Reload when a new message from the "autopunch" user arrives.
        addAndManageEventListener(EventCode.HandleRecentChat);
        // Clear the "autopunch" unread count as soon as the list is opened.
        RecentChatManager.getInstance().clearUnreadMessageCount("autopunch");
        reloadFromStore();
    }

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        if (event.getEventCode() == EventCode.HandleRecentChat) {
            XMessage msg = event.findParam(XMessage.class);
            // A missing XMessage param, or any other sender, leaves the list as it is; calling
            // equals on the literal also copes with a null user id.
            if (msg != null && "autopunch".equals(msg.getUserId())) {
                reloadFromStore();
            }
        }
    }

    @Override
    public ListAdapter onCreateAdapter() {
        mAdapter = new MessageAdapter();
        return mAdapter;
    }

    private void reloadFromStore() {
        XApplication.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // Only the store read runs off the UI thread; mList and the adapter are touched
                // only inside the posted UI callback.
                final List<AutoDakaRecord> list = AutoDakaRecordStore.getAll();
                XApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mList = list;
                        mAdapter.replaceAll(mList);
                        // The no-result view is requested only when the loaded list is empty.
                        if (mList.isEmpty()) {
                            mPullToRefreshPlugin.showNoResultView();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, Object item, View view) {
        // Items that are not AutoDakaRecord instances are ignored.
        if (item instanceof AutoDakaRecord) {
            AutoDakaRecord record = (AutoDakaRecord) item;
            // The detail screen receives only the timestamp, so the record is identified there by
            // its time.
            CheckInRecordDetailActivity.launch(this, record.timestamp);
        }
    }

    private class MessageAdapter extends SetBaseAdapter<AutoDakaRecord> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse; the three TextViews are
            // then looked up again on every bind.
            if (convertView == null) {
                convertView = SystemUtils.inflate(parent.getContext(),
                        R.layout.item_auto_daka_message);
            }
            AutoDakaRecord record = (AutoDakaRecord) getItem(position);

            TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            TextView tvAddr = (TextView) convertView.findViewById(R.id.tv_addr);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);

            String titleName = record.titleName;
            // When no title is stored, the type picks one: type 1 gives the daka_shangban string,
            // and any other value (for example 2) gives daka_xiaban.
            if (titleName == null || titleName.isEmpty()) {
                int resId = record.type == 1
                        ? R.string.daka_shangban
                        : R.string.daka_xiaban;
                titleName = WUtils.getString(resId);
            }
            // The body suffix string is appended to whichever title was chosen.
            tvTitle.setText(titleName + WUtils.getString(R.string.auto_daka_msg_body_suffix));
            // A null address shows as an empty line instead of the text "null".
            tvAddr.setText(record.address != null ? record.address : "");
            // The timestamp is formatted to the minute with the yyyy-MM-dd HH:mm pattern.
            tvTime.setText(DateFormatUtils.format(record.timestamp,
                    DateFormatUtils.getDateFormat("yyyy-MM-dd HH:mm")));

            return convertView;
        }
    }
}

/*
 * Shows the stored stop-exception reminders as a newest-first list and keeps the database in step
 * with what the user does. getMissData reads every StopExceptionRemind from XDB off the UI thread,
 * then hands the sorted list to mList and the adapter on the UI thread. It runs at creation and
 * again whenever a HandleRecentChat event arrives for StopExceptionManager.RecentChatId. Swipe
 * delete and the title clear button remove rows from XDB and from mList together. Opening a
 * reminder records its id in mClickId, and a later successful LocusTrack event marks that reminder
 * read in memory and in XDB.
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
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.im.XMessage;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.SwipAdapterWrapper;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StopExceptionActivity extends PullToRefreshActivity {

    /**
     * Null until the first load posts its result, which is why the clear button checks for null.
     * After that, the delete and clear handlers edit this list in place.
     */
    private List<StopExceptionManager.StopExceptionRemind> mList;
    private MissRemaindAdapter mAdapter;
    /**
     * Id of the most recently opened reminder, read when a LocusTrack event succeeds; each new
     * click replaces it.
     */
    private String mClickId;

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleTextStringId = R.string.locus_notice_stop_exception;
        ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableRefresh();
        addTextButtonInTitleRight(R.string.clear_list);
        addAndManageEventListener(EventCode.HandleRecentChat);
        addAndManageEventListener(URLUtils.LocusTrack);
        setNoResultText(WUtils.getString(R.string.locus_notice_no_stop_tips));
        getMissData();
        // Clears the unread state held by StopExceptionManager as soon as the screen opens. This
        // is separate from each reminder's read_status flag, which this screen sets only after
        // that reminder's track has been opened.
        XApplication.runOnBackground(new Runnable() {

            @Override
            public void run() {
                StopExceptionManager.getInstance().clearUnread();
            }
        });
    }

    @Override
    public ListAdapter onCreateAdapter() {
        // mAdapter is assigned here, and the wrapper lets each row be swiped to show a delete
        // button whose tag carries that row's reminder.
        return new SwipAdapterWrapper(mAdapter = new MissRemaindAdapter())
                .setSwipLayoutId(R.layout.swip_delete)
                .setSwipeLayoutUpdater(new SwipAdapterWrapper.DeleteSwipeLayoutCallback(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Object obj = v.getTag();
                        if (obj != null && obj instanceof StopExceptionManager.StopExceptionRemind) {
                            final StopExceptionManager.StopExceptionRemind remind = (StopExceptionManager.StopExceptionRemind) obj;
                            showYesNoDialog(R.string.dialog_delete_msg, new PositveButtonDialogClickListener() {

                                @Override
                                public
                                void onPositiveButtonClicked(DialogInterface dialog) {
                                    // The row is deleted from the table by id, then removed from
                                    // mList and the adapter is refilled, so the list matches the
                                    // table without a reload.
                                    XDB.getInstance().delete(
                                            XDB.getTableName(StopExceptionManager.StopExceptionRemind.class), remind.getId());
                                    mList.remove(remind);
                                    mAdapter.replaceAll(mList);
                                }
                            });
                        }
                    }
                }));
    }

    public void getMissData() {
        XApplication.runOnBackground(new Runnable() {

            @Override
            public void run() {
                // The list is read and sorted on a background thread; mList and the adapter are
                // only touched in the UI-thread post below.
                final List<StopExceptionManager.StopExceptionRemind> list = XDB.getInstance().readAll(StopExceptionManager.StopExceptionRemind.class, true);
                Collections.sort(list, new Comparator<StopExceptionManager.StopExceptionRemind>() {

                    @Override
                    public int compare(StopExceptionManager.StopExceptionRemind lhs, StopExceptionManager.StopExceptionRemind rhs) {
                        // Arguments are swapped so that larger times sort first: times 100 and 200
                        // come out as 200, 100.
                        return Long.compare(rhs.time, lhs.time);
                    }
                });
                WQApplication.runOnUIThread(new Runnable() {

                    @Override
                    public void run() {
                        mList = list;
                        mAdapter.replaceAll(mList);
                        if (mList.size() <= 0)
                            mPullToRefreshPlugin.showNoResultView();
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, Object item, View view) {
        if (item instanceof StopExceptionManager.StopExceptionRemind) {
            launchHistoryActivity((StopExceptionManager.StopExceptionRemind) item);
        }
    }

    private void launchHistoryActivity(StopExceptionManager.StopExceptionRemind remind) {
        // remind.time is held in seconds, so it is multiplied by 1000 to give milliseconds for
        // LocusActivity.launch.
        LocusActivity.launch(this, remind.uid, remind.name, remind.time * 1000);
        mClickId = remind.getId();
    }

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        if (event.getEventCode() == EventCode.HandleRecentChat) {
            XMessage msg = event.findParam(XMessage.class);
            // Only chat events for the stop-exception conversation trigger a full reload; other
            // chats are ignored.
            if (msg != null && msg.getUserId().equals(StopExceptionManager.RecentChatId)) {
                getMissData();
            }
        } else if (event.isEventCode(URLUtils.LocusTrack) && event.isSuccess()) {
            // A null result skips the update.
            StopExceptionManager.StopExceptionRemind remind = (StopExceptionManager.StopExceptionRemind) mAdapter.getItemById(mClickId);
            if (remind != null) {
                // The flag is set in memory so the row's dot hides at once, then written back with
                // updateOrInsert so that a reload keeps it.
                remind.read_status = true;
                mAdapter.notifyDataSetChanged();
                XDB.getInstance().updateOrInsert(remind, true);
            }
        }
    }

    private class MissRemaindAdapter extends SetBaseAdapter<StopExceptionManager.StopExceptionRemind> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_fence_warning_adapter);
            }
            SimpleViewHolder holder = SimpleViewHolder.get(convertView);
            StopExceptionManager.StopExceptionRemind remind = (StopExceptionManager.StopExceptionRemind) getItem(position);
            ImageView iv = (ImageView) holder.findView(R.id.ivAvatar);
            VCardProvider.getInstance().setAvatar(iv, remind.uid);
            // The first line shows the name with the department in parentheses; the second shows
            // the time, a comma, then the reminder text.
            holder.setText(R.id.tvName, remind.name + "(" + remind.dept_name + ")");
            holder.setText(R.id.tvInfo, getTimeShow(remind.time) + "," + remind.content);
            if(remind.read_status)
                holder.setVisible(R.id.ivUnread, View.GONE);
            else
                holder.setVisible(R.id.ivUnread, View.VISIBLE);
            return convertView;
        }

        /**
         * A reminder from today shows the "today" string plus hour and minute, and one from
         * yesterday shows the "yesterday" string plus hour and minute. Older ones use the full
         * year-month-day-hour-minute pattern.
         */
        private String getTimeShow(long time) {
            // time is in seconds; DateUtils checks take milliseconds
            long millis = time * 1000;
            if (DateUtils.isToday(millis)) {
                return WUtils.getString(R.string.today) + DateFormatUtils.format(time, DateFormatUtils.getHm());
            } else if (DateUtils.isYestoday(millis)) {
                return WUtils.getString(R.string.yesterday) + DateFormatUtils.format(time, DateFormatUtils.getHm());
            } else {
                return DateFormatUtils.format(time, DateFormatUtils.getBarsYMdHm());
            }
        }
    }

    @Override
    protected void onTitleRightButtonClicked(View v) {
        super.onTitleRightButtonClicked(v);
        // With nothing loaded yet or an empty list, the button does nothing. Confirming deletes
        // every StopExceptionRemind row and empties mList in place.
        if(mList != null && mList.size() > 0){
            showYesNoDialog(R.string.clear_list_dialog_msg, new PositveButtonDialogClickListener() {
                
                @Override
                public void onPositiveButtonClicked(DialogInterface dialog) {
                    XDB.getInstance().deleteAll(StopExceptionManager.StopExceptionRemind.class, true);
                    mList.clear();
                    mAdapter.replaceAll(mList);
                }
            });
        }
    }
}

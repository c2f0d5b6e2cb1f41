/*
 * Shows the stored low-frequency-visit reminders as a swipe-to-delete list, newest first, and
 * keeps the database in step with what the user does. On creation it reads every reminder from XDB
 * on a background thread, sorts them, and hands them to the adapter on the UI thread, while
 * clearing the unread count in a separate background task. Tapping a row opens the visit plan for
 * that person and marks the reminder read. Swiping deletes one row, and the title button deletes
 * them all. A HandleRecentChat event whose message user id is "lowFreqVisit" triggers a reload.
 */
package com.garbenor.waiqing.ui.lowfreqvisit;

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
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.SwipAdapterWrapper;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LowFreqVisitListActivity extends PullToRefreshActivity {

    /**
     * Stays null until the first load reaches the UI thread, and each reload replaces it with a
     * new list. The delete and clear handlers change it in place and then push it back into the
     * adapter.
     */
    private List<LowFreqVisitManager.LowFreqVisitRemind> mList;
    private RemindAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With refresh turned off, the list reloads only from onCreate and from matching
        // HandleRecentChat events.
        disableRefresh();
        addTextButtonInTitleRight(R.string.clear_list);
        // 监听新消息（通过 HandleRecentChat 事件）
        addAndManageEventListener(EventCode.HandleRecentChat);
        setNoResultText(WUtils.getString(R.string.lowfreq_visit_no_msg_tips));
        loadFromDb();
        XApplication.runOnBackground(new Runnable() {
            @Override
            public void run() {
                LowFreqVisitManager.getInstance().clearUnread();
            }
        });
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mTitleTextStringId = R.string.lowfreq_visit_title;
        baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
    }

    @Override
    public ListAdapter onCreateAdapter() {
        mAdapter = new RemindAdapter();
        // Wraps the adapter so each row can be swiped to show a delete view. The click handler
        // acts only when the clicked view's tag is a reminder and ignores any other tag.
        SwipAdapterWrapper swipAdapterWrapper = new SwipAdapterWrapper(mAdapter)
                .setSwipLayoutId(R.layout.swip_delete).setSwipeLayoutUpdater(new SwipAdapterWrapper.DeleteSwipeLayoutCallback(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object tag = view.getTag();
                        if (tag instanceof LowFreqVisitManager.LowFreqVisitRemind) {
                            final LowFreqVisitManager.LowFreqVisitRemind remind = (LowFreqVisitManager.LowFreqVisitRemind) tag;
                            showYesNoDialog(R.string.dialog_delete_msg, new PositveButtonDialogClickListener() {
                                @Override
                                public void onPositiveButtonClicked(DialogInterface dialog) {
                                    // The delete runs only after the user confirms the dialog. The
                                    // row is removed from the database first, then from the
                                    // in-memory list, and the adapter is refreshed from that list.
                                    XDB.getInstance().delete(XDB.getTableName(LowFreqVisitManager.LowFreqVisitRemind.class), remind.getId());
                                    mList.remove(remind);
                                    mAdapter.replaceAll(mList);
                                }
                            });
                        }
                    }
                }));
        return swipAdapterWrapper;
    }

    public void loadFromDb() {
        XApplication.runOnBackground(new Runnable() {
            @Override
            public void run() {
                final List<LowFreqVisitManager.LowFreqVisitRemind> list = XDB.getInstance().readAll(LowFreqVisitManager.LowFreqVisitRemind.class, true);
                Collections.sort(list, new Comparator<LowFreqVisitManager.LowFreqVisitRemind>() {
                    @Override
                    public int compare(LowFreqVisitManager.LowFreqVisitRemind r1, LowFreqVisitManager.LowFreqVisitRemind r2) {
                        // Sorts newest first by time in seconds. With r1.time=5000 and r2.time=3000,
                        // r1 comes first.
                        return Long.compare(r2.time, r1.time);
                    }
                });
                // The sort happens off the UI thread, but mList is assigned only here on the UI
                // thread. Because of that, the adapter and the click handlers read it from one
                // thread.
                WQApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mList = list;
                        mAdapter.replaceAll(mList);
                        // An empty result shows the no-result view. A non-empty result does not
                        // change that view here.
                        if (mList.size() <= 0) {
                            mPullToRefreshPlugin.showNoResultView();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, Object item, View view) {
        if (item instanceof LowFreqVisitManager.LowFreqVisitRemind) {
            final LowFreqVisitManager.LowFreqVisitRemind remind = (LowFreqVisitManager.LowFreqVisitRemind) item;
            // 跳转日程计划页,以 monitor_date 作为目标日期
            LowFreqVisitJumpHelper.openPlanVisit(this, remind.uid, remind.name, remind.monitor_date);
            // Only the first tap on an unread reminder writes to the database. The flag is flipped
            // in memory and the adapter notified first, so the unread dot hides at once. The
            // record is then saved in the background.
            if (!remind.read_status) {
                remind.read_status = true;
                mAdapter.notifyDataSetChanged();
                XApplication.runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        XDB.getInstance().updateOrInsert(remind, true);
                    }
                });
            }
        }
    }

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        if (event.getEventCode() == EventCode.HandleRecentChat) {
            // Events that carry no XMessage are ignored.
            XMessage message = event.findParam(XMessage.class);
            if (message == null) {
                return;
            }
            // Putting the constant first keeps a null user id from throwing; it just fails the
            // match.
            if ("lowFreqVisit".equals(message.getUserId())) {
                loadFromDb();
            }
        }
    }

    @Override
    protected void onTitleRightButtonClicked(View v) {
        super.onTitleRightButtonClicked(v);
        // Before the first load, mList is null and the button does nothing. The confirmation
        // dialog appears only when there is at least one reminder.
        if (mList != null && mList.size() > 0) {
            showYesNoDialog(R.string.clear_list_dialog_msg, new PositveButtonDialogClickListener() {
                @Override
                public void onPositiveButtonClicked(DialogInterface dialog) {
                    // Every reminder row is deleted from the database before the shared list is
                    // cleared and the adapter emptied.
                    XDB.getInstance().deleteAll(LowFreqVisitManager.LowFreqVisitRemind.class, true);
                    mList.clear();
                    mAdapter.replaceAll(mList);
                }
            });
        }
    }

    /**
     * Binds one reminder per row, showing its avatar, its name with the department, a summary, and
     * an unread marker.
     */
    private class RemindAdapter extends SetBaseAdapter<LowFreqVisitManager.LowFreqVisitRemind> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A new row is inflated only when there is no recycled view to reuse.
                // SimpleViewHolder.get then supplies the child views for either kind.
                convertView = SystemUtils.inflate(parent.getContext(), R.layout.locus_fence_warning_adapter);
            }
            SimpleViewHolder holder = SimpleViewHolder.get(convertView);
            LowFreqVisitManager.LowFreqVisitRemind remind = (LowFreqVisitManager.LowFreqVisitRemind) getItem(position);
            ImageView imageView = (ImageView) holder.findView(R.id.ivAvatar);
            VCardProvider.getInstance().setAvatar(imageView, remind.uid);
            // For example, name "A" with department "B" shows as "A(B)".
            holder.setText(R.id.tvName, remind.name + "(" + remind.dept_name + ")");
            holder.setText(R.id.tvInfo, LowFreqVisitManager.buildSummary(remind));
            // The unread dot shows only while read_status is false, so it disappears after
            // onItemClick sets the flag and notifies.
            holder.setVisible(R.id.ivUnread, remind.read_status ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}

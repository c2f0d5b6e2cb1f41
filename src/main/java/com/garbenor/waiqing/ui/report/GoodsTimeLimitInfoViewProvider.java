/*
 * Renders an editable list of goods time-limit groups for one form row and keeps the row's data
 * context in step with it. The groups are stored under the key "time_limit", and the row's id and
 * display string hold the sum of the groups' counts. getView builds or reuses a holder with a
 * vertical list, an add button and a divider, then loads the stored list into a group adapter.
 * Group changes and add clicks both write the adapter's items back, recompute the total and tell
 * the optional count listener. Date clicks go to the optional picker listener.
 */
package com.garbenor.waiqing.ui.report;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.display.DisplayDeadlineGroupAdapter;
import com.garbenor.waiqing.ui.report.goods.GoodsTimeLimit;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoodsTimeLimitInfoViewProvider implements InfoItemAdapter.FillItemViewProvider {

  /**
   * Set on every getView call, so the adapter callbacks and the add button write to the item bound
   * most recently, not the one captured at bind time.
   */
  private InfoItemAdapter.InfoItem mInfoItem;
  private OnGoodsTimeLimitPickerListener pickerListener;
  private OnCountChangedListener mCountChangedListener;


  /**
   * Returns this so the setters can be chained; a null listener just disables picker callbacks.
   */
  public GoodsTimeLimitInfoViewProvider setTimeLimitPickerListener(OnGoodsTimeLimitPickerListener timeLimitPickerListener) {
    this.pickerListener = timeLimitPickerListener;
    return this;
  }

  /**
   * Returns this for chaining; without a listener, totals are still written to the data context.
   */
  public GoodsTimeLimitInfoViewProvider setCountChangedListener(OnCountChangedListener mCountChangedListener) {
    this.mCountChangedListener = mCountChangedListener;
    return this;
  }

  @Override
  public View getView(int position, final InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent, InfoItemAdapter adapter) {
    ViewHolder holder;
    if (convertView == null) {
      holder = createViewHolder(parent);
      convertView = holder.rootView;
      // The tag carries the holder so a recycled view skips rebuilding its children.
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    mInfoItem = item;

    if (item.mDataContext != null) {
      // If the key is absent, an empty list is created and stored, so the add button and adapter
      // start from a list that is saved in the data context.
      List<GoodsTimeLimit> list = (List) item.mDataContext.getValue("time_limit");
      if (list == null) {
        list = new ArrayList<>();
        item.mDataContext.setValue("time_limit", (Serializable) list);
      }
      DisplayDeadlineGroupAdapter groupAdapter;
      // A recycled holder keeps its adapter, so the group-change listener is attached once per
      // view rather than on every bind.
      if (holder.listView.getAdapter() != null) {
        groupAdapter = (DisplayDeadlineGroupAdapter) holder.listView.getAdapter();
      } else {
        groupAdapter = new DisplayDeadlineGroupAdapter();
        final DisplayDeadlineGroupAdapter newGroupAdapter = groupAdapter;
        groupAdapter.setOnGroupChangeListener(new DisplayDeadlineGroupAdapter.OnGroupChangeListener() {
          @Override
          public void onGroupChanged() {
            List<GoodsTimeLimit> all = newGroupAdapter.getAllItem();
            // 写入当前 item
            mInfoItem.mDataContext.setValue("time_limit",
                    new ArrayList<GoodsTimeLimit>(all));
            // 同时刷新汇总 count
            int total = calcTotalCount(all);
            updateDataContext(total);
          }

          @Override
          public void onGroupDateClick(GoodsTimeLimit timeLimit) {
            if (pickerListener != null) {
              pickerListener.onGoodsTimeLimitPicker(timeLimit, mInfoItem);
            }
          }
        });
      }
      if (item.mName != null) {
        groupAdapter.setDateName(item.mName.toString());
      }

      // 用 replaceAll 替换数据
      groupAdapter.replaceAll(list);

      holder.listView.setAdapter(groupAdapter);
      // An empty group list hides the list view and leaves only the add button and divider
      // visible.
      holder.listView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);

      final DisplayDeadlineGroupAdapter finalGroupAdapter = groupAdapter;
      final ViewHolder finalHolder = holder;
      // The click listener is replaced on each bind so it uses this bind's adapter and holder.
      holder.btnAdd.setOnClickListener(v -> {
        List<GoodsTimeLimit> all = finalGroupAdapter.getAllItem();
        // The first argument is one more than the current group count; for example, two existing
        // groups give "3".
        GoodsTimeLimit newGroup = new GoodsTimeLimit(String.valueOf(all.size() + 1), 1, 0);
        finalGroupAdapter.addItem(newGroup);
        // 同步一次 item 数据
        mInfoItem.mDataContext.setValue("time_limit",
                new ArrayList<GoodsTimeLimit>(finalGroupAdapter.getAllItem()));
        // Shown here because the list may have been hidden while it was empty.
        finalHolder.listView.setVisibility(View.VISIBLE);

        // 新增后也刷新一次 count
        updateDataContext(calcTotalCount(finalGroupAdapter.getAllItem()));
      });
    }

    // Returned whether or not a data context was present.
    return convertView;

  }

  private static class ViewHolder {
    View rootView;
    LinearListView listView;
    TextView btnAdd;
  }

  /**
   * Builds the row layout in code with no XML. The order of the addView calls gives list, then
   * button, then divider from top to bottom.
   */
  private ViewHolder createViewHolder(ViewGroup parent) {
    ViewHolder vh = new ViewHolder();

    // 根布局：纵向 LinearLayout（列表 + 按钮 + 分割线），白色背景
    LinearLayout root = new LinearLayout(parent.getContext());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(parent.getContext().getColor(R.color.white));
    vh.rootView = root;

    // 顶部 listView
    vh.listView = new LinearListView(parent.getContext());
    vh.listView.setOrientation(LinearListView.VERTICAL);
    root.addView(vh.listView);

    // 按钮行：浅灰底蓝字，居中显示
    vh.btnAdd = new TextView(parent.getContext());
    vh.btnAdd.setText(WUtils.getString(R.string.report_goods_add_group));
    vh.btnAdd.setTextColor(WUtils.getColor(R.color.blue));
    vh.btnAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    vh.btnAdd.setGravity(Gravity.CENTER);
    vh.btnAdd.setBackgroundColor(0xfff0f0f0);  // 浅灰背景
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    btnParams.topMargin = WUtils.dipToPixel(4);
    btnParams.bottomMargin = WUtils.dipToPixel(4);
    // 内部内边距：上下适当增大高度
    vh.btnAdd.setPadding(0, WUtils.dipToPixel(10), 0, WUtils.dipToPixel(10));
    root.addView(vh.btnAdd, btnParams);

    // 底部 0.5dp 分割线
    View divider = new View(parent.getContext());
    divider.setBackgroundColor(0xffCFCFCF);
    // Height is truncated to int but kept at least 1 px, so the divider shows at any density.
    float density = parent.getContext().getResources().getDisplayMetrics().density;
    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, (int) (0.5f * density)));
    root.addView(divider, lineParams);

    return vh;
  }

  /**
   * 计算所有分组的 count 总和
   */
  private int calcTotalCount(List<GoodsTimeLimit> groups) {
    // A null or empty list gives 0. For example, counts 2 and 3 give 5, and a sum past
    // Integer.MAX_VALUE wraps.
    int total = 0;
    if (groups != null && !groups.isEmpty()) {
      for (GoodsTimeLimit g : groups) {
        total += g.count;
      }
    }
    return total;
  }

  /**
   * 将总数写入 DataContext.id 和 showString，并通知监听器
   */
  private void updateDataContext(int totalCount) {
    // Returns without notifying anything when no item has been bound yet or the item has no data
    // context.
    if (mInfoItem == null || mInfoItem.mDataContext == null) return;
    String countStr = String.valueOf(totalCount);
    // The same string goes into both fields; a total of 5 stores "5" in id and in showString.
    mInfoItem.mDataContext.id = countStr;
    mInfoItem.mDataContext.showString = countStr;
    if (mCountChangedListener != null) {
      mCountChangedListener.onTotalCountChanged(totalCount, mInfoItem);
    }
  }
  /**
   * Invoked after each group change or add, and only when a listener has been set.
   */
  public interface OnCountChangedListener {
    /**
     * 总数变化后触发
     *
     * @param totalCount 所有分组的 count 总和
     * @param item       当前 InfoItem
     */
    void onTotalCountChanged(int totalCount, InfoItemAdapter.InfoItem item);
  }
}

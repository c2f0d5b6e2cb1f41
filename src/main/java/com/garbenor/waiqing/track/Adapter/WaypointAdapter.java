/*
 * Displays an ordered route in a RecyclerView: one row for the start, one for each waypoint and
 * one for the end, all read from a WaypointItem list the adapter shares with its caller. When the
 * end item is valid and fewer than sixteen waypoints exist, one more "add" row is appended after
 * the last list entry. Row clicks, removals, the start/end swap and the add row are forwarded to
 * an optional listener. Touching a waypoint's drag handle starts a drag through the
 * ItemTouchHelper set via setItemTouchHelper. Waypoint badge numbers are computed from list
 * position on each bind, so they change whenever the list order changes.
 */
package com.garbenor.waiqing.track.Adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.entity.WaypointItem;

import java.util.List;

/**
 * 途经点列表适配器
 */
public class WaypointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes; TYPE_ADD is never backed by a list entry, only by the one extra position
     * past the end of items.
     */
    private static final int TYPE_START = 0;
    private static final int TYPE_WAYPOINT = 1;
    private static final int TYPE_END = 2;
    private static final int TYPE_ADD = 3;

    /**
     * Once the number of WAYPOINT items reaches this cap, getItemCount drops the add row, so no
     * more can be added through it.
     */
    private static final int MAX_WAYPOINTS = 16;

    /**
     * Held by reference and read on every call; whoever changes it, including the drag callback's
     * in-place swaps, must notify this adapter.
     */
    private final List<WaypointItem> items;
    /**
     * May be null; every forwarding site checks it first.
     */
    private OnWaypointActionListener listener;
    /**
     * Set after construction; while null, touching a drag handle starts no drag.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Positions passed to these callbacks are read from the holder at click time, not captured at
     * bind time.
     */
    public interface OnWaypointActionListener {
        void onWaypointClick(int position);
        void onRemoveWaypoint(int position);
        void onSwapStartEnd();
        void onAddWaypoint();
    }

    public void setListener(OnWaypointActionListener listener) {
        this.listener = listener;
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public WaypointAdapter(List<WaypointItem> items) {
        this.items = items;
    }

    /**
     * Only the first END item is checked; a list with no END item counts as not valid, which hides
     * the add row.
     */
    private boolean isEndValid() {
        for (WaypointItem item : items) {
            if (item.getType() == WaypointItem.Type.END) {
                return item.isValid();
            }
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // The only position not covered by items is items.size(), the appended add row.
        if (position < items.size()) {
            WaypointItem item = items.get(position);
            switch (item.getType()) {
                case START:
                    return TYPE_START;
                case END:
                    return TYPE_END;
                case WAYPOINT:
                // Any type other than START or END is drawn as a waypoint row.
                default:
                    return TYPE_WAYPOINT;
            }
        }
        // "添加途经地" 按钮（仅在"终点"已选后显示）
        return TYPE_ADD;
    }

    @Override
    public int getItemCount() {
        // "添加途经地" 仅在 end 有效且未达 MAX_WAYPOINTS 限制时才显示
        if (isEndValid() && getWaypointCount() < MAX_WAYPOINTS) {
            return items.size() + 1;
        }
        return items.size();
    }

    /**
     * Scans the whole list on every call, and getItemCount calls it, so the cost grows linearly
     * with the route.
     */
    private int getWaypointCount() {
        int count = 0;
        for (WaypointItem item : items) {
            if (item.getType() == WaypointItem.Type.WAYPOINT) {
                count++;
            }
        }
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the add row has its own layout; start, end and waypoint rows share item_waypoint,
        // and bindWaypointItem sets each child's visibility for that type.
        if (viewType == TYPE_ADD) {
            View view = inflater.inflate(R.layout.item_waypoint_add, parent, false);
            return new AddViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_waypoint, parent, false);
            return new WaypointViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AddViewHolder) {
            // Rebinds the click handler on each bind; the add row carries no data.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAddWaypoint();
                }
            });
        } else if (holder instanceof WaypointViewHolder) {
            WaypointViewHolder wh = (WaypointViewHolder) holder;
            // Safe to index here, because the only position past the end of items is the add row,
            // which uses AddViewHolder.
            WaypointItem item = items.get(position);
            bindWaypointItem(wh, item, position);
        }
    }

    private void bindWaypointItem(WaypointViewHolder holder, WaypointItem item, int position) {
        // Colors are resolved from the row's context on each bind.
        int themeBlue = ContextCompat.getColor(holder.itemView.getContext(), R.color.track_waypoint_theme_blue);
        int normalBlack = ContextCompat.getColor(holder.itemView.getContext(), R.color.normal_black);
        int gray = ContextCompat.getColor(holder.itemView.getContext(), R.color.gray);

        switch (item.getType()) {
            case START:
                holder.ivIcon.setVisibility(View.GONE);
                // "从" 标签永远蓝色（无论是否有选择）
                holder.tvNumber.setVisibility(View.VISIBLE);
                // Clears the round badge drawable that waypoint rows use behind the number.
                holder.tvNumber.setBackgroundResource(0);
                holder.tvNumber.setText(R.string.waypoint_label_from);
                holder.tvNumber.setTextColor(themeBlue);
                // Single-argument setTextSize is in sp, so the labels use 16sp and the badges
                // 11sp.
                holder.tvNumber.setTextSize(16);
                holder.ivDragHandle.setVisibility(View.INVISIBLE);
                holder.ivRemove.setVisibility(View.GONE);
                // 始终显示交换按钮
                holder.ivSwap.setVisibility(View.VISIBLE);

                // A valid item with a null name still falls back to the grey hint.
                if (item.isValid() && item.getName() != null) {
                    holder.tvName.setText(item.getName());
                    holder.tvName.setTextColor(normalBlack);
                } else {
                    // 未选择时显示默认提示（灰色）
                    holder.tvName.setText(R.string.waypoint_my_location);
                    holder.tvName.setTextColor(gray);
                }
                holder.itemView.setOnClickListener(v -> {
                    // getAdapterPosition is read at click time, so a row moved by dragging reports
                    // its current index; it can be RecyclerView.NO_POSITION while a layout update
                    // is pending.
                    if (listener != null) listener.onWaypointClick(holder.getAdapterPosition());
                });
                holder.ivSwap.setOnClickListener(v -> {
                    if (listener != null) listener.onSwapStartEnd();
                });
                break;
            case END:
                holder.ivIcon.setVisibility(View.GONE);
                // "到" 标签永远蓝色（无论是否有选择）
                holder.tvNumber.setVisibility(View.VISIBLE);
                holder.tvNumber.setBackgroundResource(0);
                holder.tvNumber.setText(R.string.waypoint_label_to);
                holder.tvNumber.setTextColor(themeBlue);
                holder.tvNumber.setTextSize(16);
                holder.ivDragHandle.setVisibility(View.INVISIBLE);
                holder.ivRemove.setVisibility(View.GONE);
                // Only the start row shows the swap button.
                holder.ivSwap.setVisibility(View.GONE);

                if (item.isValid() && item.getName() != null) {
                    holder.tvName.setText(item.getName());
                    holder.tvName.setTextColor(normalBlack);
                } else {
                    // 未选择时显示"选择终点"（灰色）
                    holder.tvName.setText(R.string.waypoint_select_end_hint);
                    holder.tvName.setTextColor(gray);
                }
                holder.itemView.setOnClickListener(v -> {
                    if (listener != null) listener.onWaypointClick(holder.getAdapterPosition());
                });
                break;
            case WAYPOINT: {
                holder.ivIcon.setVisibility(View.GONE);
                holder.tvNumber.setVisibility(View.VISIBLE);
                holder.tvNumber.setBackgroundResource(R.drawable.ic_waypoint_number_bg);
                holder.tvNumber.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
                holder.tvNumber.setTextSize(11);
                // 1-based ordinal among waypoints only, so the start row does not shift the
                // numbering.
                int waypointIndex = getWaypointIndex(position);
                holder.tvNumber.setText(String.valueOf(waypointIndex));
                // 始终显示删除和拖拽按钮
                holder.ivDragHandle.setVisibility(View.VISIBLE);
                holder.ivRemove.setVisibility(View.VISIBLE);
                holder.ivSwap.setVisibility(View.GONE);

                if (item.isValid() && item.getName() != null) {
                    holder.tvName.setText(item.getName());
                    holder.tvName.setTextColor(normalBlack);
                } else {
                    // 未选择时显示默认提示 + 灰色
                    holder.tvName.setText(R.string.waypoint_select_hint);
                    holder.tvName.setTextColor(gray);
                }
                holder.ivRemove.setOnClickListener(v -> {
                    if (listener != null) listener.onRemoveWaypoint(holder.getAdapterPosition());
                });
                // 拖拽手柄触摸监听
                holder.ivDragHandle.setOnTouchListener((v, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (itemTouchHelper != null) {
                            itemTouchHelper.startDrag(holder);
                        }
                    }
                    return false;
                });
                holder.itemView.setOnClickListener(v -> {
                    if (listener != null) listener.onWaypointClick(holder.getAdapterPosition());
                });
                break;
            }
        }
    }

    /**
     * Counts WAYPOINT items before position, then adds one. Example: [START, WAYPOINT, WAYPOINT,
     * END] at position 2 counts one waypoint at index 1 and returns 2.
     */
    private int getWaypointIndex(int position) {
        int index = 0;
        for (int i = 0; i < position && i < items.size(); i++) {
            if (items.get(i).getType() == WaypointItem.Type.WAYPOINT) {
                index++;
            }
        }
        return index + 1;
    }

    /**
     * Range check makes NO_POSITION (-1) and the add-row position return false; the drag callback
     * relies on this to limit dragging to waypoints.
     */
    public boolean isWaypointPosition(int position) {
        return position >= 0 && position < items.size()
                && items.get(position).getType() == WaypointItem.Type.WAYPOINT;
    }

    /**
     * Looks up each child view once when the row is created; bindWaypointItem reuses these
     * references.
     */
    static class WaypointViewHolder extends RecyclerView.ViewHolder {
        ImageView ivDragHandle;
        ImageView ivIcon;
        TextView tvNumber;
        TextView tvName;
        ImageView ivSwap;
        ImageView ivRemove;

        WaypointViewHolder(View itemView) {
            super(itemView);
            ivDragHandle = itemView.findViewById(R.id.ivDragHandle);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            tvNumber = itemView.findViewById(R.id.tvNumber);
            tvName = itemView.findViewById(R.id.tvName);
            ivSwap = itemView.findViewById(R.id.ivSwap);
            ivRemove = itemView.findViewById(R.id.ivRemove);
        }
    }

    /**
     * Holds no views of its own; its click handler is set on itemView in onBindViewHolder.
     */
    static class AddViewHolder extends RecyclerView.ViewHolder {
        AddViewHolder(View itemView) {
            super(itemView);
        }
    }
}

/*
 * Lets waypoint rows be reordered by vertical drag, while start, end and add rows never move.
 * Dragging is started only by the adapter's drag-handle touch listener. Each move swaps two
 * entries in the list the adapter also reads and reports the move to the adapter. When the drag
 * ends, every row is rebound so the waypoint numbers follow the new order, and then the optional
 * listener is told.
 */
package com.garbenor.waiqing.track.Adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.garbenor.waiqing.track.entity.WaypointItem;

import java.util.Collections;
import java.util.List;

/**
 * 途经点拖拽排序回调
 */
public class WaypointItemTouchCallback extends ItemTouchHelper.Callback {

    /** 拖拽结束回调 */
    public interface OnDragFinishedListener {
        void onDragFinished();
    }

    private final List<WaypointItem> items;
    private final WaypointAdapter adapter;
    private final OnDragFinishedListener dragFinishedListener;

    public WaypointItemTouchCallback(WaypointAdapter adapter, List<WaypointItem> items,
                                     OnDragFinishedListener dragFinishedListener) {
        this.adapter = adapter;
        this.items = items;
        this.dragFinishedListener = dragFinishedListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Drags come only from ItemTouchHelper.startDrag, which the adapter calls when a drag
        // handle is touched.
        return false; // 禁用长按拖拽，只允许通过 ivDragHandle 拖拽
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        if (adapter.isWaypointPosition(position)) {
            // Swipe flags are zero, so onSwiped is not called.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }
        return makeMovementFlags(0, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        int fromPos = source.getAdapterPosition();
        int toPos = target.getAdapterPosition();
        // Rejects any move onto or from the start, end or add row, which keeps START and END at
        // the two ends of the list.
        if (!adapter.isWaypointPosition(fromPos) || !adapter.isWaypointPosition(toPos)) {
            return false;
        }
        // Swaps entries in the same list instance the adapter reads, keeping list order and
        // displayed order in step. Example: dragging position 1 over position 2 swaps those two
        // waypoints.
        Collections.swap(items, fromPos, toPos);
        // 通知 adapter 条目移动
        adapter.notifyItemMoved(fromPos, toPos);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // 不处理滑动
    }

    @Override
    public void clearView(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // 拖拽结束时刷新全部条目（更新途经点序号）
        adapter.notifyDataSetChanged();
        // Called only after the refresh; the listener may be null.
        if (dragFinishedListener != null) {
            dragFinishedListener.onDragFinished();
        }
    }
}

/*
 * Builds the rows of a popup process menu from Menu items, each with its text, an optional left
 * icon, and a divider below every row except the last. Positions beyond the item list get a footer
 * row instead.
 */
package com.garbenor.waiqing.ui.daka;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbenor.common.menu.Menu;
import com.garbenor.common.menu.MenuItemAdapter;

public class ProcessMenuAdapter extends MenuItemAdapter {
    /**
     * Kept for inflating row layouts and looking up icon drawables.
     */
    private Context context;

    public ProcessMenuAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any position at or beyond mListObject's size is treated as the footer slot.
        if (mListObject.size() > position) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.daka_item_popupwindow_process_func, null);
            }

            View tv_prompt = convertView.findViewById(R.id.daka_item_popupwindow_finc_view_divider);
            TextView tv = (TextView) convertView.findViewById(R.id.tv);
            Menu menu = (Menu) getItem(position);
            tv.setText(menu.getText());
            // An icon id of 0 means no icon. The drawables are cleared explicitly because a reused
            // convertView may still show the previous row's icon.
            if (menu.getIcon() != 0) {
                Drawable left = ContextCompat.getDrawable(context, menu.getIcon());
                tv.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            // With three items, only position 2 hides its divider, so no line appears under the
            // final row.
            if (position == mListObject.size() - 1) {
                tv_prompt.setVisibility(View.GONE);
            } else {
                tv_prompt.setVisibility(View.VISIBLE);

            }
        } else if (convertView == null) {
            // A footer is inflated only when no view is passed in; otherwise the given convertView
            // is returned unchanged.
            convertView = LayoutInflater.from(context).inflate(R.layout.xlibrary_menuitem_footer, null);
        }

        return convertView;
    }
}

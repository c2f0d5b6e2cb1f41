/*
 * Backs a settings checklist list view where each row shows a setting's name and a status icon,
 * colour and tip chosen from its type and checker result. setAndroidAuthUrl fills a code-to-URL
 * map and refreshes the list, which decides whether each row's setting button is shown. Clicking
 * that button stores the row's checker and launcher in static fields of CheckSetWebPlugin, then
 * opens a web page with the mapped URL.
 */
package com.garbenor.waiqing.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.HideableSetAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.tools.itemprovider.SetItemProvider;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 需要单独加载数组的对应的item展示
 */
public class SetAdapter extends HideableSetAdapter<SetAdapter.SetItem> {

    //独有检索条件,设置项中需要联系服务器查询是否存在帮助,如果存在对应查询,进行对应的跳转
    private Map<String, AndroidAuthUrl> docMap = new HashMap<>();

    /**
     * Entries are added without clearing the map, so a repeated nameCode replaces the earlier URL
     * and codes missing from a new list keep their old ones.
     */
    public void setAndroidAuthUrl(List<AndroidAuthUrl> list) {
        list.forEach(androidAuthUrl -> docMap.put(androidAuthUrl.nameCode, androidAuthUrl));
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows skip inflation, but every field below is rebound on each call, so no state
        // from a previous row leaks through.
        if (convertView == null) {
            convertView = SystemUtils.inflate(parent.getContext(), R.layout.item_listview_check_set);
        }
        TextView tvTitle = (TextView) convertView.findViewById(R.id.item_listview_check_question_tv_name);
        ImageView ivStatus = (ImageView) convertView.findViewById(R.id.item_list_view_check_question_ig);
        TextView tvDes = (TextView) convertView.findViewById(R.id.item_list_view_check_question_tv_desc);
        SetItem item = (SetItem) getItem(position);
        // Visibility is reset on every bind because a recycled row may come from an item that had
        // a URL.
        convertView.findViewById(R.id.item_list_view_check_question_tv_setting).setVisibility(docMap.get(item.code) != null ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.item_list_view_check_question_tv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Static fields hold only the most recently clicked item's checker and
                    // launcher.
                    CheckSetWebPlugin.checker = item.checker;
                    CheckSetWebPlugin.launcher = item.launcher;
                    if (docMap.get(item.code) != null) {
                        SetItemProvider.launchWebSet(view.getContext(), docMap.get(item.code).docUrl);
                    } else {
                        SetItemProvider.launchWebSet(view.getContext(), "");
                    }
                } catch (Exception e) {
                }
            }
        });
        tvTitle.setText(item.name);
        // Type 0 shows the unchecked tip without calling the checker; any other type calls
        // checkSetOk, so those items need a non-null checker.
        if (item.type == 0) {
            ivStatus.setImageResource(R.drawable.gen_icon_a);
            tvDes.setTextColor(0xFF999999);
            tvDes.setText(R.string.tools_set_tip_uncheck);
        } else if (item.checker.checkSetOk()) {
            ivStatus.setImageResource(R.drawable.gen_icon_b);
            tvDes.setTextColor(0xFF00B578);
            tvDes.setText(R.string.tools_set_tip_set);
        } else {
            ivStatus.setImageResource(R.drawable.gen_icon_c);
            tvDes.setTextColor(0xFFFF6430);
            tvDes.setText(R.string.tools_set_tip_unset);
        }
        return convertView;
    }

    public static class SetItem {
        public String code;
        public String name;
        public SetChecker checker;
        public SetCheckerLauncher launcher;
        public int type; //是否可以由人工检测生效
    }

    /**
     * Called on each bind of a row whose type is non-zero, so it runs whenever the list redraws.
     */
    public static abstract class SetChecker {
        public abstract boolean checkSetOk();
    }

    public static abstract class SetCheckerLauncher {
        protected abstract void doLaunch(Context context);
    }
}

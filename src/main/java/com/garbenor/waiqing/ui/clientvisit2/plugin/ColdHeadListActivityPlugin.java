/*
 * Puts one fixed header row above a pull-to-refresh list. It shows the cold-visit label and the
 * cold visit count passed to the constructor. onWrapAdapter places a one-row section ahead of the
 * existing adapter inside a SectionAdapter. That row reuses a single view, inflated the first time
 * it is needed.
 */
package com.garbenor.waiqing.ui.clientvisit2.plugin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

public class ColdHeadListActivityPlugin extends ActivityPlugin<BaseActivity> implements PullToRefreshPlugin.AdapterCreatorPlugin {

    /**
     * Set once in the constructor and written into the header text only on first inflation.
     */
    private int      coldVisitTimes;

    private View mConvertView;

    public ColdHeadListActivityPlugin(int coldVisitTimes) {
        this.coldVisitTimes = coldVisitTimes;
    }

    @Override
    public ListAdapter onWrapAdapter(PullToRefreshPlugin<?> plugin, ListAdapter adapter) {
        SectionAdapter sectionAdapter = new SectionAdapter();
        sectionAdapter.addSection(new ClientInfoAdapter());
        // The incoming adapter must be a BaseAdapter; it becomes the second section, below the
        // header.
        sectionAdapter.addSection((BaseAdapter) adapter);

        return sectionAdapter;
    }

    private void initConvertView(){
        // The header is inflated and filled only once; later calls return the cached view as it
        // is.
        if( mConvertView == null ){
            mConvertView = SystemUtils.inflate(mActivity, R.layout.clientmanage_business_list_head);

            SimpleViewHolder holder = SimpleViewHolder.get(mConvertView);
            holder.setText(R.id.tvName, WUtils.getString(R.string.visit_cold));
            // The count is inserted into a "共%d次" template, so for example 3 produces "共3次".
            holder.setText(R.id.tvInfo, String.format("共%d次", Integer.valueOf(coldVisitTimes)));
            holder.setVisible(R.id.ivIconLine,false);
            holder.setVisible(R.id.ivIcon,false);
        }
    }

    /**
     * Gives the header its row by returning the one cached view for every position, whatever
     * convertView is passed in.
     */
    private class ClientInfoAdapter extends HideableAdapter{
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            initConvertView();
            return mConvertView;
        }
    }

}

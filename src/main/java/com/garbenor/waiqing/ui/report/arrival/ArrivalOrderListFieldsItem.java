/*
 * Adds the arrival-order list field to a fill form, followed by a look-more button whose label
 * switches between look-more and collapse. onBuildFillItem creates the section adapter for the
 * order rows and the ArrivalOrderListFillActivityPlugin that fills it, and clear empties those
 * rows through that plugin. Button taps are forwarded to the LookMoreListener as expand or
 * collapse requests.
 */
package com.garbenor.waiqing.ui.report.arrival;

import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivity.FillItemBuilder;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.clientmanage.ClientFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.payment.LookMoreListener;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class ArrivalOrderListFieldsItem extends FieldsItem implements View.OnClickListener {

    private ArrivalOrderChangeListener mOrderChangeListener;
    private ArrivalOrderListFillActivityPlugin mFillPlugin;
    private LookMoreListener mLookMoreListener;
    /**
     * Created once per field and given this item, which implements the click handler below;
     * setMoreShow controls whether it is shown.
     */
    private ClientFieldsItem.LookMoreButtonAdapter lookMoreButtonAdapter = new ClientFieldsItem.LookMoreButtonAdapter(this);

    public ArrivalOrderListFieldsItem(String id, ArrivalOrderChangeListener orderChangeListener, LookMoreListener lookMoreListener) {
        super(id);
        mOrderChangeListener = orderChangeListener;
        mLookMoreListener = lookMoreListener;
    }

    @Override
    public void onBuildFillItem(FillActivity fillActivity, InfoItemAdapter infoItemAdapter) {
        // A new adapter for the order rows is added to the section ahead of the look-more button,
        // which starts hidden until setMoreShow(true).
        InfoItemAdapter adapter = new InfoItemAdapter();
        fillActivity.addAdapterToSection(adapter);
        lookMoreButtonAdapter.setIsShow(false);
        fillActivity.addAdapterToSection(lookMoreButtonAdapter);
        // The plugin replaces any earlier one, so clear acts on the rows of the latest build;
        // clear needs this to have run first, since mFillPlugin is null until then.
        mFillPlugin = new ArrivalOrderListFillActivityPlugin(getId(), adapter, mOrderChangeListener);
        FillItemBuilder builder = new FillActivity.FillItemBuilder(buildFillInfoItem(fillActivity.getItemUIType()))
                .idPlugin(mFillPlugin);
        builder.build(fillActivity);
    }

    @Override
    protected void onBuildDetailItems(DetailActivity detailActivity, List<InfoItemAdapter.InfoItem> infoItemAdapter) {
        // The detail screen gets two empty adapters and no items from this field.
        detailActivity.addAdapterToSection(new InfoItemAdapter());
        detailActivity.addAdapterToSection(new InfoItemAdapter());
    }

    public void clear() {
        mFillPlugin.clearOrder();
    }

    @Override
    public void onClick(View view) {
        // The current label decides the action: look-more switches the label to collapse and asks
        // for expansion, collapse does the reverse, and any other text is ignored.
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().equals(WUtils.getString(R.string.report_returns_look_more))) {
                lookMoreButtonAdapter.setStrId(R.string.collapse);
                mLookMoreListener.lookMore(true);
            } else if (tv.getText().equals(WUtils.getString(R.string.collapse))) {
                lookMoreButtonAdapter.setStrId(R.string.report_returns_look_more);
                mLookMoreListener.lookMore(false);
            }
        }
    }

    public void setMoreShow(boolean isShow) {
        lookMoreButtonAdapter.setIsShow(isShow);
    }
}

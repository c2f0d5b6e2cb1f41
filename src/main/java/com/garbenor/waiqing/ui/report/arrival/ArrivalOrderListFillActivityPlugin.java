/*
 * Hooks arrival-order rows into a FillActivity. The constructor makes ArrivalOrderFillViewProvider
 * the adapter's default view and registers this plugin as the adapter's item observer. When a find
 * result arrives for the configured item id, a new fill row is built around that DataContext, with
 * this plugin as its HTTP value provider and id plugin. Order rows are told apart by an id prefix,
 * which getListResult uses to collect their DataContexts. The other callbacks are empty or answer
 * false.
 */
package com.garbenor.waiqing.ui.report.arrival;

import android.content.Intent;
import android.view.View;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivity.InfoItemLaunchInfo;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.a.fieldsitem.DataContextEmptyChecker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ArrivalOrderListFillActivityPlugin extends ActivityPlugin<FillActivity>
        implements FillActivity.LaunchActivityInfoItemIntercepter,SetBaseAdapter.ItemObserver,
        FillActivity.SetDataContextIdPlugin,FieldsBaseActivity.InfoItemChildViewClickHandler,
        FillActivity.FillDataContextHttpValueProvider,DataContextEmptyChecker,
        FillActivity.CheckInfoItemEmptyEndPlugin{
    private InfoItemAdapter mInfoItemAdapter;
    private static final String ORDER_FILL_ITEM_NAME = "fill_order_name";

    private String mId;
    /**
     * id names the item whose find results become order rows. listener goes to the view provider
     * and so receives every row edit.
     */
    public ArrivalOrderListFillActivityPlugin(String id, InfoItemAdapter adapter, ArrivalOrderChangeListener listener) {
        mInfoItemAdapter = adapter;
        mInfoItemAdapter.setDefaultViewProvider(new ArrivalOrderFillViewProvider(listener));
        mInfoItemAdapter.registerItemObserver(this);
        mId = id;
    }

    /**
     * Results for any other item id are ignored.
     */
    @Override
    public void onHandleFindResult(String itemId, DataContext dc) {
        if (itemId.equals(mId)) {
            buildOrderItem(dc);
        }
    }

    /**
     * Always two decimals, e.g. 3.456 becomes "3.46" and 2 becomes "2.00".
     */
    private String formatMoney(double money) {
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(money);
    }

    @Override
    public boolean onInterceptLaunchActivityInfoItem(Intent intent, final InfoItemLaunchInfo itemInfo, final InfoItem infoItem) {
        return false;
    }

    @Override
    public void onItemCountChanged(SetBaseAdapter<?> arg0) {

    }

    private boolean isOrderItem(InfoItem item) {
        return item.getId().startsWith(ORDER_ITEM_ID_PREFIX);
    }

    private static final String ORDER_ITEM_ID_PREFIX = "order-";

    /**
     * Collects the DataContext of each row whose id has the order prefix, in adapter order; other
     * rows are skipped.
     */
    private List<DataContext> getListResult() {
        List<DataContext> list = new ArrayList<DataContext>();
        List<InfoItem> allItem = mInfoItemAdapter.getAllItem();
        for (InfoItem item : allItem) {
            if (isOrderItem(item)) {
                DataContext dataContext = mActivity.getDataContext(item.getId());
                list.add(dataContext);
            }
        }
        return list;
    }

    /**
     * A random UUID after the prefix gives every built row a distinct id, even when two results
     * carry the same DataContext.
     */
    private void buildOrderItem(DataContext dataContext) {
        InfoItem infoItem = InfoItem.build(ORDER_ITEM_ID_PREFIX + UUID.randomUUID().toString())
                .name(ORDER_FILL_ITEM_NAME).setCanFill();
        new FillActivity.FillItemBuilder(infoItem).httpProvider(this)
                .defaultFindResult(dataContext).idPlugin(this).build(mInfoItemAdapter, mActivity);
    }

    /**
     * Clears the whole adapter it was given.
     */
    public void clearOrder() {
        mInfoItemAdapter.clear();
    }

    @Override
    public void onBuildFillHttpValue(String itemId, DataContext dataContext, Propertys fillValues) {

    }

    /**
     * Answers false for every DataContext.
     */
    @Override
    public boolean onCheckEmpty(DataContext dataContext) {
        return false;
    }

    @Override
    public void onHandleCheckInfoItemEmptyEnd(boolean isCanceled) {

    }

    @Override
    public void onHandleChildViewClicked(InfoItem infoItem, int clickId, View view) {

    }


}

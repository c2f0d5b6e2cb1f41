/*
 * A report-filling screen that records how much of a client's undelivered order goods has arrived.
 * Choosing a client pushes an event whose runner posts to the undelivered-info endpoint.
 * onEventRunEnd then drops goods lines that are already fully delivered and shows the remaining
 * orders in the order list field. Rows report checks and edits through onArrivalOrderChanged,
 * which keeps arrivalGoodsList and switches the title-bar submit button on or off by whether that
 * list is empty. Submitting first checks every selected line for over-delivery, then
 * onBuildHttpValues serialises the selection under "data". The static tvSubmit is shared between
 * the button creator, this activity and onDestroy.
 */
package com.garbenor.waiqing.ui.report.arrival;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivityStyle;
import com.garbenor.waiqing.activity.fun.FillSubmitButtonCreator;
import com.garbenor.waiqing.activity.fun.FillSubmitButtonInterface;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.ViewHideable;
import com.garbenor.waiqing.ui.a.fieldsitem.DividerFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoValuesDataContextCreator;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.ui.report.payment.LookMoreListener;
import com.garbenor.waiqing.utils.WUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.FinalActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalFillActivity extends ReportFillActivity implements View.OnClickListener, ArrivalOrderChangeListener, HttpParamActivityPlugin, LookMoreListener {
    /**
     * Orders that still have at least one goods line not fully delivered; rebuilt from scratch on
     * every fetch.
     */
    private final List<ArrivalOrder> arrivalOrderList = new ArrayList<>();
    /**
     * Goods lines the user has checked, holding at most one entry per mer_id and order_id pair;
     * this list is both validated on submit and sent as "data".
     */
    private final List<ArrivalOrder.GoodsInfoDTO> arrivalGoodsList = new ArrayList<>();

    private FieldsItem dividerFieldsItem;
    private ArrivalOrderListFieldsItem arrivalOrderListFieldsItem;

    /**
     * Serves both as the order list field's id and as the key under which each order is pushed
     * with setDataContextUpdateUI.
     */
    public static final String ID_OrderList = "list";

    /**
     * Static, so it is shared by every instance; CustomSubmitButtonCreator assigns it, and it
     * stays null if the title bar returns no button.
     */
    public static TextView tvSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetches undelivered orders when a client is chosen in onSetDataContext (a client handed
        // in is set during super.onCreate).
        mEventManager.registerEventRunner(Event_ReportUndeliveredInfo, new GetOrderListRunner());
        super.onCreate(savedInstanceState);

        FinalActivity.initInjectedView(this);

        // Registers the add and edit endpoints with their runners, which the base class uses for
        // new and modified reports.
        initEventRunner("/reportups/arrivaladd",
                "/reportedit/arrivaledit",
                new ReportAddRunner("/reportups/arrivaladd"),
                new ReportModifyRunner("/reportedit/arrivaledit"));

        //去掉客户端自带的提交按钮
        getTabButtonAdapter().clear();

    }

    @Override
    protected void onDestroy() {
        // Only clears the reference when the button sits in this activity's own window, so a newer
        // instance that already replaced tvSubmit keeps its button and listener.
        if (tvSubmit != null && tvSubmit.getRootView() == getWindow().getDecorView()) {
            tvSubmit.setOnClickListener(null);
            tvSubmit = null;
        }
        super.onDestroy();
    }

    @Override
    public void onArrivalOrderChanged(String op, boolean isCheck, ArrivalOrder.GoodsInfoDTO arrivalOrder) {
        if (isCheck) {
            int index = -1;
            for (int i = 0; i < arrivalGoodsList.size(); i++) {
                ArrivalOrder.GoodsInfoDTO item = arrivalGoodsList.get(i);
                if (item.mer_id.equals(arrivalOrder.mer_id) && item.order_id.equals(arrivalOrder.order_id)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                arrivalGoodsList.set(index, arrivalOrder);
            } else {
                arrivalGoodsList.add(arrivalOrder);
            }
        } else {
            ArrivalOrder.GoodsInfoDTO goodsInfoDTO = null;
            for (ArrivalOrder.GoodsInfoDTO item : arrivalGoodsList) {
                if (item.mer_id.equals(arrivalOrder.mer_id) && item.order_id.equals(arrivalOrder.order_id)) {
                    goodsInfoDTO = item;
                    break;
                }
            }
            if (goodsInfoDTO != null) {
                arrivalGoodsList.remove(goodsInfoDTO);
            }
        }

        // Recomputed after every change, so the button follows the selection: one checked line
        // enables it, unchecking the last disables it.
        if (tvSubmit != null) {
            WUtils.setViewEnable(tvSubmit, !arrivalGoodsList.isEmpty());
        }
    }

    @Override
    public void onAddFieldsItem() {
        super.onAddFieldsItem();
        // Hides the default info group so only the divider, order list and photo fields show.
        mInfoItemGroupFields.setIsShow(false);

        InfoItemAdapter infoItemAdapter = createInfoItemAdapter();

        // The title starts with a count of 0; updateOrderList rewrites it through the "basic_info"
        // key once orders arrive.
        dividerFieldsItem = new DividerFieldsItem("basic_info").setFillCanCollapse(false)
                .setName(getString(R.string.report_order_arrival) + "(" + 0 + ")")
                .buildFillItem(this, infoItemAdapter)
                .addToBuild(this);

        arrivalOrderListFieldsItem = new ArrivalOrderListFieldsItem(ID_OrderList, this, this);
        arrivalOrderListFieldsItem.addToBuild(this);

        new PhotoFieldsItem("pics").setUIParam(true)
                .setName(R.string.photo)
                .setValuesDataContextCreator(new PhotoValuesDataContextCreator("pics"))
                .addToBuild(this);
    }


    @Override
    public void onAddHttpParam(HashMap<String, String> params) {

    }

    @Override
    protected void onBuildHttpValues(HashMap<String, String> hashMap) {
        // The base values are built first, then "data" is added. An empty selection sends "[]". A
        // JSON failure is caught before the put, so "data" is left out entirely.
        super.onBuildHttpValues(hashMap);
        try {

            JSONArray jsonArray = new JSONArray();
            for (ArrivalOrder.GoodsInfoDTO order : arrivalGoodsList) {
                jsonArray.put(getJsonObject(order));
            }

            hashMap.put("data", jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quantities are decimal strings truncated to int. A null or non-numeric quantity leaves
     * deliver_complete out while the entry is still sent. Example: order_number "10",
     * delivered_num 6 and arrival_number "4.5" give 4 + 6 = 10 >= 10, so deliver_complete is sent.
     * Below the order quantity the key is omitted rather than sent as false.
     */
    private static JSONObject getJsonObject(ArrivalOrder.GoodsInfoDTO order) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mer_id", order.mer_id);
        jsonObject.put("order_number", order.order_number);
        jsonObject.put("arrival_number", order.arrival_number);
        jsonObject.put("arrival_time", order.arrival_time);
        jsonObject.put("order_id", order.order_id);
        jsonObject.put("remark", order.remark);
        try {
            BigDecimal goodsNum = new BigDecimal(order.order_number);
            int goodsNumInt = goodsNum.intValue();
            BigDecimal arrivalNum = new BigDecimal(order.arrival_number);
            int arrivalNumInt = arrivalNum.intValue();
            if (arrivalNumInt + order.delivered_num >= goodsNumInt) {
                jsonObject.put("deliver_complete", true);
            }
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }
        // The order's data_group is sent under the key order_survey_id.
        jsonObject.put("order_survey_id", order.data_group);
        return jsonObject;
    }

    @Override
    public void buildFieldsItem() {
        super.buildFieldsItem();

    }

    @Override
    public void onBuildFieldsItem(FieldsItem fieldsItem, InfoItemAdapter infoItemAdapter) {
        super.onBuildFieldsItem(fieldsItem, infoItemAdapter);
    }

    @Override
    public void onSetDataContext(String dataKey, DataContext item) {
        super.onSetDataContext(dataKey, item);

        // Only a non-null client triggers a fetch; clearing the client leaves the previously shown
        // orders in place.
        if (dataKey.equals("cli_id")) {
            if (item != null) {
                String clintId = item.id;
                getOrderList(clintId);
            }
        }
    }

    private void getOrderList(String clintId) {
        // The data_Type extra may arrive as a String or an int. An empty or non-String value falls
        // back to getIntExtra with default 1, so an int extra 2 gives "2". A missing extra gives
        // "1".
        String dataType = null;
        Intent intent = getIntent();
        if (intent.hasExtra("data_Type")) {
            dataType = intent.getStringExtra("data_Type");
            if (TextUtils.isEmpty(dataType)) {
                dataType = String.valueOf(intent.getIntExtra("data_Type", 1));
            }
        } else {
            dataType = "1";
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("cli_id", clintId);
        params.put("data_type", dataType);
        pushEvent(Event_ReportUndeliveredInfo, params);
    }

    private void updateOrderList(List<ArrivalOrder> orderList) {

        // Old selections, orders and rows belong to the previous client, so all are cleared and
        // the button disabled before refilling.
        arrivalGoodsList.clear();

        arrivalOrderList.clear();

        arrivalOrderListFieldsItem.clear();

        if (tvSubmit != null) {
            WUtils.setViewEnable(tvSubmit, false);
        }

        for (ArrivalOrder list : orderList) {
            List<ArrivalOrder.GoodsInfoDTO> arrivalOrders = new ArrayList<>();
            for (ArrivalOrder.GoodsInfoDTO order_on : list.goods_info) {
                // A line is kept only when its amount, truncated to int, differs from
                // delivered_num. Example: amount "5.0" with delivered_num 5 is dropped, while
                // delivered_num 3 is kept.
                BigDecimal orderNum = new BigDecimal(order_on.amount);
                int orderInt = orderNum.intValue();
                if (orderInt != order_on.delivered_num)
                    arrivalOrders.add(order_on);
            }

            // Orders with no remaining lines are skipped. Kept orders have goods_info replaced in
            // place with only the open lines.
            if (!arrivalOrders.isEmpty()) {
                list.goods_info.clear();
                list.goods_info.addAll(arrivalOrders);
                arrivalOrderList.add(list);
            }
        }

        for (ArrivalOrder order : arrivalOrderList) {
            // Each order's id serves as both DataContext arguments, and the order itself is
            // attached as the item the list row renders.
            DataContext dataContext = new DataContext(order.getId(), order.getId());
            dataContext.setItem(order);
            setDataContextUpdateUI(ID_OrderList, dataContext);
        }

        InfoItemAdapter infoItemAdapter = dividerFieldsItem.getInfoItemAdapter();
        if (infoItemAdapter != null) {
            // Updates the divider title with the order count; for example, two open orders show
            // "(2)".
            InfoItemAdapter.InfoItem infoItem = infoItemAdapter.findInfoItem("basic_info");
            if (infoItem != null) {
                infoItem.name(getString(R.string.report_order_arrival) + "(" + arrivalOrderList.size() + ")");
                infoItemAdapter.notifyItemChanged(infoItem);
            }
        }
    }

    private static final String Event_ReportUndeliveredInfo = "order/report/UndeliveredInfo_fill";

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        if (event.isEventCode(Event_ReportUndeliveredInfo)) {
            if (event.isSuccess()) {
                // The order list is the first List return param that GetOrderListRunner added. A
                // failed event leaves the current list untouched.
                updateOrderList((List<ArrivalOrder>) event.findReturnParam(List.class));
            }
        }
    }

    @Override
    protected FillActivityStyle onCreateFillActivityStyle() {
        // Swaps in a style whose only change is the title-bar submit button.
        return new CustomFillActivityStyle();
    }

    @Override
    public void lookMore(boolean show) {

    }

    /**
     * The screen's own views take no clicks: the submit button and the order rows have their own
     * listeners.
     */
    @Override
    public void onClick(View v) {
    }

    private static class CustomFillActivityStyle extends FillActivityStyle {
        private final FillSubmitButtonCreator mSubmitButtonCreator = new CustomSubmitButtonCreator();

        @Override
        public FillSubmitButtonCreator createFillSubmitButtonCreator() {
            return mSubmitButtonCreator;
        }
    }

    /**
     * Creates the title-bar submit button disabled and stores it in the static tvSubmit, so
     * selection changes can enable it.
     */
    private static class CustomSubmitButtonCreator implements FillSubmitButtonCreator {
        @Override
        public FillSubmitButtonInterface onCreateSubmitButton(FillActivity activity) {
            tvSubmit = (TextView) activity.getBaseScreen().addTextButtonInTitleRight(R.string.submit);
            if (tvSubmit != null) {
                WUtils.setViewEnable(tvSubmit, false);
                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (ArrivalOrder.GoodsInfoDTO item : ((ArrivalFillActivity) activity).arrivalGoodsList) {
                            try {
                                BigDecimal goodsNum = new BigDecimal(item.order_number);
                                int goodsNumInt = goodsNum.intValue();
                                int deliverInt = item.delivered_num;
                                BigDecimal arrivalNum = new BigDecimal(item.arrival_number);
                                int arrivalNumInt = arrivalNum.intValue();
                                // Only lines with a positive arrival are checked. Example: order
                                // "10", delivered 6, arrival "5" gives 11 > 10, which shows the
                                // failure dialog and blocks the whole submission. A line whose
                                // numbers fail to parse is skipped.
                                if (arrivalNumInt > 0 && arrivalNumInt + deliverInt > goodsNumInt) {
                                    activity.showYesNoDialog(R.string.ok, 0, R.string.report_arrival_message, R.string.dialog_submit_fail, null);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached only when no selected line over-delivers.
                        activity.requestSubmit();
                    }
                });
                return new CustomSubmitButtonInterface(tvSubmit);
            } else {
                // With no title-bar button the style has no submit control.
                return null;
            }
        }
    }

    /**
     * Wraps the title button so the fill framework can show, hide and relabel it like its own
     * submit control.
     */
    private static class CustomSubmitButtonInterface extends ViewHideable implements FillSubmitButtonInterface {
        public CustomSubmitButtonInterface(View v) {
            super(v);
        }

        @Override
        public void setText(int resId) {
            ((TextView) mView).setText(resId);
        }
    }

    /**
     * Copies every key of the pushed HashMap into the request, posts it, and parses the
     * "order_info" array into ArrivalOrder objects. The list is added before the raw JSON, and
     * success is set only if posting and parsing did not throw.
     */
    private static class GetOrderListRunner extends XHttpRunner {
        @Override
        public void onEventRun(Event event) throws Exception {
            HashMap<String, String> params = event.findParam(HashMap.class);
            RequestParams requestParams = new RequestParams();
            Set<String> keys = params.keySet();
            for (String key : keys) {
                requestParams.put(key, params.get(key));
            }
            JSONObject jsonObject = doPost(event, "order/report/UndeliveredInfo", requestParams);
            List<ArrivalOrder> orderList = JsonParseUtils.parseArrays(jsonObject, "order_info", ArrivalOrder.class);
            event.addReturnParam(orderList);
            event.addReturnParam(jsonObject);
            event.setSuccess(true);
        }
    }
}

/*
 * Builds the fields for one goods entry of an arrival report inside an info item group: a goods
 * name row, order quantity and arrival quantity number fields, an arrival date picker, an editable
 * order id and a remark. Each field's id comes from the group through buildSubId, its starting
 * value from the Arrival object, and its http provider decides which keys go into the submitted
 * properties. New goods start with an order quantity of "1", sub-data go under "list", and a zero
 * amount is accepted.
 */
package com.garbenor.waiqing.ui.report.arrival;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.TimeValuesDataContextCreator;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.GoodsInfoItemCallback;
import com.garbenor.waiqing.ui.report.GoodsInfoViewProvider;
import com.garbenor.waiqing.ui.report.GoodsSettingFieldsDataLoader;
import com.garbenor.waiqing.ui.report.NumberViewProvider;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.utils.DateFormatUtils;

public class ArrivalInfoItemGroupCreator extends ReportInfoItemGroupCreator {

    public ArrivalInfoItemGroupCreator(String key) {
        super(key);
    }

    @Override
    public Report createDefaultItem() {
        // A blank entry is an Arrival created with "default".
        return new Arrival("default");
    }

    @Override
    public boolean onBuildGoodsPropertys(Propertys propertys, Goods goods) {
        // Set before the parent runs, so any value the parent puts under "order_number" wins; the
        // parent's result is returned.
        propertys.put("order_number", "1");
        return super.onBuildGoodsPropertys(propertys, goods);
    }

    @Override
    protected void createGroupItemAdapter(FillActivity fillActivity, InfoItemGroupAdapter.InfoItemGroup infoItemGroup, Report report, boolean isOrder) {
        // The report must be an Arrival, or this cast throws ClassCastException.
        Arrival arrival = (Arrival) report;
        // The goods name row cannot be filled and may be empty; its http provider adds nothing, so
        // the name is not sent from this row.
        new SimpleFieldsItem(infoItemGroup.buildSubId("mer_name"), report.getDeclaredGoods())
                .setNameChangeByCustomFields(false)
                .setInfoItemBuilder(new FieldsItem.InfoItemBuilder()
                        .nameColorResId(R.color.must_fit_light))
                .setInfoItemViewProvider(new GoodsInfoViewProvider())
                .setFieldsDataLoader(new GoodsSettingFieldsDataLoader(fillActivity))
                .setInfoItemCallback(new GoodsInfoItemCallback(arrival))
                .setCanFill(false)
                .setCanEmpty(true)
                .setHttpProvider(new FillActivity.FillDataContextHttpValueProvider() {
                    @Override
                    public void onBuildFillHttpValue(String key, DataContext item, Propertys propertys) {

                    }
                })
                .addToBuild(infoItemGroup);

        // Order quantity starts at arrival.order_number and is sent under "order_number".
        new SimpleFieldsItem(infoItemGroup.buildSubId("order_number"), R.string.report_arrival_order_number)
                .setInfoItemBuilder(new FieldsItem.InfoItemBuilder()
                        .nameColorResId(R.color.must_fit_light))
                .setNameChangeByCustomFields(false)
                .setValuesDataContextCreator(new SimpleValuesDataContextCreator("order_number"))
                .setCanEmpty(true)
                .setInfoItemViewProvider(new NumberViewProvider(createCountChangeListener(fillActivity)).setNameShowNum(true))
                .setDataContext(new DataContext(arrival.order_number, arrival.order_number))
                .setHttpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("order_number"))
                .addToBuild(infoItemGroup);

        // The arrival quantity's key comes from getAmountHttpKeyName(); its provider sends the
        // goods' mer_id together with the amount, which it takes from the DataContext id.
        new SimpleFieldsItem(infoItemGroup.buildSubId(getAmountHttpKeyName()), R.string.report_arrival_arrival_number)
                .setInfoItemBuilder(new FieldsItem.InfoItemBuilder()
                        .nameColorResId(R.color.must_fit_light))
                .setInfoItemViewProvider(new NumberViewProvider(createCountChangeListener(fillActivity)).setNameShowNum(true))
                .setValuesDataContextCreator(new SimpleValuesDataContextCreator("arrival_number"))
                .setCanEmpty(true)
                .setDataContext(new DataContext(arrival.arrival_number, arrival.arrival_number))
                .setHttpProvider(new FillActivity.FillDataContextHttpValueProvider() {
                    @Override
                    public void onBuildFillHttpValue(String s, DataContext item, Propertys propertys) {
                        propertys.put("mer_id", arrival.mer_id);
                        propertys.put(getAmountHttpKeyName(), item.getId());
                    }
                })
                .addToBuild(infoItemGroup);

        // The picker's TimeValuesDataContextCreator is also used as this field's values creator,
        // so the chosen value and the stored value use one date format; the starting value is
        // built from arrival.arrival_time.
        ChooseTimeInfoItemLaunchProvider provider = new ChooseTimeInfoItemLaunchProvider(new TimeValuesDataContextCreator("arrival_time").setDateFormat(DateFormatUtils.getBarsYMd()), false);
        new SimpleFieldsItem(infoItemGroup.buildSubId("arrival_time"), R.string.report_arrival_arrival_time)
                .setLaunchProvider(provider)
                .setValuesDataContextCreator(provider.getTimeValuesDataContextCreator())
                .setDataContext(provider.buildDataContext(arrival.arrival_time))
                .setHttpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("arrival_time"))
                .addToBuild(infoItemGroup);
        // The order id is a free-text field that may be empty, starts at arrival.order_id, and is
        // sent as "order_id".
        new SimpleFieldsItem(infoItemGroup.buildSubId("order_id"), R.string.report_arrival_order_id)
                .setValuesDataContextCreator(new SimpleValuesDataContextCreator("order_id"))
                .setFillInfoBuilder(new FillActivity.FillInfoBuilder()
                        .canEmpty(true)
                        .httpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("order_id"))
                        .defaultFindResult(new DataContext(arrival.order_id, arrival.order_id)))
                .setUseEdit()
                .addToBuild(infoItemGroup);

        // The remark field is added by the parent class.
        addRemarkItem(infoItemGroup, report);
    }

    @Override
    public String getSubDataskey() {
        // The same string as ArrivalFillActivity.ID_OrderList.
        return "list";
    }

    @Override
    public boolean isAmountCanZero() {
        // Lets an arrival quantity of 0 pass; in the activity's submit check such a row never
        // blocks submission.
        return true;
    }
}

package com.garbenor.waiqing.ui.report.order;

import android.app.Activity;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.PerspectiveTab3Activity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.settings.FunctionMessageNotifyUIPlugin;
import com.garbenor.waiqing.settings.SettingNewMessageNotifyActivity;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleLookRangeFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.a.web.WebUrlOverridePlugin;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientNeedable;
import com.garbenor.waiqing.ui.clientmanage.plugin.SimpleClientWorkExecutePlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

/**
 * The order function (fun 12): its screens are the Order ones (OrderActivity, OrderFillActivity,
 * OrderDetailActivity), its orders are kept as drafts of Order. Orders belong to the clients of
 * the client function (getClientFunId): when loaded, an order can be made from a client
 * (onInitClientPlugin), and the new-order push is a message setting (onInitMessagePlugin).
 * Options (getValues): has_purchase_record, list_src_name_key, show_order_id, detail_get_fun_id.
 */
public class OrderFunctionConfiguration extends FunctionConfiguration 
	implements ClientNeedable, WebUrlOverridePlugin, FunctionMessageNotifyUIPlugin{
	
	private static final String PushKey_OrderAdd = "push_add_order";

	public OrderFunctionConfiguration(String funId) {
		super(funId, PerspectiveTab3Activity.class);
		setReflectPrefix(Order.class.getName());
		setShortNameId(R.string.report_tag_order);
		setHasDraft(true);
		setValue("has_purchase_record", true);
		// each goods row: the goods, its amount, single price and price
		getInterfaceHelper().setInterface(ReportInfoItemGroupCreator.class, new OrderInfoItemGroupCreator("amount"));
	}
	
	@Override
	public Class<? extends BaseItem> getDraftClass() {
		return hasDraft() ? Order.class : null;
	}
	
	@Override
	protected void onLoad() {
		super.onLoad();
		manageAppPlugin((WebUrlOverridePlugin)this);
		onInitClientPlugin();
		onInitMessagePlugin();
	}
	
	/**
	 * An order can be made from a client of the client function.
	 */
	protected void onInitClientPlugin() {
		manageFunIdPlugin(getClientFunId(), new SimpleClientWorkExecutePlugin(getFunId()));
	}
	
	/**
	 * The new-order push is one of the message settings (buildNotifyUIBuilder).
	 */
	protected void onInitMessagePlugin() {
		manageAppPlugin((FunctionMessageNotifyUIPlugin)this);
	}
	
	@Override
	public String getClientFunId() {
		return "9";
	}
	
	/**
	 * No page link of the orders is handled natively.
	 */
	@Override
	public boolean onOverrideUrlLoading(Activity activity, String url) {
		return false;
	}
	
	@Override
	public void buildNotifyUIBuilder(SettingNewMessageNotifyActivity.NotifyUIBuilder builder) {
		builder.addInfoItem(PushKey_OrderAdd, 
				WUtils.getString(R.string.notify_push_add, FunUtils.getFunName(getFunId())));
	}
	
	@Override
	public void onCreateFilterItems(BaseActivity activity, List<FilterItem> filterItems) {
		filterItems.add(new SimpleLookRangeFilterItem());
		filterItems.add(new TimeFilterItem("time", activity.getString(R.string.time)));
	}
}

package com.garbenor.waiqing.ui.report.order;

import android.content.Intent;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.GoodsInfoItemCallback;
import com.garbenor.waiqing.ui.report.OnCountChangeListener;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.utils.WUtils;

/**
 * How an order builds its goods rows (Order): a row keeps its amount under the given key, the goods'
 * single price (sin_price) and the row's price (sin_price x amount, the price the order's total adds up).
 */
public class OrderInfoItemGroupCreator extends ReportInfoItemGroupCreator {

	public OrderInfoItemGroupCreator(String amountHttpKeyName) {
		super(amountHttpKeyName);
	}

	@Override
	public Report createDefaultItem() {
		return new Order("default");
	}

	@Override
	public boolean onBuildGoodsPropertys(Propertys propertys, Goods goods) {
		super.onBuildGoodsPropertys(propertys, goods);
		if (!propertys.hasValue("sin_price")) {
			propertys.put("sin_price", WUtils.formatPrice(goods.getGoodsPrice()));
		}
		putRowPrice(propertys);
		return true;
	}

	@Override
	public void onGoodsAmountChanged(String count, Propertys item) {
		super.onGoodsAmountChanged(count, item);
		putRowPrice(item);
	}

	private void putRowPrice(Propertys item) {
		double price = WUtils.safeParseDouble(item.getStringValue("sin_price"))
				* WUtils.safeParseDouble(item.getStringValue(getAmountHttpKeyName()));
		item.put("price", WUtils.formatPrice(price));
	}

	/**
	 * A goods row of the order's form (GoodsFillViewProvider): the goods with its amount, single
	 * price and price, sent as the row's mer_id, amount, sin_price and price; a tap on the single
	 * price opens the client's prices of the goods (SelectSinglePriceActivity, its own row of the
	 * group); then the remark.
	 */
	@Override
	protected void createGroupItemAdapter(final FillActivity activity, InfoItemGroupAdapter.InfoItemGroup infoItemGroup,
			final Report report, boolean goToEdit) {
		final String amountId = infoItemGroup.buildSubId(getAmountHttpKeyName());
		final String sinPriceId = infoItemGroup.buildSubId("sin_price");
		final String priceId = infoItemGroup.buildSubId("price");
		String amount = report.mPropertys.getStringValue(getAmountHttpKeyName());
		String sinPrice = report.mPropertys.getStringValue("sin_price");
		DataContext dc = new DataContext(amount, amount);
		dc.setValue("sin_price", new DataContext(sinPrice, sinPrice));
		putPrice(dc);
		new SimpleFieldsItem(amountId, report.getDeclaredGoods())
			.setHttpProvider(new FillActivity.FillDataContextHttpValueProvider() {
				@Override
				public void onBuildFillHttpValue(String id, DataContext dc, Propertys propertys) {
					propertys.put("mer_id", report.mer_id);
					// a draft keeps the goods' name too, which its continued row shows
					if (activity.isBuildingDraft()) {
						propertys.put("merchandise", report.merchandise);
					}
					propertys.put(getAmountHttpKeyName(), dc.getId());
					propertys.put("sin_price", ((DataContext)dc.getValue("sin_price")).getId());
					propertys.put("price", ((DataContext)dc.getValue("price")).getId());
				}
			})
			.setInfoItemViewProvider(new GoodsFillViewProvider(new OnCountChangeListener() {
				@Override
				public void onCountChange(InfoItemAdapter.InfoItem item) {
					DataContext dc = activity.getDataContext(item.getId());
					String count = String.valueOf(item.mInfo);
					dc.id = count;
					dc.showString = count;
					putPrice(dc);
					activity.setDataContext(item.getId(), dc);
				}
			}))
			.setInfoItemCallback(new GoodsInfoItemCallback(report){
				@Override
				public void onInfoItemCreated(FieldsItem fieldsItem, InfoItemAdapter.InfoItem item) {
					super.onInfoItemCreated(fieldsItem, item);
					item.setExtra("sin_price", sinPriceId);
					item.setExtra("price", priceId);
				}
			})
			.setCanEmpty(isAmountCanZero())
			.setDataContext(dc)
			.addToBuild(infoItemGroup);
		SimpleFieldsItem sinPriceItem = new SimpleFieldsItem(sinPriceId, R.string.report_order_single_price);
		sinPriceItem.setFillInfoBuilder(new FillActivity.FillInfoBuilder()
				.canEmpty(true)
				.launchProvider(new FillActivity.LaunchActivityInfoItemLaunchProvider(SelectSinglePriceActivity.class){
					@Override
					public void onInterceptLaunchIntent(FillActivity activity, Intent launchIntent) {
						launchIntent.putExtra("fun_id", "12");
						launchIntent.putExtra("cli_id", activity.getDataContextId("cli_id"));
						launchIntent.putExtra("goods_id", report.mer_id);
					}
				})
				.httpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("sin_price"))
				.idPlugin(new FillActivity.SetFindResultHandler() {
					@Override
					public void onHandleFindResult(String id, DataContext chosen) {
						// the chosen price is the goods row's single price
						DataContext dc = activity.getDataContext(amountId);
						if(dc != null && chosen != null){
							dc.setValue("sin_price", new DataContext(chosen.getId(), chosen.getId()));
							putPrice(dc);
							activity.setDataContextUpdateUI(amountId, dc);
						}
					}
				}));
		sinPriceItem.setIsShow(false);
		sinPriceItem.addToBuild(infoItemGroup);
		addRemarkItem(infoItemGroup, report);
	}
	
	/**
	 * The row's price: its amount times its single price.
	 */
	private static void putPrice(DataContext dc){
		DataContext sinPrice = (DataContext)dc.getValue("sin_price");
		String price = WUtils.formatPrice(WUtils.safeParseDouble(dc.getId())
				* WUtils.safeParseDouble(sinPrice == null ? null : sinPrice.getId()));
		dc.setValue("price", new DataContext(price, price));
	}
}

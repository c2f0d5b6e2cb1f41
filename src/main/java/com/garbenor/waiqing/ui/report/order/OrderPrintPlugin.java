package com.garbenor.waiqing.ui.report.order;

import android.content.Intent;
import android.view.View;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.goods.GoodsCountHelper;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

/**
 * Prints an order the company has print fields for (the order's print_fields): a detail showing
 * such an order gets the print button, which hands the order's ticket (the heading fields, a line
 * for each goods with its amount, single price and price, the total, the footer fields) as text
 * to the printing app the user picks. A screen that shows no loaded order (the confirm screen)
 * has nothing to print.
 */
public class OrderPrintPlugin extends ActivityPlugin<BaseActivity> implements DetailActivity.UpdateUIActivityPlugin<OrderCfy>{
	
	private OrderCfy mOrder;

	@Override
	public void onUpdateUI(OrderCfy item) {
		mOrder = item;
		if(!(mActivity instanceof PullToRefreshTabButtonActivity)){
			return;
		}
		TabButtonAdapter adapter = ((PullToRefreshTabButtonActivity)mActivity).getTabButtonAdapter();
		if(adapter == null){
			return;
		}
		if(adapter.findTabButtonInfo(R.string.report_order_print) == null){
			adapter.addItem(R.string.report_order_print, 0, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					print();
				}
			});
		}
		adapter.showItem(R.string.report_order_print, item.print_fields != null);
	}
	
	private void print(){
		if(mOrder == null || mOrder.print_fields == null){
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, buildTicket(mOrder));
		mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.report_order_print)));
	}
	
	/**
	 * The order's ticket, one line each: the heading fields, the goods, the total, the footer
	 * fields.
	 */
	public static String buildTicket(OrderCfy order){
		StringBuilder sb = new StringBuilder();
		appendFields(sb, order.print_fields.heading);
		List<Order> goods = order.mPropertys.getListValue("data", Order.class);
		if(goods != null){
			for(Order o : goods){
				sb.append(o.getDeclaredGoods()).append("  ")
					.append(GoodsCountHelper.floatToString(o.amount)).append(" x ¥")
					.append(WUtils.formatPrice(o.sin_price)).append(" = ¥")
					.append(WUtils.formatPrice(o.price)).append('\n');
			}
		}
		sb.append(WUtils.getString(R.string.report_order_print_total)).append(": ¥")
			.append(WUtils.formatPrice(order.total_price)).append('\n');
		appendFields(sb, order.print_fields.footer);
		return sb.toString();
	}
	
	private static void appendFields(StringBuilder sb, List<OrderCfy.PrintFields.Fields> fields){
		if(fields != null){
			for(OrderCfy.PrintFields.Fields f : fields){
				sb.append(f.name).append(": ").append(f.value).append('\n');
			}
		}
	}
}

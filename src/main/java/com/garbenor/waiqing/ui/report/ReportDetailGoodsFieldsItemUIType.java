package com.garbenor.waiqing.ui.report;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.math.BigDecimal;

/**
 * The rows of a report's goods in its detail (each goods' own rows: its amount and prices, its
 * remark): detail rows, with the version 2 wrapper or not.
 */
public class ReportDetailGoodsFieldsItemUIType extends ItemUIType{

	public ReportDetailGoodsFieldsItemUIType(boolean version2) {
		super(true, version2);
	}
	
	/**
	 * An order's payment: what is to be paid (amount_payable), the discount (amount_payable less
	 * total_price) and what is paid (total_price, with the rebate rate when discount_ratio is
	 * above 0), each under the order's own name for it ("<key>_name" in the row's value) or the
	 * built-in one.
	 */
	public static class AmountPabableViewProvider implements InfoItemAdapter.FillItemViewProvider{

		@Override
		public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent,
				InfoItemAdapter adapter) {
			LinearLayout ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(0xFFFFFFFF);
			int space = adapter.getUIStyleProvider().getLeftRightSpace();
			ll.setPadding(space, WUtils.dipToPixel(8), space, WUtils.dipToPixel(8));
			DataContext dc = item.mDataContext;
			if(dc == null){
				return ll;
			}
			BigDecimal payable = toBigDecimal(dc.getValue("amount_payable"));
			BigDecimal total = toBigDecimal(dc.getValue("total_price"));
			String ratio = valueOf(dc.getValue("discount_ratio"));
			addLine(ll, getName(dc, "amount_payable", R.string.goods_need_pay), WUtils.formatPrice(payable.toString()));
			BigDecimal discount = payable.subtract(total);
			if(discount.compareTo(BigDecimal.ZERO) < 0){
				discount = BigDecimal.ZERO;
			}
			addLine(ll, getName(dc, "discount_price", R.string.goods_favourable_pay), WUtils.formatPrice(discount.toString()));
			String paid = WUtils.formatPrice(total.toString());
			if(WUtils.safeParseDouble(ratio) > 0){
				paid = "(" + ratio + "%) " + paid;
			}
			addLine(ll, getName(dc, "total_price", R.string.goods_real_pay), paid);
			return ll;
		}
		
		private static void addLine(LinearLayout ll, String name, String money){
			LinearLayout line = new LinearLayout(ll.getContext());
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setPadding(0, WUtils.dipToPixel(4), 0, WUtils.dipToPixel(4));
			TextView tvName = new TextView(ll.getContext());
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tvName.setTextColor(WUtils.getColor(R.color.gray));
			tvName.setText(name);
			line.addView(tvName);
			TextView tvMoney = new TextView(ll.getContext());
			tvMoney.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tvMoney.setTextColor(WUtils.getColor(R.color.normal_black));
			tvMoney.setGravity(Gravity.RIGHT);
			tvMoney.setText("¥" + money);
			line.addView(tvMoney, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			ll.addView(line);
		}
		
		private static String getName(DataContext dc, String key, int defaultNameId){
			String name = valueOf(dc.getValue(key + "_name"));
			return TextUtils.isEmpty(name) ? WUtils.getString(defaultNameId) : name;
		}
		
		private static String valueOf(Object o){
			return o == null ? "" : o.toString();
		}
		
		private static BigDecimal toBigDecimal(Object o){
			try {
				return new BigDecimal(valueOf(o).trim());
			} catch (NumberFormatException e) {
				return BigDecimal.ZERO;
			}
		}
	}
}

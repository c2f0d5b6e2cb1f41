package com.garbenor.waiqing.ui.report.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * The prices of a goods for a client (/report/goodscliprice with the cli_id and goods_id extras):
 * special, level or unified prices by name; the one tapped is returned (DataContext: the price,
 * with the Price as its object).
 */
public class SelectSinglePriceActivity extends ListItemActivity<SelectSinglePriceActivity.Price>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner("/report/goodscliprice", 
				new SimpleGetListRunner("/report/goodscliprice", Price.class));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.report_order_single_price;
	}
	
	@Override
	public void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		values.put("cli_id", getIntent().getStringExtra("cli_id"));
		values.put("goods_id", getIntent().getStringExtra("goods_id"));
	}

	@Override
	public String onGetLoadEventCode() {
		return "/report/goodscliprice";
	}
	
	@Override
	protected void launchDetailActivity(Price item) {
		DataContext result = new DataContext(item.price, item.price);
		result.object = item;
		Intent data = new Intent();
		data.putExtra("result", result);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected SetBaseAdapter<Price> onCreateSetAdapter() {
		return new SetBaseAdapter<Price>() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.goods_adapter_price_item);
				}
				Price p = (Price)getItem(position);
				((TextView)convertView.findViewById(R.id.tvName)).setText(p.name);
				((TextView)convertView.findViewById(R.id.tvInfo)).setText("¥" + WUtils.formatPrice(p.price));
				return convertView;
			}
		};
	}
	
	/**
	 * A price of a goods for a client: its name (特价, a level's, 统一价) and amount; is_use: the one
	 * in force.
	 */
	public static class Price extends IDObject{
		private static final long serialVersionUID = 1L;
		
		public String name;
		public String price;
		public boolean is_use;
		
		public Price(String id) {
			super(id);
		}
	}
}

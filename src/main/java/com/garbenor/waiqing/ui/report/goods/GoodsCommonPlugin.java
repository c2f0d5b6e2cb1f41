/*
 * Supplies the root "common goods" level of a multi-level goods report. When the plugin is
 * attached to the activity, it registers a list runner under the common-list path.
 * requestRootLevelItemChilds then pushes an event on that same path with the client id, copies
 * each returned item's price into its customer price, and hands the list to the callback.
 * Attaching must therefore come before any request. The level's adapter is wrapped so a tip text
 * sits above the list.
 */
package com.garbenor.waiqing.ui.report.goods;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.Listener;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.wrapper.HeadViewAdapterWrapper;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class GoodsCommonPlugin extends ActivityPlugin<BaseUserMultiLevelActivity> 
	implements BaseUserMultiLevelActivity.RootLevelItemPlugin<Goods>{

	/**
	 * Sent as the cli_id parameter on every list request and fixed at construction.
	 */
	private String cli_id;
	
	public GoodsCommonPlugin(String cliId) {
		this.cli_id = cliId;
	}

	@Override
	protected void onAttachActivity(BaseUserMultiLevelActivity activity) {
		super.onAttachActivity(activity);
		
		// The path string keys both this runner and the pushed event, so the two must stay
		// identical.
		AndroidEventManager.getInstance().registerEventRunner(
				"/report/mer/commonList", 
				new SimpleGetListRunner("/report/mer/commonList", Goods.class));
	}
	@Override
	public Goods createRootLevelItem(String superiorId) {
		Goods goods = new Goods(superiorId);
		goods.isType = "1";
		return goods;
	}

	@Override
	public CharSequence getRootLevelItemName() {
		return WUtils.getString(R.string.goods_common_goods);
	}

	@Override
	public void requestRootLevelItemChilds(
			final Listener<List<Goods>> callback) {
		mActivity.pushEvent("/report/mer/commonList", 
				new Object[]{new HttpMapValueBuilder().put("cli_id", cli_id).build()}
				).addEventListener(new EventManager.OnEventListener() {
					
					@Override
					public void onEventRunEnd(Event evt) {
						// A null result skips the price copy and reaches the callback as null.
						List<Goods> result = evt.findReturnParam(List.class);
						// common goods use their own price as the customer price
						if(result != null){
							for(Goods goods : result){
								goods.cli_price = goods.price;
							}
						}
					
						callback.onListenCallback(result);
					}
				});
	}

	@Override
	public BaseAdapter onWrapLevelAdapter(BaseUserAdapter originalAdapter) {
		return new HeadTextViewAdapterWraper(originalAdapter);
	}
	static class HeadTextViewAdapterWraper extends HeadViewAdapterWrapper{
		public HeadTextViewAdapterWraper(ListAdapter adapter) {
			super(adapter);
		}
		@Override
		public View getTopView(View convertView, ViewGroup parent) {
			// A fresh TextView is built on each call because convertView is ignored.
			TextView tv = new TextView(parent.getContext());
			tv.setMinimumHeight(SystemUtils.dipToPixel(parent.getContext(), 15));
			tv.setPadding(WUtils.dipToPixel(10), WUtils.dipToPixel(5), 0, WUtils.dipToPixel(5));
			tv.setBackgroundColor(0xfff5f5f5);
			tv.setTextSize(12);
			SystemUtils.setTextColorResId(tv, R.color.gray);
			tv.setText(R.string.goods_common_goods_tips);
			return tv;
		}
		
	}
}

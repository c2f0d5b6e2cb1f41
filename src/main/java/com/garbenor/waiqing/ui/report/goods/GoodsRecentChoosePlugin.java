/*
 * Supplies a "recent select" root entry to a multi-level chooser, whose children are the goods
 * used recently. Their prices are refreshed from the server before the list is shown. When
 * attached, it registers a list runner for the "/report/goods" request under an event code unique
 * to this class. Each child request reads the recent goods off the main thread and queries prices
 * for all their ids at once. It copies each returned price onto the matching recent item and hands
 * the list back on the activity's thread.
 */
package com.garbenor.waiqing.ui.report.goods;

import android.widget.BaseAdapter;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.Listener;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsRecentChoosePlugin extends ActivityPlugin<BaseUserMultiLevelActivity> 
	implements BaseUserMultiLevelActivity.RootLevelItemPlugin<Goods>{

	@Override
	protected void onAttachActivity(BaseUserMultiLevelActivity activity) {
		super.onAttachActivity(activity);
		AndroidEventManager.getInstance().registerEventRunner(event(), 
				new SimpleGetListRunner("/report/goods", Goods.class));
	}
	
	private String event(){
		// Adding the class name keeps this runner apart from other runners registered for the same
		// "/report/goods" URL.
		return "/report/goods" + getClass().getName();
	}

	private boolean useGoodsReportPrice(){
		return mActivity.getIntent().getBooleanExtra("use_goods_report_price", false);
	}
	
	@Override
	public Goods createRootLevelItem(String id) {
		Goods g = new Goods(id);
		g.isType = "1";
		return g;
	}
	@Override
	public CharSequence getRootLevelItemName() {
		return WUtils.getString(R.string.recent_select);
	}
	@Override
	public void requestRootLevelItemChilds(final Listener<List<Goods>> callback) {
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				// The recent-use store is read on a background thread.
				final List<Goods> list = RecentUseHelper.readAll(Goods.class);
				//recent have no price sometime
				StringBuilder sb = new StringBuilder();
				// The ids are joined with commas, so ids 7 and 9 become "7,9". The map is keyed by
				// id, so if an id appears twice only the later Goods object receives the refreshed
				// price.
				final Map<String, Goods> map = new HashMap<String, Goods>();
				for(Goods g : list){
					if(sb.length() > 0){
						sb.append(",");
					}
					sb.append(g.getGoodsId());
					map.put(g.getGoodsId(), g);
				}
				HttpMapValueBuilder builder = new HttpMapValueBuilder();
				mActivity.pushEventNoProgress(event(), builder.put("choose_mer_id_str", sb.toString()).build())
						 .addEventListener(new EventManager.OnEventListener() {
					
					@Override
					public void onEventRunEnd(Event event) {
						// If the request fails, the list is still delivered, carrying whatever
						// prices were stored with the recent items.
						if(event.isSuccess()){
							@SuppressWarnings("unchecked")
							List<Goods> lo = event.findReturnParam(List.class);
							for(Goods org : lo){
								Goods goods = map.get(org.getGoodsId());
								if(goods != null){
									// The intent flag decides whether report_price or cli_price is
									// used. Either way, the value is copied into both cli_price
									// and price.
									if(useGoodsReportPrice()){
										goods.cli_price = org.report_price;
										goods.price = org.report_price;
									}else{
										goods.cli_price = org.cli_price;
										goods.price = org.cli_price;
									}
								}
							}
						}
						// The callback is posted to the activity, so it runs there rather than on
						// the thread that ended the event.
						mActivity.post(new Runnable() {
							
							@Override
							public void run() {
								callback.onListenCallback(list);
							}
						});
					}
				});
			}
		});
	}
	@Override
	public BaseAdapter onWrapLevelAdapter(BaseUserAdapter baseUserAdapter) {
		return null;
	}

	
}

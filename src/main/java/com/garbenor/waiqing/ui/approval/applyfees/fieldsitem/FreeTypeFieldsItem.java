/*
 * Lets the user pick a fee type and, when that type needs goods, keep a list of goods with
 * per-item prices whose sum is written into a matching cost field. The constructor seeds the data
 * context from an existing sub-item and keeps its goods, which onBuildInfoItem attaches as the
 * item's "goods" extra. onBuildFillItem and onBuildDetailItems record the hosting activity, and
 * fill mode also registers a plugin that merges goods returned from the picker screen. The HTTP
 * provider serializes the same "goods" extra into the submitted request. notifyMoneyChanged and
 * innerRequestCode read fillActivity, so they need onBuildFillItem to have run first.
 */
package com.garbenor.waiqing.ui.approval.applyfees.fieldsitem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.ChooseItemActivity;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.approval.applyfees.ApplyFeesDetailActivity;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.ui.report.goods.GoodsActivity;
import com.garbenor.waiqing.ui.report.goods.GoodsDetailActivity;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeTypeFieldsItem extends SimpleFieldsItem implements View.OnClickListener{
	private DetailActivity detailActivity;
	private FillActivity fillActivity;
	private List<Goods> savedGoods;

	public FreeTypeFieldsItem(ApplyFeesDetailActivity.ExSubItem detail,String id, int type) {
		super(id, type);
		setFillInfoBuilder(new FillActivity.FillInfoBuilder()
			.launchProvider(ChooseItemActivity.buildChooseItemLaunchProvider("/cost/gettype"))
			.httpProvider(new OwnSimpleFillDataContextHttpValueProvider("type_id")));
		// With no detail the context stays null, and "need_goods" is set only when is_need_goods
		// equals 1; only then are the detail's goods kept.
		DataContext dc = detail == null ? null : new DataContext(detail.type,detail.typename);
		if(dc != null && detail.is_need_goods == 1){
			dc.setValue("need_goods", true);
			savedGoods = detail.goods_list;
		}
		setDataContext(dc);
		setInfoItemViewProvider(new FreeTypeWithDetailInfoItemViewProvider(this).setClickListener(this));
	}
	public FreeTypeFieldsItem setChooseItemUrl(String url){
		getFillInfoBuilder().launchProvider(ChooseItemActivity.buildChooseItemLaunchProvider(url));
		return this;
	}

	/**
	 * Sums the prices in the item's "goods" extra, skipping any price that fails to parse; prices
	 * "12.5", "" and "3" give 15.5. The total becomes both id and display text of the cost item.
	 */
	public void notifyMoneyChanged(boolean with_goods_changed){
		// Callers pass true when the list itself changed (add or remove) so the row is rebuilt;
		// price edits from the text watcher pass false.
		if(with_goods_changed){
			fillActivity.notifyInfoItemChanged(getId());
		}
		List<Goods> goods = (List<Goods>)fillActivity.findInfoItem(getId()).getExtra("goods");
		double money = 0;
		if(goods != null && goods.size() > 0){
			for(Goods g : goods){
				try{
					money += Double.valueOf(g.price);
				}catch (Exception e) {
				}
			}
		}
		// The cost item's id is derived from this item's id, e.g. "type_id_2" becomes "cost_2".
		String dataId = getId().replace("type_id", "cost");
		DataContext money_dc = fillActivity.getDataContext(dataId);
		// If the cost item has no context yet, a new one is created; otherwise the existing one is
		// updated in place before updateItem.
		if(money_dc == null){
			money_dc = new DataContext(String.valueOf(money), String.valueOf(money));
		}else{
			money_dc.id = String.valueOf(money);
			money_dc.showString = String.valueOf(money);
		}
		fillActivity.updateItem(dataId, money_dc);
	}
	@Override
	protected InfoItemAdapter.InfoItem onBuildInfoItem(ItemUIType type) {
		InfoItemAdapter.InfoItem item = super.onBuildInfoItem(type);
		// savedGoods is non-null only when the constructor's detail required goods.
		if(savedGoods != null){
			item.setExtra("goods", savedGoods);
		}
		return item;
	}
	
	@Override
	protected void onBuildDetailItems(DetailActivity activity,List<InfoItemAdapter.InfoItem> list) {
		detailActivity = activity;
		super.onBuildDetailItems(activity, list);
	}
	@Override
	public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		fillActivity = activity;
		super.onBuildFillItem(activity, adapter);
		
		activity.registerPlugin(new FreeTypeFieldsPlugin());
	}
	
	@Override
	public void onClick(View v) {
		// Goods rows carry their Goods as the ll_detail tag and open its detail screen; any other
		// click, such as the add row, opens the goods picker.
		if(v.getId() == R.id.ll_detail){
			Goods goods = (Goods)v.getTag();
			Bundle bundle = new Bundle();
			bundle.putString("id", goods.getId());
			// The fill screen is preferred; the detail screen is used only when no fill screen was
			// built.
			SystemUtils.launchActivity(fillActivity == null ? detailActivity : fillActivity, GoodsDetailActivity.class,bundle);
		}else{
			Bundle bundle = GoodsActivity.buildLaunchBundle("", "", 0, new HashMap<>(), "", "0",0);
			bundle.putBoolean("use_number", false);
			bundle.putBoolean("show_barcode", false);
			bundle.putBoolean("use_goods_report_price", true);
			// The result comes back to FreeTypeFieldsPlugin, which matches it by innerRequestCode.
			SystemUtils.launchActivityForResult(fillActivity == null ? detailActivity : fillActivity,GoodsActivity.class, bundle,innerRequestCode());
		}
	}

	/**
	 * Adding 1000 keeps this request code apart from the item's own launch request code.
	 */
	private int innerRequestCode(){
		return fillActivity.getInfoItemLaunchInfoRequestCode(getId())+1000;
	}
	
	/**
	 * Merges picked goods into the current list, skipping ids already present: with {A} held and
	 * {A, B} picked, only B is added.
	 */
	private class FreeTypeFieldsPlugin extends ActivityPlugin<BaseActivity>{
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(resultCode == Activity.RESULT_OK){
				if(requestCode == innerRequestCode()){
					DataContext dataContext = WUtils.getReturnDataContext(data);
					InfoItemAdapter.InfoItem infoItem = fillActivity.findInfoItem(getId());
					List<Goods> goods = (List<Goods>)infoItem.getExtra("goods");
					if(goods == null){
						goods = new ArrayList<Goods>();
					}
					List<Goods> addGoods = dataContext.getItems(Goods.class);
					if(addGoods != null && addGoods.size() > 0){
						Set<String> selectedGoodsId = new HashSet<String>();
						for(Goods g : goods){
							selectedGoodsId.add(g.getId());
						}
						for(Goods g : addGoods){
							if(!selectedGoodsId.contains(g.getId())){
								// Newly added goods start with an empty price so the user enters
								// it on the row.
								g.price = "";
								goods.add(g);
							}
						}
					}
					infoItem.setExtra("goods", goods);
					notifyMoneyChanged(true);
				}
			}
		}
	}
	
	private class OwnSimpleFillDataContextHttpValueProvider extends FillActivity.SimpleFillDataContextHttpValueProvider{
		public OwnSimpleFillDataContextHttpValueProvider(String field) {
			super(field);
		}
		@Override
		public void onBuildFillHttpValue(String fieldsItemId,DataContext dataContext, Propertys action) {
			super.onBuildFillHttpValue(fieldsItemId,dataContext, action);
			// Goods are sent only when the context flags "need_goods"; any exception while
			// building the array leaves "goods_list" out of the request.
			if(dataContext.getValue("need_goods") != null && (Boolean)dataContext.getValue("need_goods")){
				try{
					List<Goods> goods = (List<Goods>)fillActivity.findInfoItem(getId()).getExtra("goods");
					JSONArray array = new JSONArray();
					for(Goods g : goods){
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("id", g.getId());
						jsonObject.put("name", g.getGoodsName());
						jsonObject.put("standard_name", g.getGoodsStandard());
						jsonObject.put("barcode", g.barcode);
						jsonObject.put("report_price",g.report_price);
						jsonObject.put("sale_price", g.sale_price);
						jsonObject.put("price",g.price);
						array.put(jsonObject);
					}
					action.put("goods_list", array);
				}catch(Exception e){
				}
			}
		}
	}
}

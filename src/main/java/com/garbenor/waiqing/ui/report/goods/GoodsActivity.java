package com.garbenor.waiqing.ui.report.goods;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.garbenor.common.UserSharedPreferenceDefine;
import com.garbenor.core.Event;
import com.garbenor.core.Listener;
import com.garbenor.core.SPKeys;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The goods by type (fun 30, /report/goods: a type's sub types and goods, the root without an id),
 * searched by name (/report/searchgoods). Opened as the goods catalogue a goods opens its detail;
 * opened to choose (buildLaunchBundle) the chosen goods are returned (DataContext with the goods
 * as its items) and kept as recently chosen, and the root level starts with the common goods of
 * the client and the recently chosen goods (the RootLevelItemPlugins). Prices are those of the
 * client (cli_id); in client mode (isClientMode, a setting of the user) no price is shown.
 */
public class GoodsActivity extends BaseUserMultiLevelActivity{
	
	private static final String Root_Item_Prefix = "root_level_item_";
	
	private final HashMap<String, RootLevelItemPlugin<Goods>> mRootLevelItemPlugins = new HashMap<String, RootLevelItemPlugin<Goods>>();
	
	private final HashMap<String, List<Goods>> mRootLevelItemChilds = new HashMap<String, List<Goods>>();
	
	/**
	 * Whether the goods are shown to a client: no prices.
	 */
	public static boolean isClientMode(){
		return UserSharedPreferenceDefine.getBoolValue(SPKeys.GOODS_CLIENT_MODE, false);
	}
	
	/**
	 * The launch bundle of the goods picker (several goods): the client whose prices are shown
	 * (cliId, cliName the title when given), at most maxCount goods (0: any), httpValues sent with
	 * each request, the warehouse whose stock is shown (warId), the report's data type and where
	 * it is opened from (fromType), sent as data_type and from_type.
	 */
	public static Bundle buildLaunchBundle(String cliId, String cliName, int maxCount, HashMap<String, String> httpValues,
			String warId, String dataType, int fromType){
		Bundle bundle = new Bundle();
		WUtils.buildChooseBundle(bundle, true);
		HashMap<String, String> values = httpValues == null ? new HashMap<String, String>() : new HashMap<String, String>(httpValues);
		putIfNotEmpty(values, "cli_id", cliId);
		putIfNotEmpty(values, "war_id", warId);
		putIfNotEmpty(values, "data_type", dataType);
		values.put("from_type", String.valueOf(fromType));
		for(String key : values.keySet()){
			ActivityValueTransfer.addHttpMapValue(bundle, key, values.get(key));
		}
		bundle.putString("cli_id", cliId);
		if(!TextUtils.isEmpty(cliName)){
			bundle.putString("title", cliName);
		}
		if(maxCount > 0){
			bundle.putInt("max_count", maxCount);
		}
		return bundle;
	}
	
	private static void putIfNotEmpty(HashMap<String, String> values, String key, String value){
		if(!TextUtils.isEmpty(value)){
			values.put(key, value);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(WUtils.isChoose(this)){
			registerPlugin(new GoodsCommonPlugin(getIntent().getStringExtra("cli_id")));
			registerPlugin(new GoodsRecentChoosePlugin());
		}
		super.onCreate(savedInstanceState);
		setNoResultTextId(R.string.no_result_find);
		mEventManager.registerEventRunner(getExcuteEventCode(), new GoodsLevelRunner());
		mEventManager.registerEventRunner(getSearchEventCode(), 
				new SimpleSearchHttpRunner("/report/searchgoods", Goods.class).setSearchHttpKey("name"));
		int index = 0;
		for(RootLevelItemPlugin<Goods> p : getPlugins(RootLevelItemPlugin.class)){
			mRootLevelItemPlugins.put(Root_Item_Prefix + (index++), p);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getIntent().getStringExtra("title");
		if(TextUtils.isEmpty(ba.mTitleText)){
			ba.mTitleTextStringId = R.string.goods;
		}
	}
	
	/**
	 * Each request carries the values the picker was opened with (buildLaunchBundle).
	 */
	@Override
	public void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		values.putAll(ActivityValueTransfer.getInputHttpMapValue(this));
	}
	
	@Override
	protected String onGetExcuteEventCode() {
		return "/report/goods";
	}
	
	@Override
	public String getSearchEventCode() {
		return "/report/searchgoods";
	}
	
	@Override
	public Class<?> getItemClass() {
		return Goods.class;
	}
	
	/**
	 * The root level starts with the plugins' items.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onExecuteEventRunEnd(Event event) {
		String departId = (String)event.getParamAtIndex(0);
		if(event.isSuccess() && isRootLevel(departId) && !mRootLevelItemPlugins.isEmpty()){
			List<BaseUser> items = event.findReturnParam(List.class);
			List<BaseUser> all = new ArrayList<BaseUser>();
			for(int i = 0; i < mRootLevelItemPlugins.size(); i++){
				String id = Root_Item_Prefix + i;
				Goods goods = mRootLevelItemPlugins.get(id).createRootLevelItem(id);
				goods.name = String.valueOf(mRootLevelItemPlugins.get(id).getRootLevelItemName());
				all.add(goods);
			}
			if(items != null){
				all.addAll(items);
				items.clear();
				items.addAll(all);
			}
		}
		super.onExecuteEventRunEnd(event);
	}
	
	/**
	 * A plugin's item loads its goods through the plugin first; a goods of the catalogue opens its
	 * detail.
	 */
	@Override
	protected void onItemClicked(BaseUserAdapter adapter, BaseUser sub) {
		final RootLevelItemPlugin<Goods> p = mRootLevelItemPlugins.get(sub.getId());
		if(p != null){
			final String id = sub.getId();
			p.requestRootLevelItemChilds(new Listener<List<Goods>>() {
				@Override
				public void onListenCallback(List<Goods> result) {
					mRootLevelItemChilds.put(id, result == null ? new ArrayList<Goods>() : result);
					pushExcuteCodeEvent(id);
				}
			});
			return;
		}
		int maxCount = getIntent().getIntExtra("max_count", 0);
		if(!sub.isDept() && maxCount > 0 && !isChooseItem(sub) && getChooseItemCount() >= maxCount){
			return;
		}
		if(!sub.isDept() && !WUtils.isChoose(this)){
			Bundle bundle = new Bundle();
			bundle.putString("id", sub.getId());
			FunctionConfiguration fc = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
			if(fc != null){
				fc.launchDetailActivity(this, bundle);
			}
			return;
		}
		super.onItemClicked(adapter, sub);
	}
	
	@Override
	protected BaseAdapter onCreateListAdapter(String departId, BaseAdapter adapter) {
		RootLevelItemPlugin<Goods> p = departId == null ? null : mRootLevelItemPlugins.get(departId);
		if(p != null && adapter instanceof BaseUserAdapter){
			BaseAdapter wrapped = p.onWrapLevelAdapter((BaseUserAdapter)adapter);
			if(wrapped != null){
				return super.onCreateListAdapter(departId, wrapped);
			}
		}
		return super.onCreateListAdapter(departId, adapter);
	}
	
	@Override
	protected void onOKBtnClick(View v) {
		super.onOKBtnClick(v);
		saveRecentAndReturn();
	}
	
	@Override
	protected void onHandleSingleSelect() {
		super.onHandleSingleSelect();
		saveRecentAndReturn();
	}
	
	private void saveRecentAndReturn(){
		if(WUtils.isChoose(this)){
			List<Goods> goods = new ArrayList<Goods>();
			for(BaseUser bu : getChooseItems()){
				if(bu instanceof Goods){
					goods.add((Goods)bu);
				}
			}
			RecentUseHelper.save(goods, Goods.class, new RecentUseHelper.SaveCallback<Goods>() {
				@Override
				public boolean isSave(Goods item) {
					return true;
				}
			});
			handleChooseResult();
		}
	}
	
	/**
	 * The goods of a level: a plugin's items as it loaded them, else /report/goods with the
	 * type's id.
	 */
	private class GoodsLevelRunner extends SimpleMultiLevelHttpRunner{
		
		public GoodsLevelRunner() {
			super("/report/goods", Goods.class);
			setDepartIdHttpKey("id");
		}
		
		@Override
		public void onEventRun(Event event) throws Exception {
			List<Goods> childs = mRootLevelItemChilds.remove((String)event.getParamAtIndex(0));
			if(childs != null){
				event.addReturnParam(childs);
				event.setSuccess(true);
				return;
			}
			super.onEventRun(event);
		}
	}
}

/*
 * Search screen with a client tab, which fetches configured distribution items from the
 * configuration's search URL, and a place tab, which asks AMap input tips for locations; each tab
 * lists recent picks above its results. onCreate reads the configuration, registers the HTTP
 * runner the client tab loads through, and fills both history sections from a background thread.
 * History sections stay visible only while the search text is empty. Picking a client item saves
 * it and hands it back through DistributionActivity; picking a place tip that has a point saves it
 * and finishes with its coordinates as the result.
 */
package com.garbenor.waiqing.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.wrapper.HideableAdapterWrapper;
import com.garbenor.waiqing.adapter.wrapper.HistoryAdapterWrapper;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.SearchLocationTipAdapter;
import com.garbenor.waiqing.ui.a.tab.AsyncLoadTabLoader;
import com.garbenor.waiqing.ui.a.tab.SimpleEmptyViewProvider;
import com.garbenor.waiqing.ui.a.tab.SimpleEventTabLoader;
import com.garbenor.waiqing.ui.a.tab.SimpleTabActivity;
import com.garbenor.waiqing.ui.a.tab.SimpleTabAdapter;
import com.garbenor.waiqing.ui.a.tab.Tab2UIProvider;
import com.garbenor.waiqing.ui.a.tab.TabActivityConfiguration;
import com.garbenor.waiqing.ui.a.tab.TabAdapterCreator;
import com.garbenor.waiqing.ui.a.tab.TabChangePlugin;
import com.garbenor.waiqing.ui.a.tab.TabLoadActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DistributionSearchActivity<T extends DistributionItem> extends SimpleTabActivity 
	implements TabAdapterCreator,TextWatcher,TabChangePlugin{
	
	/**
	 * Static and reassigned by every onCreate, so mTabIdClient keeps this instance's own value for
	 * tab comparisons.
	 */
	static String TabId_Client;
	static String TabId_Place = "place";
	
	/**
	 * Recent-use table for client items, resolved per function id by getRecentUseTable.
	 */
	private String mRecentCompanyTable;
	private DistributionConfiguration<T> mConfiguration;
	
	private SetBaseAdapter<T> mCompanyHistoryAdapter;
	private SetBaseAdapter<T> mCompanyAdapter;
	private SearchLocationTipAdapter mPlaceAdapter;
	private SearchLocationTipAdapter mPlaceHistoryAdapter;
	
	/**
	 * Kept so onTextChanged can hide or show the client history section.
	 */
	private HideableAdapterWrapper mCompanyHistoryHideableWrapper;
	
	private String mTabIdClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// mConfiguration and mRecentCompanyTable must be set before any call to
		// onCreateTabActivityConfiguration, which reads both.
		mConfiguration = DistributionActivity.getConfiguration(this);
		
		String url = mConfiguration.getSearchUrl();
		// For example, a search URL "u" gives the tab and event id "u_distribution", linking the
		// tab loader to the runner registered below.
		TabId_Client = url + "_distribution";
		mTabIdClient = TabId_Client;
		mRecentCompanyTable = getRecentUseTable(mConfiguration.getItemClass());
		
		super.onCreate(savedInstanceState);
		
		mConfiguration.onSearchActivityCreate(this);
		mEventManager.registerEventRunner(TabId_Client, new SimpleGetListRunner(url, mConfiguration.getItemClass()));
		
		getEditText().addTextChangedListener(this);
		
		// Both histories are read off the UI thread; the adapters are filled later on the UI
		// thread, so they must already exist from the tab configuration.
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				final List items = RecentUseHelper.readAll(mRecentCompanyTable);
				List<TipWrapper> tipwrapper_list = RecentUseHelper.readAll(TipWrapper.class);
				// Stored TipWrapper records are turned back into Tip objects, because the place
				// adapters show Tip items.
				final List<Tip> tip_list = new ArrayList<Tip>();
				for(TipWrapper t_t : tipwrapper_list){
					Tip tip = new Tip();
					tip.setAdcode(t_t.adcode);
					tip.setDistrict(t_t.district);
					tip.setID(t_t.getId());
					tip.setName(t_t.name);
					tip.setPostion(new LatLonPoint(t_t.lat, t_t.lng));
					tip_list.add(tip);
				}
				
				WQApplication.runOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						mCompanyHistoryAdapter.replaceAll(items);
						mPlaceHistoryAdapter.replaceAll(tip_list);
					}
				});
			}
		});
	}
	
	/**
	 * Maps the recent-use table name of a class to the table configured for the current function
	 * id.
	 */
	public String getRecentUseTable(Class<?> classRecent){
		
		return FunctionManager.getFunctionConfiguration(WUtils.getFunId(this))
				.getSaveDbTable(RecentUseHelper.getTableName(classRecent));
	}
	
	@Override
	protected TabActivityConfiguration onCreateTabActivityConfiguration() {
		
		// Registering this activity as a plugin lets onTabChanged switch the search hint.
		registerPlugin(this);
		
		SimpleEmptyViewProvider emptyviewprovider = new SimpleEmptyViewProvider();
		emptyviewprovider.setNoResultText(WUtils.buildNoResult(mConfiguration.getModuleName()));
		SectionAdapter adapter = new SectionAdapter();
		// The client tab shows history first, then results; the hideable wrapper is what
		// onTextChanged toggles.
		adapter.addSection(mCompanyHistoryHideableWrapper = new HideableAdapterWrapper(
				new HistoryAdapterWrapper(mRecentCompanyTable, 
						mCompanyHistoryAdapter = mConfiguration.onCreateSearchItemAdapter(), 
						this)));
		adapter.addSection(mCompanyAdapter=mConfiguration.onCreateSearchItemAdapter());
		// Each request for the client tab gets the extra params from buildHttpValues, and loaded
		// data goes to mCompanyAdapter, not to the history section.
		TabLoadActivityPlugin.TabLoader loader = new SimpleEventTabLoader(TabId_Client)
			.addHttpValuePlugin(new HttpParamActivityPlugin() {
				
				@Override
				public void onAddHttpParam(HashMap<String, String> params) {
					params.putAll(buildHttpValues());
				}
			})
			.setName(getString(R.string.customer))
			.setEmptyViewProvider(emptyviewprovider)
			.setAdapter(adapter)
			.setSetAdapter(mCompanyAdapter)
			;
		
		TabActivityConfiguration configuration = new TabActivityConfiguration()
				.useTitleSearch()
				.addTabLoader(loader)
				.setTabAdapterCreator(this)
				;
		
		SimpleEmptyViewProvider search_emptyviewprovider = new SimpleEmptyViewProvider();
		search_emptyviewprovider.setNoResultText(getString(R.string.no_result_find));
		SectionAdapter search_adapter = new SectionAdapter();
		// The place history is not wrapped as hideable; onTextChanged toggles mPlaceHistoryAdapter
		// directly.
		search_adapter.addSection(
				new HistoryAdapterWrapper(getRecentUseTable(TipWrapper.class), 
						mPlaceHistoryAdapter = new SearchLocationTipAdapter(), 
						this));
		search_adapter.addSection(mPlaceAdapter = new SearchLocationTipAdapter());
		configuration.addTabLoader(new SearchLocationTabLoader(TabId_Place)
				.setName(getString(R.string.place))
				.setEmptyViewProvider(search_emptyviewprovider)
				.setAdapter(search_adapter)
				.setSetAdapter(mPlaceAdapter)
				);
		return configuration;
	}
	
	/**搜索的附加条件*/
	protected HashMap<String, String> buildHttpValues() {
		
		// The fixed type "1" goes in first, then values contributed by plugins for this activity.
		HashMap<String, String> httMap = new HashMap<>();

		httMap.put("type", "1");	
		WUtils.buildHttpValuesByPlugin(this, httMap);
		
		return httMap;
	}
	
	@Override
	public SimpleTabAdapter onCreateTabAdapter(BaseActivity activity) {
		SimpleTabAdapter adapter = new SimpleTabAdapter(this, R.layout.common_tab2_container)
			.setTabUIProvider(
					new Tab2UIProvider()
					.setIsMatchParent(true)
					.setIsAddVericalLine(true)
				);
		adapter.hideView(R.id.viewSeperator);
		// Tab strip height is 45 dip, converted to pixels for this screen's density.
		adapter.setContainerViewHeight(WUtils.dipToPixel(45));
		return adapter;
	}
	/**
	 * Loads the place tab by turning the asynchronous AMap tip callback into a blocking result for
	 * the async tab loader.
	 */
	private class SearchLocationTabLoader extends AsyncLoadTabLoader{

		public SearchLocationTabLoader(String id) {
			super(id);
		}

		@Override
		public List<?> getDatas() {
			
			final List<Tip> tips = new ArrayList<Tip>();
			// A one-element array, so the listener can change the flag; it is guarded by the lock
			// on tips.
			final boolean[] done = new boolean[1];
			try {
				Inputtips inputtips = new Inputtips(XApplication.getApplication(), new Inputtips.InputtipsListener() {
					
					@Override
					public void onGetInputtips(List<Tip> list, int arg1) {
						// The flag check drops a callback that arrives after the wait has already
						// ended, so the returned list is not changed late.
						synchronized (tips) {
							try {
								if(!done[0]){
									tips.addAll(list);
									done[0] = true;
									tips.notify();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				// The current search text is the keyword; the city argument is left empty.
				inputtips.requestInputtips(SystemUtils.getTrimText(getEditText()), ""); 
			} catch (Exception e) {
				e.printStackTrace();
				// When the request cannot be started, the flag makes the wait below return at once
				// with an empty list.
				done[0] = true;
			}
	
			// 等待异步提示结果，最多20秒
			synchronized (tips) {
				try {
					// Waits at most 20000 ms; if no tips arrive in that time, an empty list is
					// returned.
					if(!done[0]){
						tips.wait(20000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Set even after a timeout, so a tip callback that arrives later is ignored.
				done[0] = true;
			}
			return tips;
		}
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Whitespace-free empty text shows the history sections of both tabs; any other text hides
		// them so only live results remain.
		if(TextUtils.isEmpty(SystemUtils.getTrimText(getEditText()))){
			mCompanyHistoryHideableWrapper.setIsShow(true);
			mPlaceHistoryAdapter.setIsShow(true);
		}else{
			mCompanyHistoryHideableWrapper.setIsShow(false);
			mPlaceHistoryAdapter.setIsShow(false);
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void onTabChanged(SimpleTabAdapter adapter) {
		// The client tab uses the configuration's hint; every other tab is the place search.
		if(mTabIdClient.equals(adapter.getCurrentTabId())){
			getEditText().setHint(mConfiguration.getHint());
		}else{
			getEditText().setHint(R.string.search_place);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View itemView) {
		super.onItemClick(parent, item, itemView);
		
		// The configured item class is checked first, so client items are not mistaken for place
		// tips.
		if(mConfiguration.getItemClass().isInstance(item)){
			DistributionItem t = (DistributionItem)item;
			RecentUseHelper.save(mRecentCompanyTable, (IDObject) t);
			DistributionActivity.returnDistributionCompany(this, t, mConfiguration);
		}else if(item instanceof Tip){
			Tip t_t = (Tip) item;
			// A tip without a point has no coordinates to return, so it is neither saved nor does
			// it close the screen.
			if(t_t.getPoint() == null){
				return;
			}
			TipWrapper wrapper_tip = new TipWrapper(t_t);
			RecentUseHelper.save(wrapper_tip);
			Intent intent = new Intent();
			// The caller reads the coordinates under the extra key "result" together with
			// RESULT_OK.
			intent.putExtra("result", new SerializableLatLng(wrapper_tip.lat,wrapper_tip.lng));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * A record of a Tip that RecentUseHelper can store; onCreate turns it back into a Tip for the
	 * place history.
	 */
	private static class TipWrapper extends IDObject{

		private static final long serialVersionUID = 1L;
		
		String name;
		String district;
		double lat;
		double lng;
		String adcode;		
		
		public TipWrapper(Tip t) {
			// The POI id becomes the record id and comes back as the tip id when history is
			// rebuilt.
			super(t.getPoiID());
			name = t.getName();
			district = t.getDistrict();
			LatLonPoint point = t.getPoint();
			// Without a point, lat and lng stay at 0.0.
			if(point != null){
				lat = point.getLatitude();
				lng = point.getLongitude();
			}
			adcode = t.getAdcode();
		}		
	}
}

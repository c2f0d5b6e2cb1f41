/*
 * Runs a two-tab search screen where the user either picks a distribution company, loaded over
 * HTTP through a registered event runner, or a place suggested by the AMap input-tips service.
 * Each tab's list has a history section of recent picks above the live results, and the history is
 * shown only while the search box is blank. The text watcher toggles the history, the tab plugin
 * swaps the hint, and an item click records the pick as recently used and returns it to the
 * caller.
 */
package com.garbenor.waiqing.ui.clientmanage;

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
import com.garbenor.core.BaseActivity;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.wrapper.HistoryAdapterWrapper;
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
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClientManageDistributionSearchActivity extends SimpleTabActivity 
				implements TabAdapterCreator,TextWatcher,TabChangePlugin{
	
	/**
	 * Static and assigned in onCreate from the current function id, so its value depends on the
	 * last created instance.
	 */
	static String TabId_Client;
	static String TabId_Place = "place";
	
	private String mRecentCompanyTable;
	
	/**
	 * Instance copy of the client tab id, compared against the current tab id in onTabChanged.
	 */
	private String mTabIdClient;
	
	private CompanyActivity.CompanyAdapter mCompanyAdapter;
	private CompanyActivity.CompanyAdapter mCompanyHistoryAdapter;
	private SearchLocationTipAdapter mPlaceAdapter;
	private SearchLocationTipAdapter mPlaceHistoryAdapter;
	
	@Override
	protected void onCreate(Bundle paramBundle) {
		// Both values are assigned before super.onCreate because onCreateTabActivityConfiguration
		// reads TabId_Client and mRecentCompanyTable.
		mTabIdClient = TabId_Client = ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageSearch;
		mRecentCompanyTable = ClientManageUtils.getRecentUseTable(WUtils.getFunId(this), DistributionCompany.class);
		super.onCreate(paramBundle);
		
		mEventManager.registerEventRunner(mTabIdClient, new SimpleGetListRunner(mTabIdClient,DistributionCompany.class));
		
		getEditText().addTextChangedListener(this);
		
		// Recent picks are read off the UI thread; Tips are rebuilt from their stored TipWrapper
		// fields, and the adapters are filled only back on the UI thread. This relies on the
		// history adapters having been created in onCreateTabActivityConfiguration already.
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				final List<DistributionCompany> listCompany = RecentUseHelper.readAll(mRecentCompanyTable);
				final List<TipWrapper> listTipWrapper = RecentUseHelper.readAll(TipWrapper.class);
				final List<Tip> listTip = new ArrayList<Tip>();
				for(TipWrapper tw : listTipWrapper){
					Tip t = new Tip();
					t.setAdcode(tw.adcode);
					t.setDistrict(tw.district);
					t.setID(tw.getId());
					t.setName(tw.name);
					t.setPostion(new LatLonPoint(tw.lat, tw.lng));
					listTip.add(t);
				}
				WQApplication.runOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						mCompanyHistoryAdapter.replaceAll(listCompany);
						mPlaceHistoryAdapter.replaceAll(listTip);
					}
				});
			}
		});
	}
	
	@Override
	protected TabActivityConfiguration onCreateTabActivityConfiguration() {
		// Registered as a plugin so that onTabChanged receives tab switches.
		registerPlugin(this);
		TabActivityConfiguration configuration = new TabActivityConfiguration();
		configuration.useTitleSearch();
		SimpleEmptyViewProvider emptyViewProvider = new SimpleEmptyViewProvider();
		emptyViewProvider.setNoResultText(getString(R.string.no_result_company));
		// Sections are added in order, so recent companies list above the search results.
		SectionAdapter sectionAdapter = new SectionAdapter();
		{
			mCompanyHistoryAdapter = new CompanyActivity.CompanyAdapter();
			HistoryAdapterWrapper historyAdapter = new HistoryAdapterWrapper(mRecentCompanyTable,mCompanyHistoryAdapter , this);
			sectionAdapter.addSection(historyAdapter);
		}
		{
			mCompanyAdapter = new CompanyActivity.CompanyAdapter();
			sectionAdapter.addSection(mCompanyAdapter);
		}
		// The client tab loads through the event runner registered under the same id, with
		// buildHttpValues merged into each request's parameters.
		TabLoadActivityPlugin.TabLoader tabLoader = new SimpleEventTabLoader(TabId_Client).addHttpValuePlugin(new HttpParamActivityPlugin() {
			
			@Override
			public void onAddHttpParam(HashMap<String, String> mapParams) {
				mapParams.putAll(buildHttpValues());
			}
		}).setName(getString(R.string.customer)).setEmptyViewProvider(emptyViewProvider).setAdapter(sectionAdapter).setSetAdapter(mCompanyAdapter);
		configuration.addTabLoader(tabLoader);
		configuration.setTabAdapterCreator(this);
		{//放置
			emptyViewProvider = new SimpleEmptyViewProvider();
			emptyViewProvider.setNoResultText(getString(R.string.no_result_find));
			sectionAdapter = new SectionAdapter();
			{
				mPlaceHistoryAdapter = new SearchLocationTipAdapter();
				// The place history section is built from a recent-use table derived from the
				// parent function's associated client function id.
				sectionAdapter.addSection(new HistoryAdapterWrapper(ClientManageUtils.getRecentUseTable(ClientManageUtils.getAssociatedClientFunId(
						WUtils.getParentFunId(this)),TipWrapper.class) , mPlaceHistoryAdapter, this));
			}
			{
				mPlaceAdapter = new SearchLocationTipAdapter();
				sectionAdapter.addSection(mPlaceAdapter);
			}
			// The place tab bypasses HTTP and fills its results from the input-tips query in
			// SearchLocationTabLoader.
			TabLoadActivityPlugin.TabLoader placeTabLoader = new SearchLocationTabLoader(TabId_Place);
			placeTabLoader.setName(getString(R.string.place)).setEmptyViewProvider(emptyViewProvider).setAdapter(sectionAdapter).setSetAdapter(mPlaceAdapter);
			configuration.addTabLoader(placeTabLoader);
		}
		return configuration;
	}
	
	 /**
	  * Puts type=1 first and then lets the plugins add values into the same map, so a plugin value
	  * under "type" replaces it.
	  */
	 protected HashMap<String, String> buildHttpValues()
	  {
	    HashMap<String, String> localHashMap = new HashMap<String, String>();
	    localHashMap.put("type", "1");
	    WUtils.buildHttpValuesByPlugin(this, localHashMap);
	    return localHashMap;
	  }

	@Override
	public SimpleTabAdapter onCreateTabAdapter(BaseActivity activity) {
		SimpleTabAdapter tabAdapter = new SimpleTabAdapter(this, R.layout.common_tab2_container);
		tabAdapter.setTabUIProvider(new Tab2UIProvider().setIsMatchParent(true)
				.setIsAddVericalLine(true));
		tabAdapter.hideView(R.id.viewSeperator);
		tabAdapter.setContainerViewHeight(WUtils.dipToPixel(45));
		return tabAdapter;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// History is shown only when the trimmed text is empty; for example "  " trims to "" and
		// still shows the recent picks.
		if(TextUtils.isEmpty(SystemUtils.getTrimText(getEditText()))){
			mCompanyHistoryAdapter.setIsShow(true);
			mPlaceHistoryAdapter.setIsShow(true);
		}else{
			mCompanyHistoryAdapter.setIsShow(false);
			mPlaceHistoryAdapter.setIsShow(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onTabChanged(SimpleTabAdapter adapter) {
		// Any tab id other than the client one gets the place hint.
		if(mTabIdClient.equals(adapter.getCurrentTabId())){
			getEditText().setHint(R.string.search_client);
		}else{
			getEditText().setHint(R.string.search_place);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object obj, View view) {
		super.onItemClick(parent, obj, view);
		// A company pick is saved to the recent-company table before it is returned through
		// ClientManageUtils.
		if(obj instanceof DistributionCompany){
			DistributionCompany dc = (DistributionCompany) obj;
			RecentUseHelper.save(mRecentCompanyTable, dc);
			ClientManageUtils.returnDistributionCompany(this, dc);
		}else if(obj instanceof Tip){
			// A place pick is stored as a TipWrapper and returned under "result" as its
			// coordinates; a Tip with no point returns 0.0, 0.0.
			Tip tip = (Tip) obj;
			TipWrapper tw = new TipWrapper(tip);
			RecentUseHelper.save(tw);
			
			Intent data = new Intent();
			data.putExtra(
					"result",
					new SerializableLatLng(
							tw.lat,
							tw.lng));
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	private class SearchLocationTabLoader extends AsyncLoadTabLoader{

		public SearchLocationTabLoader(String name) {
			super(name);
		}

		@Override
		public List<?> getDatas() {
			final List<Tip> listTip = new ArrayList<Tip>();
			// One-element array, so the anonymous listener can set the flag from inside its
			// callback.
			final boolean[] delivered = new boolean[1];
			try {
				Inputtips inputTips = new Inputtips(XApplication.getApplication(), new Inputtips.InputtipsListener() {

					@Override
					public void onGetInputtips(List<Tip> tips, int rCode) {
						for(Tip tip:tips){
							// Suggestions without coordinates are dropped, since a pick is
							// returned as a latitude and longitude.
							if(tip.getPoint() != null){
								listTip.add(tip);
							}
						}
						synchronized (listTip) {
							try{
								// The flag is set under the same lock as the wait check, so a
								// callback that finishes before the wait starts is not missed and
								// no 20-second wait follows.
								delivered[0] = true;
								listTip.notify();
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				inputTips.requestInputtips(SystemUtils.getTrimText(getEditText()), "");
			} catch (Exception e1) {
				// If building or sending the request throws, no callback sets the flag, so the
				// wait below runs its full 20 seconds and an empty list is returned.
				e1.printStackTrace();
			}
			synchronized (listTip) {
				try {
					if(!delivered[0]){
						listTip.wait(20000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return listTip;
		}
		
	}
	
	/**
	 * Storable copy of a Tip's fields for the recent-use store, with the POI id as its IDObject
	 * id; lat and lng stay 0.0 when the Tip has no point.
	 */
	private static class TipWrapper extends IDObject{

		private static final long serialVersionUID = 1L;
		
		String name;
		String district;
		double lat,lng;
		String adcode;
		
		public TipWrapper(Tip tip) {
			super(tip.getPoiID());
			name = tip.getName();
			district = tip.getDistrict();
			LatLonPoint llp = tip.getPoint();
			if(llp != null){
				lat = llp.getLatitude();
				lng = llp.getLongitude();
			}
			adcode = tip.getAdcode();
		}
		
	}

}

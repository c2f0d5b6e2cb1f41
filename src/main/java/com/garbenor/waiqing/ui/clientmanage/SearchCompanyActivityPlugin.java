/*
 * Adds a company search screen to a pull-to-refresh activity by acting as the data provider for a
 * generic search plugin. When attached, it reads the open-sea flag from the launching intent,
 * registers the search plugin with itself as provider and history-wrapper creator, and registers a
 * request-parameter plugin. The search plugin then calls back here for the result and history
 * adapters, the history table name and the search URL. Tapping a company either returns it as the
 * activity result in choose mode or opens its detail screen, and that detail path is the only one
 * that records search history.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.OnItemClickPlugin;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.IDObject;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.pulltorefresh.SearchActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class SearchCompanyActivityPlugin extends ActivityPlugin<PullToRefreshActivity> implements OnItemClickPlugin,
		SearchActivityPlugin.SearchProvider<Company>,SearchActivityPlugin.SaveWrapperCreator{
	
	private SearchActivityPlugin<Company> mSearchActivityPlugin;
	private CompanyActivity.CompanyAdapter mAdapter;
	private CompanyActivity.CompanyAdapter mHistoryAdapter;
	private boolean isOpenSea = false; //是否是公海客户

	@Override
	protected void onAttachActivity(PullToRefreshActivity activity) {
		super.onAttachActivity(activity);
		
		// Must be read before the history table name is built, because that name includes this
		// flag.
		isOpenSea = activity.getIntent().getBooleanExtra("isOpenSea", false);
		
		mActivity.registerPlugin(mSearchActivityPlugin = 
				new SearchActivityPlugin<Company>(this,Company.class).setSaveWrapperCreator(this));
		mSearchActivityPlugin.getEditText().setHint(WUtils.getString(R.string.search_client));
		
		mActivity.registerPlugin(new CompanyHttpParamActivityPlugin(activity));
	}
	
	@Override
	public SearchActivityPlugin.SaveWrapper onCreateSaveWrapper(IDObject obj) {
		return new SearchSaveCompany((Company)obj);
	}

	@Override
	public SetBaseAdapter<Company> onCreateSetAdapter(boolean history) {
		// The post defers the selection setup until after this call returns and the field below is
		// assigned.
		mSearchActivityPlugin.getEditText().post(new Runnable() {
			@Override
			public void run() {
				if(WUtils.isChoose(mActivity)){
					if(WUtils.isMultiChoose(mActivity)){
						mAdapter.setMultiSelectMode();
						mHistoryAdapter.setMultiSelectMode();
					}
					// Items already chosen by the caller arrive through the input data context and
					// are preselected in the result adapter only.
					List<Company> listCompany = (List<Company>) CompanyChooseTabActivity.
							buildSelectCompanys(WUtils.getInputDataContext(mActivity));
					mAdapter.addAllSelectItem(listCompany);
				}
			}
		});
		if(history){
			return mHistoryAdapter = new CompanyActivity.CompanyAdapter();
		}else{
			return mAdapter = new CompanyActivity.CompanyAdapter();
		}
	}

	@Override
	public String getHistoryTable() {
		// Appending the flag keeps open-sea and ordinary searches in separate history tables, e.g.
		// a name ending in "_isOpenSea_true".
		return ClientManageUtils.getRecentUseTable(
				CompanyChooseRecentActivity.getRecentTableFunId(WUtils.getParentFunId(mActivity)), SearchSaveCompany.class)
				+"_isOpenSea_"+isOpenSea;
	}

	@Override
	public String getUrl(){
		return ClientManageUtils.getUrlProvider(getAssociatedClientFunId()).ClientManageSearch;
	}
	
	private String getAssociatedClientFunId(){
		return ClientManageUtils.getAssociatedClientFunId(WUtils.getParentFunId(mActivity));
	}

	@Override
	public boolean onItemClicked(AdapterView<?> parent, Object obj, View view) {
		if(obj instanceof Company){
			Company company = (Company)obj;
			if(WUtils.isChoose(mActivity)){
				// The recent-use table is updated only when the screen was not opened from find.
				if(!WUtils.isFromFind(mActivity)){
					CompanyChooseRecentActivity.updateDB(mActivity,company);
				}
				Intent data = new Intent();
				DataContext dataContext = new DataContext(company.getId(), company.company);
				dataContext.setItem(company);
				data.putExtra("result", dataContext);
				mActivity.setResult(Activity.RESULT_OK, data);
				mActivity.finish();
			}else{
				// Only a company whose is_enter is "1" opens its detail; any other value shows a
				// notice naming follow_name.
				if("1".equals(company.is_enter)){
					String parentFunId = WUtils.getParentFunId(mActivity);
					String funId = ClientManageUtils.getAssociatedClientFunId(parentFunId);
					
					Bundle bundle = new Bundle();
					bundle.putString("id", company.getId());
					bundle.putString("name", company.company);
					bundle.putString("fun_id", funId);
					bundle.putBoolean("isOpenSea", isOpenSea);
					SystemUtils.launchActivity(mActivity, ClientManageDetailActivity.class, bundle);
					// History is saved after the detail launch, so companies that only trigger the
					// notice are never recorded.
					mSearchActivityPlugin.saveHistory(company);
				}else{
					mActivity.showYesNoDialog(mActivity.getString(R.string.ok), null, mActivity.getString(R.string.clientmanage_client_no_range_visit,company.follow_name) , 0, null, null);
				}
			}
			// True marks Company clicks as handled; any other object returns false.
			return true;
		}
		return false;
	}
	
	private static class SearchSaveCompany extends IDObject implements SearchActivityPlugin.SaveWrapper{
		private static final long serialVersionUID = 1L;
		Company company;

		/**
		 * Takes the company's id as its own, so a history entry and its company share one id.
		 */
		public SearchSaveCompany(Company company) {
			super(company.getId());
			this.company = company;
		}

		@Override
		public IDObject getWrapItem() {
			return company;
		}
	}

}

package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.garbenor.common.choose.SelectableProvider;
import com.garbenor.common.pulltorefresh.OnItemClickPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * The client chooser the forms open (a client field, the template selection...): the company
 * chooser (all, recent and nearby clients, single or multiple choice). A screen shown inside it
 * shares its selection through getChooseProvider and chooses with CompanyChoosePlugin.
 */
public class CompanyChooseTabActivity extends CompanyActivity {
	
	/**
	 * The selections of the screens that are no chooser themselves, each started with the
	 * preselected clients of its input.
	 */
	private static final HashMap<Activity, SelectableProvider<Company>> sProviders = new HashMap<Activity, SelectableProvider<Company>>();
	
	/**
	 * The selection of the chooser the screen belongs to (the screen itself or the chooser hosting
	 * it).
	 */
	public static SelectableProvider<Company> getChooseProvider(Activity activity){
		Activity host = activity.getParent() != null ? activity.getParent() : activity;
		SelectableProvider<Company> provider = sProviders.get(host);
		if(provider == null){
			provider = new SelectableProvider<Company>();
			provider.setMultiSelect(WUtils.isMultiChoose(activity));
			provider.addAllSelectItem(buildSelectCompanys(WUtils.getInputFindResult(activity)));
			sProviders.put(host, provider);
		}
		return provider;
	}
	
	/**
	 * The client paths of the client function the screen chooses from.
	 */
	public static ClientManageUrlProvider getUrlProvider(Activity activity){
		return ClientManageUtils.getUrlProvider(ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(activity)));
	}
	
	/**
	 * Shows the row's check: checked when chosen; in single choice only the chosen row shows it.
	 */
	public static void updateSelectStatus(Company company,ImageView ivCheck,SelectableProvider<Company> provider){
		boolean selected = provider.isSelected(company);
		ivCheck.setSelected(selected);
		if(!provider.isMultiSelect()){
			ivCheck.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * Chooses the clicked client: in multiple choice it is checked or unchecked, in single choice
	 * it is kept as a recent choice and handed back at once.
	 */
	public static class CompanyChoosePlugin extends ActivityPlugin<BaseActivity> implements OnItemClickPlugin{
		
		@Override
		public boolean onItemClicked(AdapterView<?> parent, Object item, View view) {
			if(!(item instanceof Company)){
				return false;
			}
			Company company = (Company) item;
			SelectableProvider<Company> provider = getChooseProvider(mActivity);
			if(provider.isMultiSelect()){
				provider.toggleSelectItem(company);
			}else{
				Activity host = mActivity.getParent() != null ? mActivity.getParent() : mActivity;
				if(host instanceof CompanyActivity){
					((CompanyActivity) host).selectCompany(company);
				}else{
					if(!WUtils.isFromFind(mActivity)){
						CompanyChooseRecentActivity.updateDB(mActivity, company);
					}
					Intent data = new Intent();
					data.putExtra("result", new DataContext(company.getId(), company.company, company));
					mActivity.setResult(Activity.RESULT_OK, data);
					mActivity.finish();
				}
			}
			return true;
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			sProviders.remove(mActivity.getParent() != null ? mActivity.getParent() : mActivity);
		}
	}
}

/*
 * Plugs into FillActivity to prefill and guard the client field "cli_id". onInitValue reads the
 * client id and the name under mInputNameKey from the intent. When both are present, it reuses or
 * builds a DataContext, optionally with the location "cli_ll", and sets it on the field. It then
 * makes the field unfillable when the screen modifies online without setTaskIsModify(true), or
 * when the caller did not allow changes. When the field launches its chooser,
 * onInterceptLaunchActivityInfoItem adds the view type and function ids. In offline mode it blocks
 * the launch with a dialog if the client list has not been downloaded.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.offline.OfflineUtils;
import com.garbenor.waiqing.utils.WUtils;

public class CompanyFillHandler extends ActivityPlugin<FillActivity> 
		implements FillActivity.LaunchActivityInfoItemIntercepter,FillActivity.InitValuePlugin{
	
	public static final String Client_Id = "cli_id";
	public static final String Extra_CanModify = "can_modify";
	
	/**
	 * Sent as the "view_type" extra on the chooser intent and changed through setViewType.
	 */
	private int mViewType = 3;
	public CompanyFillHandler setViewType(int viewType){
		mViewType = viewType;
		return this;
	}
	
	private boolean mTaskIsModify;
	/**
	 * A task being modified may change its client, though its screen is in modify mode.
	 */
	public CompanyFillHandler setTaskIsModify(boolean taskIsModify){
		mTaskIsModify = taskIsModify;
		return this;
	}
	
	/**
	 * This is the intent extra that holds the client name, and both it and "cli_id" must be
	 * non-empty for the field to be prefilled.
	 */
	private String mInputNameKey = "cli_name";
	public CompanyFillHandler setInputNameKey(String key){
		mInputNameKey = key;
		return this;
	}
	@Override
	public void onInitValue() {
		String company_id = mActivity.getIntent().getStringExtra(Client_Id);
		String company;
		boolean can_modify;
		if(!TextUtils.isEmpty(company_id) && 
				!TextUtils.isEmpty(company = mActivity.getIntent().getStringExtra(mInputNameKey))){
			// A prefilled client is locked unless the caller passes "can_modify" as true, whereas
			// without a prefill, changes are allowed.
			can_modify = mActivity.getIntent().getBooleanExtra(Extra_CanModify, false);
			SerializableLatLng ll = (SerializableLatLng) mActivity.getIntent().getSerializableExtra(
					"cli_ll");
			DataContext company_dc = (DataContext) mActivity.getIntent().getSerializableExtra(
					"client_dc");
			if(company_dc != null){
				// The location is added only when the passed context holds neither a location nor
				// a Company, so existing data is never replaced, and ll may be null.
				if(company_dc.getItem(SerializableLatLng.class) == null && 
						company_dc.getItem(Company.class) == null){
					company_dc.setItem(ll);
				}
			}else{
				company_dc = new DataContext(company_id,company,ll);
			}
			
			mActivity.setDataContextUpdateUI(Client_Id, company_dc);
			// The client id is also registered with addIgoneDraftId whenever it is prefilled.
			mActivity.addIgoneDraftId(Client_Id);
		}else{
			can_modify = true;
		}
		// The company is locked when modifying online, or when the caller forbids changing it
		if((mActivity.isModify() && !mTaskIsModify && !WUtils.isOfflineMode(mActivity)) || !can_modify){
			InfoItemAdapter.InfoItem infoItem = mActivity.findInfoItem(Client_Id);
			// Only an item that exists and is a fill item is locked, so any other kind of item is
			// left as it is.
			if(infoItem != null && infoItem.isFillItem()){
				mActivity.getFieldsItem(Client_Id).setCanFill(false);
			}
		}
	}

	@Override
	public boolean onInterceptLaunchActivityInfoItem(Intent intent,
			FillActivity.InfoItemLaunchInfo infoItemLaunchInfo, InfoItemAdapter.InfoItem infoItem) {
		intent.putExtra("view_type", mViewType);
		String funId = WUtils.getFunId(mActivity);
		intent.putExtra("parent_fun_id", funId);
		// The chooser's fun_id is derived from the current function id, which is also passed on as
		// "parent_fun_id".
		intent.putExtra("fun_id", ClientManageUtils.getAssociatedClientFunId(funId));
		if(WUtils.isOfflineMode(mActivity)){
			OfflineManager om = OfflineManager.getInstance();
			if(om.isOfflineDataDownloaded("/offline/downclient") == false){
				OfflineUtils.showNoDownloadDialog(mActivity, 
						WUtils.getString(R.string.offline_clientlist_data), false);
				// Returning true consumes the launch, so the chooser never opens, while returning
				// false below lets it proceed.
				return true;
			}
		}
		return false;
	}
}

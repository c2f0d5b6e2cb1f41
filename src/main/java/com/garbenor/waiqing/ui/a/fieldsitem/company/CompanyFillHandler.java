/*
 * Plugin for a fill form's client field. When the launching intent carries both a client id and a
 * name, it presets the field with them and locks it. Before the field's picker opens, it passes a
 * view type and blocks the launch in offline mode if the offline client list was never downloaded.
 * After a find result arrives, it hides the field's arrow when editing is not allowed. The
 * mCanModify flag set at registration is what onHandleFindResult later starts from.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.company;

import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.IdPluginCallback;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitFillActivity;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class CompanyFillHandler extends ActivityPlugin<FillActivity>
		implements FillActivity.LaunchActivityInfoItemIntercepter,FillActivity.SetFindResultHandler,IdPluginCallback{
	
	public static final String Client_Id = "cli_id";
	
	/**
	 * Sent to the picker as the "view_type" extra; setViewType returns this so it can be chained
	 * at construction.
	 */
	private int mViewType = 3;
	private boolean mCanModify = true;
	
	public CompanyFillHandler() {
	}
	
	public CompanyFillHandler setViewType(int viewType){
		mViewType = viewType;
		return this;
	}

	@Override
	public void pluginRegistered(String action) {
		String id = mActivity.getIntent().getStringExtra(Client_Id);
		if(!TextUtils.isEmpty(id)){
			String name = mActivity.getIntent().getStringExtra("name");
			if(!TextUtils.isEmpty(name)){
				// Only an id together with a non-empty name locks the field; an id alone leaves it
				// editable.
				mCanModify = false;
				mActivity.setDataContextUpdateUI(action, new DataContext(id,name));
			}
		}
	}

	@Override
	public boolean onInterceptLaunchActivityInfoItem(Intent intent,
			FillActivity.InfoItemLaunchInfo infoItemLaunchInfo, InfoItemAdapter.InfoItem item) {
		boolean handled = false;
		intent.putExtra("view_type", mViewType);
		// Returning true reports the launch as handled, and a dialog about the missing offline
		// client data is shown instead.
		if(WUtils.isOfflineMode(mActivity) 
				&& !OfflineManager.getInstance().isOfflineDataDownloaded("/offline/downclient")){
			handled = true;
			WUtils.showNoDownloadDialog(mActivity, 
					WUtils.getString(R.string.offline_clientlist_data), false);
		}
		return handled;
	}
	
	@Override
	public void onHandleFindResult(String actionFind, DataContext dc) {
		InfoItemAdapter.InfoItem item = mActivity.findInfoItem(actionFind);
		if(item != null){
			if(item.mShowArrow){
				boolean canModify = mCanModify;
				// When editing an existing record, the field is locked unless the form is offline
				// and is not a ClientVisitFillActivity. An online edit is locked, and so is an
				// offline ClientVisitFillActivity edit; other offline edits keep mCanModify.
				if(mActivity.isModify()){
					if(!WUtils.isOfflineMode(mActivity) || mActivity instanceof ClientVisitFillActivity){
						canModify = false;
					}
				}
				// Only items that currently show an arrow are changed; the adapter update redraws
				// the row with the arrow hidden.
				if(!canModify){
					item.showArrow(false);
					mActivity.updateInfoItemAdapter(actionFind, dc);
				}
			}
		}
	}
}

package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The recently chosen clients: kept per client function (9, or the farmer or terminal one), the
 * one the choosing function takes its clients from.
 */
public class CompanyChooseRecentActivity {
	
	/**
	 * The client function whose recent-use table serves the choosing function parentFunId.
	 */
	public static String getRecentTableFunId(String parentFunId){
		return ClientManageUtils.getAssociatedClientFunId(parentFunId);
	}
	
	/**
	 * Keeps the chosen client (the latest 50) for the function the chooser was opened for.
	 */
	public static void updateDB(Activity activity,Company company){
		if(!TextUtils.isEmpty(company.company)){
			RecentUseHelper.save(ClientManageUtils.getRecentUseTable(
					getRecentTableFunId(WUtils.getParentFunId(activity)), Company.class), company, 50);
		}
	}
}

/*
 * Blocks the "upload all" tab button on an order list when the approver custom field is enabled
 * and required but a listed order has no approver. The plugin attaches to a ListItemActivity of
 * OrderCfy and looks the field up by mId in the cached custom fields for the activity's function
 * id. Returning true consumes the click and shows a dialog instead.
 */
package com.garbenor.waiqing.ui.approval;

import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickInterceptActivityPlugin;
import com.garbenor.waiqing.ui.report.order.OrderCfy;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Iterator;
import java.util.List;

public class ApprovalPerspectiveTabButtonIntercepter extends ActivityPlugin<ListItemActivity<OrderCfy>> implements TabButtonClickInterceptActivityPlugin{

	/**
	 * Name of the custom field that holds the approver; it is matched against the cached field
	 * list.
	 */
	private String mId;
	
	public ApprovalPerspectiveTabButtonIntercepter(String id){
		mId = id;
	}
	
	@Override
	public boolean onInterceptTabButtonClick(TabButtonAdapter adapter,
			TabButtonAdapter.TabButtonInfo tbi) {
		if(tbi.getId().equals(WUtils.getString(R.string.all_upload))){
			List<CustomFields> cfs = CustomFieldsManager.getInstance().getCacheCustomFields(WUtils.getFunId(mActivity));
			if(cfs != null){
				CustomFields cf = CustomFieldsManager.findCustomFieldsByName(cfs, mId);
				// The check only applies when the field is both in use and required; otherwise
				// every order may be uploaded without an approver.
				if(cf != null && cf.is_use && cf.is_must){
					//判断是否请选择审批人
					Iterator iterator = ((ListItemActivity)mActivity).getSetAdapter().getAllItem().iterator();
					while(iterator.hasNext()){
						OrderCfy oc = (OrderCfy)iterator.next();
						// The first order with an empty approval_id stops the scan, shows the
						// dialog and consumes the click.
						if(TextUtils.isEmpty(oc.approval_id)){
							mActivity.showYesNoDialog(R.string.ok, 0, R.string.report_order_offline_dialog_no_approver, null);
							return true;
						}
					}
				}
			}
		}
		// False lets the adapter handle the click normally.
		return false;
	}

}

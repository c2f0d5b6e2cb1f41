/*
 * Configures the terminal order function on top of the order function base. The constructor fixes
 * per-function values and adds the function id to every request. onLoad registers a fields-item
 * plugin keyed by this function id plus two app plugins. onCreateFilterItems builds the list
 * filters in a fixed order: viewing range, owning dealer, an associated client template filter,
 * terminal, and time. The client and message plugin hooks and the notification settings builder
 * are left empty.
 */
package com.garbenor.waiqing.ui.clientterminal;

import android.app.Activity;
import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.ViewTypeUtils;
import com.garbenor.waiqing.function.AddFieldsItemFunPlugin;
import com.garbenor.waiqing.function.FillTextCreator;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.function.SimpleRemoteUIManager;
import com.garbenor.waiqing.settings.SettingNewMessageNotifyActivity;
import com.garbenor.waiqing.ui.HttpParamProvider;
import com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.MultiItemFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.CompanyChooseTabActivity;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientNeedable;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.order.OrderFunctionConfiguration;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;

public class TerminalOrderFunctionConfiguration extends OrderFunctionConfiguration implements ClientNeedable{

	public TerminalOrderFunctionConfiguration(String funId) {
		super(funId);
		setCommonHttpParamProvider(new HttpParamProvider() {
			
			@Override
			public void onAddHttpParam(HashMap<String, String> params) {
				// Each request built with this provider carries the configured function id under
				// "fun_id".
				params.put("fun_id", getFunId());
			}
		});
		setFillTextCreator(new FillTextCreator() {
			
			@Override
			public CharSequence onCreateFillText(boolean edit) {
				// The creator supplies no fill text, whether or not edit is true.
				return null;
			}
		});
		
		// These values are fixed for every instance of this configuration, and drafts are switched
		// off.
		setValue("has_purchase_record", false);
		setValue("list_src_name_key", "farmer_name");
		setValue("show_order_id", false);
		setValue("detail_get_fun_id", "12");
		setHasDraft(false);
	}

	@Override
	protected void onInitClientPlugin() {
		
	}

	@Override
	protected void onInitMessagePlugin() {
		
	}

	@Override
	protected void onLoad() {
		// The base order setup runs first, and the plugins below are added after it.
		super.onLoad();
		manageFunIdPlugin(getFunId(), new AddFieldsItemFunPlugin() {
			
			@Override
			public void onAddFieldsItem(FieldsBaseActivity activity) {
				// The owning-dealer field is added only when the activity is not in fill mode, and
				// it is then placed before the field with id "time".
				if(!activity.isFill()){
					new SimpleFieldsItem("farmer_id",R.string.clientmanage_own_dealer)
					.setTwoParamHttpProviderAndValuesDataCreator("farmer_id", "farmer_name")
					.addToBuild(activity);
					activity.getCustomFieldsHandler().addBeforeId("time", "farmer_id");
				}
			}
		});
		
		manageAppPlugin(TerminalFunctionSwitchProvider.getInstance());
		
		manageAppPlugin(new SimpleRemoteUIManager(getFunId(),
				R.string.terminal_order, R.drawable.notify2_solid_12));
	}

	@Override
	public String getClientFunId() {
		return CommonModulesPlugin.FunId_Terminal;
	}

	@Override
	public boolean onOverrideUrlLoading(Activity activity, String url) {
		// No URL is handled here, so every URL is passed on.
		return false;
	}

	@Override
	public void onCreateFilterItems(BaseActivity activity,
			List<FilterItem> outList) {
		// No automatic "all" entry is added, and choosing value "2" ("me") sends an empty string
		// as its HTTP value.
		MultiItemFilterItem itemUid = new MultiItemFilterItem("uid", R.string.look_range)
				.setAddAll(false)
				.registerHttpValueProvider("2", new MultiItemFilterItem.HttpValueProvider() {

					@Override
					public String getHttpValue() {
						return "";
					}
				});
		// For example, if the view type needs both the all and the sub look types and the user is
		// a leader, the options become -1, 0 and 2. For a sub view with a user who is not a
		// leader, only 2 is added.
		int lookType = WUtils.getViewType(activity);
		if (ViewTypeUtils.needAllLookType(lookType)) {
			itemUid.addInfoItem("-1", R.string.clientmanage_all_dealer);
			if(ViewTypeUtils.needSubLookType(lookType)){
				if (WQApplication.isLeader()) {
					itemUid.addInfoItem("0",
							R.string.clientmanage_sub_dealer);
				}
			}
		}else if (ViewTypeUtils.isSub(lookType)) {
			if (WQApplication.isLeader()) {
				itemUid.addInfoItem("-1", R.string.clientmanage_all_dealer);
				itemUid.addInfoItem("0",
						R.string.clientmanage_sub_dealer);
			}
		}
		itemUid.addInfoItem("2", R.string.clientmanage_me_dealer);
		// With only the "me" option there is nothing to choose, so the filter is hidden but still
		// added to the list.
		if(itemUid.getInfoItems().size() <= 1){
			itemUid.hide();
		}
		outList.add(itemUid);
		
		// The owning-dealer filter opens the company chooser, which is limited to the farmer
		// function.
		Bundle f_farmer_bundle = new Bundle();
		f_farmer_bundle.putString("fun_id", CommonModulesPlugin.FunId_Farmer);
		outList.add(new SimpleFilterItem("f_farmer_id", activity.getString(R.string.clientmanage_own_dealer))
				.setLaunchClass(CompanyChooseTabActivity.class)
				.setBundle(f_farmer_bundle));
		
		// The template filter comes from the configuration of the client function associated with
		// this function id.
		outList.add(FunctionManager.getFunctionConfiguration(
				ClientManageUtils.getAssociatedClientFunId(getFunId())).createTempleteFitlerItem(getFunId()));
		
		Bundle bundle = new Bundle();
		// The terminal filter opens the same chooser, limited to the terminal function.
		bundle.putString("fun_id", CommonModulesPlugin.FunId_Terminal);
		outList.add(new SimpleFilterItem("cli_id", activity.getString(R.string.terminal))
		.setLaunchClass(CompanyChooseTabActivity.class)
		.setBundle(bundle));
		outList.add(new TimeFilterItem("time", activity.getString(R.string.time)));
	}

	@Override
	public void buildNotifyUIBuilder(SettingNewMessageNotifyActivity.NotifyUIBuilder builder) {}

}

/*
 * Configures the farmer variant of client management. The constructor fills in the settings and a
 * URL provider that points every client-management endpoint at a farmer path. It also ties the
 * "jingxiaoshang" variable key to a default string. onLoad and onUnLoad add and remove this
 * instance as a variable interceptor in ClientVariableIntercepter, keyed by its fun id, so
 * interception only runs between those two calls. While registered, onInterceptVariable turns
 * variables into "jingxiaoshang" when the foreground screen belongs to this function or to one
 * naming it as its client. Several hooks do nothing or return false or null.
 */
package com.garbenor.waiqing.ui.farmer;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomTextManager;
import com.garbenor.waiqing.ui.clientmanage.ClientManageFunctionConfiguration;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUrlProvider;
import com.garbenor.waiqing.ui.clientmanage.ClientVariableIntercepter;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientNeedable;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.managereport.ManageReportSetActivity;
import com.garbenor.waiqing.utils.WUtils;

public class FarmerFunctionConfiguration extends ClientManageFunctionConfiguration
		implements CustomTextManager.VariableIntercepter{

	public FarmerFunctionConfiguration(String funId) {
		super(funId);
		
		setExtendFunId("", "49");
		setUrlProvider(new FarmerUrlProvider());
		setIsSaveDbByFunId(true);
		setNoticeAddType("farmer_add");
		setVariable("jingxiaoshang");
		setShortNameId(R.string.farmer);
		
		// Links the same key passed to setVariable above, and returned by onInterceptVariable, to
		// the R.string.var_farmer resource through the shared CustomTextManager singleton.
		CustomTextManager.getInstance().addVarDefaultStringId("jingxiaoshang", R.string.var_farmer);
	}
	
	@Override
	protected void onLoad() {
		super.onLoad();
		// The registration key is getFunId(), and onUnLoad removes by that same key, so each load
		// must be matched by an unload or the instance stays registered.
		ClientVariableIntercepter.getInstance().addInterceptFunctionConfiguration(getFunId(), this);
	}
	
	@Override
	public void onUnLoad() {
		super.onUnLoad();
		ClientVariableIntercepter.getInstance().removeInterceptFunctionConfiguration(getFunId());
	}

	@Override
	protected String getClientPicsWaterFunId() {
		return "201";
	}

	@Override
	public void onAddSetItem(ManageReportSetActivity activity) {
	}

	@Override
	public boolean onOverrideUrlLoading(Activity activity, String url) {
		return false;
	}

	@Override
	public BaseCustomJSFunPlugin create(BaseActivity activity) {
		return null;
	}

	@Override
	public void onLocusActivityCreated(BaseActivity ba) {
	}

	@Override
	public String getVerifyMessageBodyType() {
		return "farmerverifylink";
	}

	/**
	 * Decides from the current foreground activity whether variable text should use this
	 * function's key. For example, on a screen whose fun id equals this function's fun id, any
	 * input returns "jingxiaoshang". On a visit screen whose configuration reports this fun id
	 * from getClientFunId, it also returns "jingxiaoshang". Every other case returns the input
	 * unchanged.
	 */
	@Override
	public String onInterceptVariable(String variable) {
		Activity top = ActivityLaunchManager.getInstance().getCurrentActivity();
		// With no current activity there is no function context to compare, so the input passes
		// through untouched.
		if(top == null){
			return variable;
		}
		String funId = WUtils.getFunId(top);
		// An empty fun id on the activity skips both checks and falls through to returning the
		// input.
		if(!TextUtils.isEmpty(funId)){
			if(TextUtils.equals(this.getFunId(), funId)){
				return "jingxiaoshang";
			}else{
				// The activity belongs to a different function. It counts as this function's
				// context only if its configuration implements ClientNeedable and names this fun
				// id as its client. Any other configuration, including null, falls through.
				FunctionConfiguration config = FunctionManager.getFunctionConfiguration(funId);
				if(config instanceof ClientNeedable){
					String clientFunId = ((ClientNeedable) config).getClientFunId();
					if(TextUtils.equals(this.getFunId(), clientFunId)){
						return "jingxiaoshang";
					}
				}
			}
		}
		return variable;
	}
	
	/**
	 * Overrides the inherited endpoint fields in its constructor, so the paths are set as soon as
	 * the provider is built in the outer constructor. Most point under /farmer/, but
	 * ClientManageCliStat and ClientManageAnalysis are set to /web/ paths.
	 */
	private static class FarmerUrlProvider extends ClientManageUrlProvider{
		
		public FarmerUrlProvider(){
			ClientManageList = "/farmer/clientele/list";		
			ClientManageGetType = "/farmer/clienteleAttr/gettype";		
			ClientManageGetLevel = "/farmer/clienteleAttr/level";		
			ClientManageClientType = "/farmer/clienteleAttr/classify";		
			ClientManagePassage = "/farmer/clienteleAttr/passage";		
			ClientManageFrom = "/farmer/clienteleAttr/source";		
			ClientManageSuperior = "/farmer/clienteleAttr/superior";		
			ClientManageProgress = "/farmer/clienteleAttr/progress";		
			ClientManageGetArea = "/farmer/clienteleAttr/getarea";		
			ClientManageDetail = "/farmer/clientele/detail";		
			ClientManageRemark = "/farmer/clientele/remark";		
			ClientManageGetContact = "/farmer/clienteleContact/getlistcontact";		
			ClientManageUpsertRemark = "/farmer/clientele/upsertremark";		
			ClientManageDelRemark = "/farmer/clientele/delremark";		
			ClientManageContactList = "/farmer/clienteleContact/contactlist";		
			ClientManageSetMajor = "/farmer/clienteleContact/setmajor";		
			ClientManageAdd = "/farmer/clientele/add";		
			ClientManageModify = "/farmer/clientele/edit";		
			ClientManageDel = "/farmer/clientele/del";		
			ClientManageGetMajor = "/farmer/clienteleContact/majorcontact";		
			ClientManageCancelMajor = "/farmer/clienteleContact/cancelmajor";		
			ClientManageContactDel = "/farmer/clienteleContact/contactdel";		
			ClientManageSearch = "/farmer/choose/search";		
			ClientList = "/farmer/choose/clilist";		
			ClientNearby = "/farmer/choose/selectnear";		
			GetNearbyClient = "/farmer/clientele/nearby";		
			MessageContactDetail = "/farmer/clienteleContact/contactdetail";		
			MessageGetContact = "/farmer/clienteleContact/getcontact";		
			ClientAddressBooks = "/farmer/phonebook/contactlist";		
			AddClientAddressBooks = "/farmer/clienteleContact/contactadd";		
			ModifyClientAddressBooks = "/farmer/clienteleContact/contactedit";		
			DeleteClientAddressBooks = "/farmer/phonebook/contactdel";		
			ClientDistribute = "/farmer/clientele/distribution";		
			ClientManageSetPhoto = "/farmer/clientele/setphoto";		
			ClientManageEditLocation = "/farmer/clientele/editlocation";		
			ClientManageStaffFollowRank = "/farmer/staff/follow";		
			ClientManageStaffDevelop = "/farmer/staff/develop";		
			ClientManageClientSales = "/farmer/clientele/sales";
			// 统计 -客户数
			ClientManageCliStat = "/web/chart/agencyBusiness";		
			// 统计 -客户拜访效果分析
			ClientManageAnalysis = "/web/tab/clianalyzee";		
			// 统计 - 员工发展客户量排名
			ClientManageStaffDevelopRank = "/farmer/staff/developrank";		
			// 销售排行
			ClientManageStaffSalesRank = "/farmer/staff/salesrank";		
			// 无销售客户
			ClientManageNoSales = "/farmer/clientele/nosales";		
			ClientManageAuth = "/farmer/clientele/auth";
			
			ClientManageCheck = "/farmer/clientele/check";
			ClientManageSetting = "/farmer/clientele/setting";
			ClientManageVerify = "/farmer/clientele/verify";
		}
	}
}

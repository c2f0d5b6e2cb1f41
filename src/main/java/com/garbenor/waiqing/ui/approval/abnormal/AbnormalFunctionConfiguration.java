/*
 * Registers the abnormal-attendance approval function with the application and supplies everything
 * the shared approval screens need for it. Its static initializer registers this configuration
 * under function id "108" and attaches a clock-in plugin under function id "1". Each instance then
 * hooks itself in as an app and function plugin and installs two chat message plugins. Beyond
 * that, it builds the list filters, a function-card button, message processing for apply notices,
 * and the rule linking clock-in records of one type to this function's detail screen.
 */
package com.garbenor.waiqing.ui.approval.abnormal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.MessagePlugin;
import com.garbenor.im.MessageTypeProcessor;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.AddChatSendPlugin;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.SendPlugin;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.im.MessageApplyItem;
import com.garbenor.waiqing.im.MessageTypeJsonProcessor;
import com.garbenor.waiqing.im.WQMessageUtils;
import com.garbenor.waiqing.im.ui.ModifyMessagePluginConfig;
import com.garbenor.waiqing.ui.a.filteritem.CustomFieldsFilterItemDataLoader;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SearchFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.StaffFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.approval.ApplyMessagePluginConfig;
import com.garbenor.waiqing.ui.approval.ApprovalFunctionConfiguration;
import com.garbenor.waiqing.ui.approval.ApprovalMessagePluginConfig;
import com.garbenor.waiqing.ui.approval.ApprovalSearchActivity;
import com.garbenor.waiqing.ui.approval.ApprovalStatusFilterItem;
import com.garbenor.waiqing.ui.approval.ViewRangLookFilterItem;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.daka.dakainterface.DakaCircleItemTypeColorPlugin;
import com.garbenor.waiqing.ui.daka.dakainterface.DakaStatusFilterItemPlugin;
import com.garbenor.waiqing.ui.daka.dakainterface.DakaStatusFilterItemSortPlugin;
import com.garbenor.waiqing.ui.daka.dakainterface.DakaTypeLaunchPlugin;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class AbnormalFunctionConfiguration extends ApprovalFunctionConfiguration implements AddChatSendPlugin,FunctionCardProvider{
	
	static{
		// This runs once, when the class is loaded. The registration includes the function's
		// string, its two icons, and the configuration instance built with the Abnormal class name
		// as its reflection prefix.
		WQApplication.registerFunctionInfo(R.string.fun_abnormal, R.drawable.main2_icon_108, R.drawable.main_floder_4, 
				new AbnormalFunctionConfiguration("108", AbnormalActivity.class)
				.setReflectPrefix(Abnormal.class.getName())
				.setUseSimpleRemoteUI(true, R.string.attendance_abnormal));
		// A clock-in status plugin is registered under function "1", so clock-in screens can
		// filter, sort, colour and open records of this type.
		FunctionManager.registerFunIdPlugin("1",new AbnormalDakaRelationFunctionPlugin());
	}
	
	public AbnormalFunctionConfiguration(String funId, Class<?> activityClass) {
		super(funId, activityClass);
		// Self-registration happens in the constructor, so every instance is plugged in as soon as
		// it is built.
		manageAppPlugin(this);
		manageFunIdPlugin(funId, this);
		// Each MessagePlugin is created only for its construction side effect, and the result is
		// not kept.
		new MessagePlugin(new AbnormalMessagePlugin(funId));
		new MessagePlugin(new AbnormalApprovalMessagePluginConfig(funId));
	}
	
	@Override
	public void onCreateFilterItems(BaseActivity activity,List<FilterItem> list) {
		// Filters are appended in this order, starting with search, view range and approval
		// status.
		list.add(createSearchFilterItem(activity));
		list.add(new ViewRangLookFilterItem());
		list.add(new ApprovalStatusFilterItem());
		// The submit-time filter sends its range as submit_time_start and submit_time_end, and its
		// label starts as "this month".
		list.add(new TimeFilterItem("time", WUtils.getString(R.string.abnormal_approval_apply_time))
		.setTimeQuickOptionDataContextCreator().addQuickOptionToday().addQuickOptionYesterday().addQuickOptionCurWeek().addQuickOptionCurMonth()
		.setTimeHttpKey("submit_time_start", "submit_time_end").setSelectItemName(WUtils.getString(R.string.this_month)));
		
		list.add(new TimeFilterItem("approve_time", WUtils.getString(R.string.approval_apply_pass_time))
		.setTimeQuickOptionDataContextCreator().addQuickOptionToday().addQuickOptionYesterday().addQuickOptionCurWeek().addQuickOptionCurMonth()
		.setTimeHttpKey("approval_time_start", "approval_time_end").setSelectItemName(WUtils.getString(R.string.this_month)));
		
		// The clock-in date filter has no "all" option, uses a one-year range, sets its
		// other-option default index to 3, and starts labelled as custom.
		list.add(new TimeFilterItem("presence_day", WUtils.getString(R.string.attendance_clock_in_date))
		.setTimeQuickOptionDataContextCreator().setShowAll(false).setOneYear(true).addQuickOptionToday().addQuickOptionYesterday().addQuickOptionCurWeek().addQuickOptionCurMonth().setDefaultOtherIndex(3)
		.setTimeHttpKey("presence_day_start", "presence_day_end").setSelectItemName(WUtils.getString(R.string.custom)));
		
		//异常类型
		buildSimpleFilterItem(activity, list, "abnormal_type", R.string.attendance_abnormal_style, "/approve/abnormal/getType", "abnormal_type", false, "abnormal_type");
		
		list.add(new StaffFilterItem("submit_id").setUserHttpKey("submit_id").setName(R.string.approval_apply_person));
		list.add(new StaffFilterItem("approval_id").setUserHttpKey("approval_id").setLaunchClass(OrgActivity.class).setName(R.string.approval_approver));
	}
	
	@Override
	protected FilterItem createSearchFilterItem(BaseActivity activity) {
		final Bundle bundle = new Bundle();
		bundle.putString("title", activity.getString(R.string.abnormal_approval_search));
		return new SearchFilterItem(activity.getString(R.string.abnormal_approval_search), ApprovalSearchActivity.class).setSearchBundle(bundle).setType(1);
	}
	
	public void buildSimpleFilterItem(final BaseActivity activity,List<FilterItem> out,String id,int resId,final String httpKey,final String resultSingleLevelId,
			boolean is_multi,String fieldsId){
		// Three overloads chain together: this one appends the item to out, the next resolves the
		// resource name, and the last builds the item.
		out.add(buildSimpleFilterItem(activity, id, resId, httpKey, resultSingleLevelId,is_multi,fieldsId));
	}
	
	public FilterItem buildSimpleFilterItem(final BaseActivity activity,String id,int resId,final String httpKey,final String resultSingleLevelId,
			boolean is_multi,String fieldsId){
		return buildSimpleFilterItem(activity, id, activity.getString(resId), httpKey,resultSingleLevelId, is_multi, fieldsId);
	}
	
	public FilterItem buildSimpleFilterItem(final BaseActivity activity,String id,String name,final String httpKey,final String resultSingleLevelId,
			boolean is_multi,String fieldsId){
		// The launch bundle is built from the endpoint and result key, and the picker opens
		// AbnormalMultilevelActivity with it.
		final Bundle bundle = ClientManageUtils.buildMultiLevelActivityParams(httpKey,resultSingleLevelId);
		SimpleFilterItem otherfilterItem = new SimpleFilterItem(id,name);
		if(is_multi){
			// Multi-select filters gain an extra "no choice" option with id "0".
			otherfilterItem.addOtherInfoItem(InfoItemAdapter.InfoItem.build("0", activity.getString(com.garbenor.waiqing.ui.common_module.R.string.no_choose)));
		}
		// Options are loaded from custom-field data for fieldsId.
		otherfilterItem.setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity).setFieldsId(fieldsId));
		return otherfilterItem.setLaunchClass(AbnormalMultilevelActivity.class).setBundle(bundle);
	}
	
	@Override
	public Class<?> getFillActivityClass() {
		return null;
	}
	
	@Override
	public String getFunName() {
		return null;
	}
	
	@Override
	public SendPlugin onCreateChatSendPlugin(ChatActivity activity) {
		return null;
	}
	
	private static class AbnormalMessagePlugin extends ApplyMessagePluginConfig{
		
		public AbnormalMessagePlugin(String funId) {
			// This apply-notice plugin uses message type 260. Detail and modify both point at the
			// edit endpoint, and approval uses the approve endpoint.
			super(260, funId);
		}

		@Override
		public XHttpRunner getDetailRunner() {
			return AbnormalDetailActivity.createGetDetailRunner();
		}
		
		@Override
		public MessageTypeProcessor createMessageTypeProcessor() {
			return new AbnormalMessageProcessor();
		}
		
		@Override
		public String getBodyType() {
			return "presence_abnormal_link";
		}
		
		@Override
		public String getApprovalCode() {
			return "/approve/abnormal/approve";
		}
		
		@Override
		public String getDeleteCode() {
			return "/approve/abnormal/list";
		}
		
		@Override
		public String getDetailCode() {
			return "/approve/abnormal/edit";
		}
		
		@Override
		public String getModifyCode() {
			return "/approve/abnormal/edit";
		}
	}
	
	static class AbnormalMessageProcessor extends MessageTypeJsonProcessor{
		
		@Override
		public void onHandleJson(JSONObject jsonObject, XMessage message,Message packet) {
			// Missing JSON keys are read through safeGetString. The third apply-item value is
			// always an empty string.
			WQMessageUtils.setMessageApplyItem(message, 
					new MessageApplyItem(WUtils.safeGetString(jsonObject, "id"),
							WUtils.safeGetString(jsonObject, "status"), "",
							WUtils.safeGetString(jsonObject, "applyinfo"), WUtils.safeGetString(jsonObject, "typename"), 
							WUtils.safeGetString(jsonObject, "explain")));
		}
	}
	
	@Override
	public void onCreateFunctionCardButtonInfo(String funId, final BaseActivity activity,
			List<FunctionCardButtonInfo> list) {
		// The card has a single button, and it opens AbnormalActivity with no extras.
		list.add(new FunctionCardButtonInfo(activity.getString(R.string.attendance_abnormal_look_apply), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchActivity(activity, AbnormalActivity.class,null);
			}
		}));
	}
	
	private static class AbnormalModifyMessagePluginConfig extends ModifyMessagePluginConfig{

		public AbnormalModifyMessagePluginConfig(String funId) {
			// This plugin uses message type 262 and shares its body type with the apply notice.
			super(262, funId);
		}
		
		@Override
		public String getBodyType() {
			return "presence_abnormal_link";
		}
	}
	
private static class AbnormalApprovalMessagePluginConfig extends ApprovalMessagePluginConfig{
		
		public AbnormalApprovalMessagePluginConfig(String funId) {
			// This plugin uses message type 261 and has its own body type for approval notices.
			super(261, funId);
		}
		
		@Override
		public String getBodyType() {
			return "abnormal_approve_link";
		}
	}
	
	static class AbnormalDakaRelationFunctionPlugin implements DakaStatusFilterItemPlugin,DakaCircleItemTypeColorPlugin,
	DakaStatusFilterItemSortPlugin,DakaTypeLaunchPlugin{
		
		@Override
		public String getFilterName() {
			return WUtils.getString(R.string.abnormal_filter_item_name);
		}
		
		@Override
		public void sort(List<InfoItemAdapter.InfoItem> outList) {
			// Only the first item whose id equals the type, as a string, is moved to the end, and
			// the rest keep their order. For example, ids a, 11, b become a, b, 11. If there is no
			// match, the list is unchanged.
			int datIndex = -1;
			for(int i = 0; i < outList.size();i++){
				if(outList.get(i).getId().equals(String.valueOf(getType()))){
					datIndex = i;
					break;
				}
			}
			if(datIndex != -1){
				outList.add(outList.remove(datIndex));
			}
		}
		
		@Override
		public boolean canLaunchRelation(int type) {
			// Only clock-in records of this plugin's own type can open the related function.
			return type == getType();
		}
		
		@Override
		public void launchRelationFunctionActivity(Activity activity, String id,Propertys propertys) {
			// The detail screen for function "108" opens with the record id as its only extra.
			FunUtils.launchDetailActivity(activity, "108", new BundleBuilder().putString("id", id).build());
		}

		@Override
		public int getCircleItemTypeColor() {
			// The colour is an ARGB value with full alpha.
			return 0xFF3CB371;
		}

		@Override
		public int getType() {
			return 11;
		}
	}
}

/*
 * Registers the driving-reimbursement function, id "109", with the application from a static
 * initializer and configures how it appears. It adds two home card buttons, sets up the list's
 * filter items, and attaches two chat message plugins for its application and approval messages.
 * The constructor does the per-function registrations (card plugin, find style, app plugin, both
 * message plugins) for whatever fun id it is given. Application messages carry a JSON attribute
 * that is parsed into a MessageApplyItem and drawn with a gray info line. The approval message
 * config changes only the body type.
 */
package com.garbenor.waiqing.track;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Creator;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.im.MessagePlugin;
import com.garbenor.im.MessageTypeProcessor;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.AddChatSendPlugin;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.IMMessageAdapter;
import com.garbenor.im.ui.SendPlugin;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.im.ApplyMessageTypeProcessor;
import com.garbenor.waiqing.im.MessageApplyItem;
import com.garbenor.waiqing.im.WQMessageUtils;
import com.garbenor.waiqing.im.ui.ApplyViewHolder;
import com.garbenor.waiqing.im.ui.ApplyViewLeftProvider;
import com.garbenor.waiqing.im.ui.ApplyViewRightProvider;
import com.garbenor.waiqing.track.activity.TrackFreeApplyFillActivity;
import com.garbenor.waiqing.track.entity.TrackExpenseDetailDTO;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.a.filteritem.FindStyleVersion2;
import com.garbenor.waiqing.ui.a.filteritem.StaffFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.approval.ApplyMessagePluginConfig;
import com.garbenor.waiqing.ui.approval.ApprovalFunctionConfiguration;
import com.garbenor.waiqing.ui.approval.ApprovalLookRangeFilterItem;
import com.garbenor.waiqing.ui.approval.ApprovalMessagePluginConfig;
import com.garbenor.waiqing.ui.approval.ApprovalStatusFilterItem;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackExpenseFunctionConfiguration extends ApprovalFunctionConfiguration implements AddChatSendPlugin{

	static{
		// Registers the title, icons and list activity. The configuration built here is the one
		// whose constructor performs the registrations below.
		WQApplication.registerFunctionInfo(R.string.fun_track_expense,R.drawable.main2_icon_21, 
				R.drawable.main_floder_2, new TrackExpenseFunctionConfiguration("109", TrackExpenseActivity.class)
				.setReflectPrefix(TrackExpense.class.getName()));
	}
	
	/**
	 * Supplies two card buttons. "New" opens the fill page with a null argument, and "record"
	 * opens the function's list for id "109".
	 */
	public static class FunIdPlugin implements FunctionCardProvider{
		
		@Override
		public void onCreateFunctionCardButtonInfo(String funid, final BaseActivity activity,
				List<FunctionCardButtonInfo> buttonInfos) {
			buttonInfos.add(new FunctionCardButtonInfo(WUtils.getString(R.string.track_new_expense), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TrackFreeApplyFillActivity.launch(activity, null);
				}
			}));
			buttonInfos.add(new FunctionCardButtonInfo(WUtils.getString(R.string.track_record_expense), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FunUtils.launchFunctionActivity(activity, "109");
				}
			}));
		}
		
		@Override
		public String getFunName() {
			return "";
		}
	}

	public TrackExpenseFunctionConfiguration(String fun_id,
			Class<?> functionClass) {
		super(fun_id, functionClass);
		
		FunctionManager.registerFunIdPlugin(fun_id, new FunIdPlugin());
		// The list's find style is FindStyleVersion2 with settings turned off.
		setFindStyleCreator(new Creator<FindStyle, Void>() {
			@Override
			public FindStyle createObject(Void data) {
				return new FindStyleVersion2().setIsUseSettings(false);
			}
		});
		manageAppPlugin(this);
		// Both message configs are built with this function's id, one for approval messages and
		// one for application messages.
		new MessagePlugin(new DrivingApprovalMessagePluginConfig(fun_id));
		new MessagePlugin(new DrivingApplyMessagePluginConfig(fun_id));
	}
	
	@Override
	public CharSequence getFillText(boolean is_full) {
		return WUtils.getString(R.string.track_track_expense_fill);
	}
	
	@Override
	public void onCreateFilterItems(BaseActivity activity,
			List<FilterItem> filterItems) {
		// Filter order: search, look range, status, apply time, pass time, applicant, approver.
		// The two time filters send their ranges under time_create_* and time_approval_* keys.
		filterItems.add(createSearchFilterItem(activity));
		filterItems.add(new ApprovalLookRangeFilterItem());
		filterItems.add(new ApprovalStatusFilterItem());
		filterItems.add(new TimeFilterItem("time", WUtils.getString(com.garbenor.waiqing_core.R.string.approval_apply_time))
			.setTimeHttpKey("time_create_start", "time_create_end"));
		filterItems.add(new TimeFilterItem("approve_time", WUtils.getString(com.garbenor.waiqing_core.R.string.approval_apply_pass_time))
			.setTimeHttpKey("time_approval_start", "time_approval_end"));
		// The applicant filter takes its default from the chosen look type.
		filterItems.add(new StaffFilterItem("uid").setUseDefaultValueByLookType()
				.setName(com.garbenor.waiqing_core.R.string.approval_apply_person));
		// The approver filter picks a person through OrgActivity and sends the choice as
		// approval_id.
		filterItems.add(new StaffFilterItem("approval_id").setUserHttpKey("approval_id").setLaunchClass(OrgActivity.class)
				.setName(com.garbenor.waiqing_core.R.string.approval_approver));
	}
	
	@Override
	protected FilterItem createSearchFilterItem(BaseActivity activity) {
		// Delegates to the shared static helper, passing this configuration.
		return ApprovalFunctionConfiguration.createSearchFilterItem(this, activity);
	}

	private static class DrivingApplyMessagePluginConfig extends ApplyMessagePluginConfig{
		
		public DrivingApplyMessagePluginConfig(String funId) {
			super(271, funId);
		}

		@Override
		public void onAddMessageViewProvider(IMMessageAdapter ma) {
			ApplyMessagePluginConfig.ApplyUIDelegate uiDelegate = new ApplyUIDelegate((ChatActivity) ma.getContext(), mFunId) {
				
				@Override
				public void onSetInfo(ApplyViewHolder applyViewHolder, MessageApplyItem applyItem) {
					// The info line holds mApplyInfo in gray when it is non-empty, otherwise empty
					// text. The content line is always cleared.
					SpannableStringBuilder span = new SpannableStringBuilder("");
					if(!TextUtils.isEmpty(applyItem.mApplyInfo)){
						int start = span.length();
						span.append(applyItem.mApplyInfo);
						span.setSpan(new ForegroundColorSpan(applyViewHolder.mTextViewApplyInfo.getResources().getColor(com.garbenor.waiqing_core.R.color.gray)), start, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					applyViewHolder.mTextViewApplyInfo.setText(span);
					applyViewHolder.mTextViewContent.setText("");
				}
			};
			onInitApplyUIDelegate(uiDelegate);
			ma.addIMMessageViewProvider(new ApplyViewLeftProvider(mMessageType,uiDelegate){
				@Override
				public MessageApplyItem setMessageApplyItem(XMessage message, MessageApplyItem applyItem,
						MessageApplyItem newApplyItem) {
					// When the stored item needs an update, the newer item keeps the info, content
					// and type content parsed from the message (if that parse succeeds). It is
					// then written back to the message and the database and returned. Otherwise
					// the stored item is kept.
					if(applyItem.needUpdate(newApplyItem)){
						MessageApplyItem temp = WQMessageUtils.getMessageApplyItem(message);
						if(temp != null){
							newApplyItem.mApplyInfo = temp.mApplyInfo;
							newApplyItem.mContent = temp.mContent;
							newApplyItem.mTypeContent = temp.mTypeContent;
						}
						WQMessageUtils.setMessageApplyItem(message, newApplyItem);
						message.updateDB();
						return newApplyItem;
					}else{
						return applyItem;
					}
				}
			});
			// Right-side messages use the same delegate without the update step above.
			ma.addIMMessageViewProvider(new ApplyViewRightProvider(mMessageType,uiDelegate));
		}
		
		@Override
		public String getDetailCode() {
			return "/drivingreimbursement/approve/detail";
		}
		
		@Override
		public String getBodyType() {
			return "driving_reimbursement_link";
		}
		
		@Override
		public String getDeleteCode() {
			return "";
		}
		
		@Override
		public String getApprovalCode() {
			return "/drivingreimbursement/approve/approve";
		}
		
		@Override
		public String getModifyCode() {
			return "";
		}
		
		@Override
		public XHttpRunner getDetailRunner() {
			// Detail data loads into TrackExpenseDetailDTO, the type TrackExpenseDetailActivity
			// casts its item to.
			return new SimpleGetDetailRunner("/drivingreimbursement/approve/detail", TrackExpenseDetailDTO.class);
		}
		
		@Override
		public String getSimpleContentSuffix(XMessage message) {
			// Returns the apply info as the preview suffix, or "" when the message carries no
			// apply item.
			MessageApplyItem messageApplyItem = WQMessageUtils.getMessageApplyItem(message);
			if(messageApplyItem != null){
				return messageApplyItem.mApplyInfo;
			}
			return "";
		}
		
		@Override
		public MessageTypeProcessor createMessageTypeProcessor() {
			return new ApplyMessageTypeProcessor(){
				@Override
				public MessageApplyItem onCreateMessageApplyItem(XMessage message, Message xmppMsg,
						org.jivesoftware.smack.packet.Message.Body body) {
					try {
						// Fields come from the body's "json" attribute, and the integer status
						// becomes a string. A missing key or malformed JSON is caught and yields
						// null.
						String content = body.attributes.getAttributeValue("json");
						JSONObject json = new JSONObject(content);
						MessageApplyItem applyItem = new MessageApplyItem(
								json.getString("id"),
								String.valueOf(json.getInt("status")),
								null,
								json.getString("applyinfo"),
								json.getString("typename"),
								body.getMessage());
						return applyItem;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
		}
	}
	private static class DrivingApprovalMessagePluginConfig extends ApprovalMessagePluginConfig{
		
		public DrivingApprovalMessagePluginConfig(String funId) {
			super(270, funId);
		}
		
		@Override
		public String getBodyType() {
			// Only the body type differs from the inherited approval config.
			return "driving_reimbursement_approve_link";
		}
	}

	@Override
	public SendPlugin onCreateChatSendPlugin(ChatActivity activity) {
		return null;
	}
}

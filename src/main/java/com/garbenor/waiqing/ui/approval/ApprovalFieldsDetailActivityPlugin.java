package com.garbenor.waiqing.ui.approval;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The approval part of a detail screen: shows the record's process in the status adapter, offers
 * pass / no pass (with the suggestion as remark) to the approver whose turn it is, and pushes the
 * decision under the screen's approve event code (values: id, type "1" pass or "2" no pass,
 * approve_remark; with the record, which AgreeRunner updates).
 */
public class ApprovalFieldsDetailActivityPlugin extends ActivityPlugin<BaseActivity>
		implements DetailActivity.UpdateUIActivityPlugin<BaseItem>, BaseActivity.ActivityEventHandler {

	private ApprovalInterface mInterface;
	private ApprovalSettingProvider mSettingProvider;
	private ApprovalStatusAdapter mStatusAdapter;
	private ApprovalButtonProvider mButtonProvider;
	private SuggestionEditTextProvider mSuggestionProvider;
	private ApprovalItemBase mItem;

	public ApprovalFieldsDetailActivityPlugin(ApprovalInterface i, ApprovalSettingProvider settingProvider,
			ApprovalStatusAdapter adapter) {
		mInterface = i;
		mSettingProvider = settingProvider;
		mStatusAdapter = adapter;
	}

	public ApprovalFieldsDetailActivityPlugin setApprovalButtonprovider(ApprovalButtonProvider provider) {
		mButtonProvider = provider;
		return this;
	}

	public ApprovalFieldsDetailActivityPlugin setSuggestionEditTextProvider(SuggestionEditTextProvider provider) {
		mSuggestionProvider = provider;
		return this;
	}

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		if (mButtonProvider != null) {
			mButtonProvider.setPassButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					approve(true);
				}
			});
			mButtonProvider.setNoPassButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					approve(false);
				}
			});
			mButtonProvider.setIsShow(false);
		}
	}

	@Override
	public void onUpdateUI(BaseItem item) {
		ApprovalItemBase approvalItem = item instanceof ApprovalItemBase ? (ApprovalItemBase) item
				: (mInterface == null ? null : mInterface.getApprovalItem());
		updateApprovalItem(approvalItem);
	}

	private void updateApprovalItem(ApprovalItemBase item) {
		mItem = item;
		ApprovalProcessDetail detail = item == null ? null : item.getProcessDetail();
		mStatusAdapter.update(detail);
		boolean myTurn = mInterface != null && detail != null && detail.isSelfCurrentApproval();
		if (mButtonProvider != null) {
			mButtonProvider.setIsShow(myTurn);
			mButtonProvider.setButtonEnable(true);
		}
		EditText et = mSuggestionProvider == null ? null : mSuggestionProvider.getSuggestionEditText();
		if (et != null) {
			et.setVisibility(myTurn ? View.VISIBLE : View.GONE);
		}
	}

	private void approve(boolean pass) {
		if (mInterface == null || mItem == null) {
			return;
		}
		HashMap<String, String> values = new HashMap<String, String>();
		if (mItem instanceof IDObject) {
			values.put("id", ((IDObject) mItem).getId());
		}
		values.put("type", pass ? "1" : "2");
		EditText et = mSuggestionProvider == null ? null : mSuggestionProvider.getSuggestionEditText();
		values.put("approve_remark", et == null ? "" : et.getText().toString());
		if (mButtonProvider != null) {
			mButtonProvider.setButtonEnable(false);
		}
		mActivity.pushEvent(mInterface.getApproveEventCode(), values, mItem);
	}

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if (event.isSuccess()) {
			EditText et = mSuggestionProvider == null ? null : mSuggestionProvider.getSuggestionEditText();
			if (et != null) {
				et.setText(null);
			}
			ApprovalItemBase item = event.findReturnParam(ApprovalItemBase.class);
			updateApprovalItem(item == null ? mItem : item);
		} else if (mButtonProvider != null) {
			mButtonProvider.setButtonEnable(true);
		}
	}

	/**
	 * The screen whose record is approved.
	 */
	public static interface ApprovalInterface {
		public ApprovalItemBase getApprovalItem();

		public String getApproveEventCode();

		public String getDeleteEventCode();
	}

	public static interface ApprovalSettingProvider {
		/** Whether the approver may change the next approvers. */
		public boolean isApproverCanModify();
	}

	/**
	 * The pass and no-pass buttons.
	 */
	public static interface ApprovalButtonProvider {
		public void setIsShow(boolean show);

		public boolean isShow();

		public void setPassButtonClickListener(View.OnClickListener l);

		public void setNoPassButtonClickListener(View.OnClickListener l);

		public void setButtonEnable(boolean enable);
	}

	/**
	 * Where the approver writes the suggestion (the decision's remark).
	 */
	public static interface SuggestionEditTextProvider {
		public EditText getSuggestionEditText();
	}

	/**
	 * Posts a decision (the event's HashMap: id, type "1" pass / "2" no pass, approve_remark, and
	 * approval_id / approval_name of a next approver) to the url. The event's record, when it
	 * carries one, takes the decision into its process (the waiting step passes or is rejected; a
	 * pass of the last step, or a rejection, sets the record's status) and the response's fields,
	 * and is returned, then the response json.
	 */
	public static class AgreeRunner extends XHttpRunner {

		private final String mUrl;

		public AgreeRunner(String url) {
			mUrl = url;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onEventRun(Event event) throws Exception {
			HashMap<String, String> values = event.findParam(HashMap.class);
			RequestParams params = values == null ? new RequestParams() : new RequestParams(values);
			JSONObject jo = doPost(event, mUrl, params);
			ApprovalItemBase item = event.findParam(ApprovalItemBase.class);
			if (item == null) {
				event.addReturnParam(jo);
				event.setSuccess(true);
				return;
			}
			ApprovalProcessDetail detail = item.getProcessDetail();
			ApprovalInfo current = detail == null ? null : detail.getFirstWaitApproval();
			if (current != null) {
				String type = params.getUrlParams("type");
				String nextId = params.getUrlParams("approval_id");
				current.remark = params.getUrlParams("approve_remark");
				current.time = XApplication.getFixSystemTime() / 1000L;
				if ("1".equals(type)) {
					current.status = "1";
					if (!TextUtils.isEmpty(nextId)) {
						JSONObject user = new JSONObject();
						user.put("id", nextId);
						user.put("name", params.getUrlParams("approval_name"));
						JSONObject info = new JSONObject();
						info.put("user", new org.json.JSONArray().put(user));
						info.put("status", "2");
						detail.process_list.add(new ApprovalInfo(info));
					} else if (current == detail.getLastApprovalInfo()) {
						item.setStatus("1");
					}
				} else {
					current.status = "3";
					item.setStatus("3");
				}
			}
			JsonParseUtils.parse(jo, item);
			event.addReturnParam(item);
			event.addReturnParam(jo);
			event.setSuccess(true);
		}
	}
}

package com.garbenor.waiqing.ui.approval;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The approver part of a fill screen: the approvers chosen with the add row (the chooser answers
 * a DataContext "result" of comma separated ids and names) are listed in the approver adapter and
 * sent as the row's value, approval_id (comma separated ids). Modifying a request starts from its
 * waiting approvers.
 */
public class ApprovalFieldsFillActivityPlugin extends ActivityPlugin<FillActivity>
		implements FillActivity.LaunchActivityResultHandler, FillActivity.SetModifyOrDraftDataPlugin {

	private String mId;
	private InfoItemAdapter mApproverAdapter;
	private InfoItemAdapter mAddAdapter;

	public ApprovalFieldsFillActivityPlugin(String id, InfoItemAdapter approverAdapter, InfoItemAdapter addAdapter) {
		mId = id;
		mApproverAdapter = approverAdapter;
		mAddAdapter = addAdapter;
	}

	@Override
	public boolean onLaunchActivityResult(Intent data) {
		DataContext dc = (DataContext) data.getSerializableExtra("result");
		if (dc == null) {
			return false;
		}
		setApprovers(dc.getId(), dc.showString);
		return true;
	}

	@Override
	public void onSetModifyOrDraftData(BaseItem item) {
		if (!(item instanceof ApprovalItemBase)) {
			return;
		}
		ApprovalProcessDetail detail = ((ApprovalItemBase) item).getProcessDetail();
		if (detail == null) {
			return;
		}
		StringBuilder ids = new StringBuilder();
		StringBuilder names = new StringBuilder();
		for (ApprovalInfo info : detail.process_list) {
			IdAndName user = WUtils.getLastItem(info.user);
			if ("2".equals(info.status) && user != null) {
				ids.append(ids.length() > 0 ? "," : "").append(user.id);
				names.append(names.length() > 0 ? "," : "").append(user.name);
			}
		}
		setApprovers(ids.toString(), names.toString());
	}

	private void setApprovers(String ids, String names) {
		mApproverAdapter.clear();
		String[] arrIds = TextUtils.isEmpty(ids) ? new String[0] : ids.split(",");
		String[] arrNames = names == null ? new String[0] : names.split(",");
		for (int i = 0; i < arrIds.length; i++) {
			mApproverAdapter.addItem(InfoItem.build(arrIds[i], i < arrNames.length ? arrNames[i] : ""));
		}
		mApproverAdapter.notifyDataSetChanged();
		mAddAdapter.notifyDataSetChanged();
		if (mActivity != null) {
			mActivity.setDataContext(mId, arrIds.length == 0 ? null : new DataContext(ids, names));
		}
	}

	/**
	 * The chosen approvers as they are sent (approval_id, approval_name), or null when none is
	 * chosen.
	 */
	public Propertys buildProcessListPropertys() {
		StringBuilder ids = new StringBuilder();
		StringBuilder names = new StringBuilder();
		for (InfoItem item : mApproverAdapter.getAllItem()) {
			ids.append(ids.length() > 0 ? "," : "").append(item.getId());
			names.append(names.length() > 0 ? "," : "").append(item.mName);
		}
		if (ids.length() == 0) {
			return null;
		}
		Propertys p = new Propertys();
		p.put("approval_id", ids.toString());
		p.put("approval_name", names.toString());
		return p;
	}

	/**
	 * Opens the approver chooser (single choice when singleChoose).
	 */
	public static class AddApproverLaunchProvider extends FillActivity.LaunchActivityInfoItemLaunchProvider {

		private boolean mSingleChoose;

		public AddApproverLaunchProvider(Class<?> cls, boolean singleChoose) {
			super(cls);
			mSingleChoose = singleChoose;
		}

		@Override
		public void onInterceptLaunchIntent(FillActivity activity, Intent launchIntent) {
			launchIntent.putExtra("choose", true);
			launchIntent.putExtra("multichoose", !mSingleChoose);
		}
	}

	/**
	 * The add row: its name and an arrow.
	 */
	public static class AddApproverInfoItemViewProvider implements InfoItemAdapter.FillItemViewProvider {

		@Override
		public View getView(int position, InfoItem item, View convertView, ViewGroup parent, InfoItemAdapter adapter) {
			TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
			int padding = WUtils.dipToPixel(12);
			tv.setPadding(padding, padding, padding, padding);
			tv.setText("+ " + item.mName);
			return tv;
		}
	}

	/**
	 * The add row under the approver list: shown as an add button once approvers are listed.
	 */
	public static class AddApproverInfoItemViewProviderVersion2 extends AddApproverInfoItemViewProvider {

		private InfoItemAdapter mApproverAdapter;

		public AddApproverInfoItemViewProviderVersion2(InfoItemAdapter approverAdapter) {
			mApproverAdapter = approverAdapter;
		}

		@Override
		public View getView(int position, InfoItem item, View convertView, ViewGroup parent, InfoItemAdapter adapter) {
			TextView tv = (TextView) super.getView(position, item, convertView, parent, adapter);
			if (mApproverAdapter.getCount() > 0) {
				tv.setText("+");
			}
			return tv;
		}
	}
}

/*
 * Replaces the standard submit confirmation dialog for forms that contain an info-item group. The
 * top list shows the usual summary items, and the lower list shows one line per group, with the
 * key label plus a 1-based number, the line's type and its formatted cost. The dialog and adapters
 * are built on the first call and reused. Each call refills both lists and resizes them before
 * showing.
 */
package com.garbenor.waiqing.ui.approval.reimburse;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.SubmitInfoDialogSubmitInterpter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.view.MoneyInfoItemDisplayer;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.Collection;

public class SubmitInfoDialogInfoItemGroupSubmitIntercepter extends SubmitInfoDialogSubmitInterpter{
	
	/**
	 * Looked up again on every show, so groups added or removed since the last show are reflected.
	 */
	private String mGroupFieldsId;
	private int mKeyResId = R.string.reimbursement_item_detail;
	/**
	 * Assigned only on the dialog's first construction, like mSubmitInfoAdapter.
	 */
	private SubmitInfoAdapter mSubmitTitleAdapter;
	
	public SubmitInfoDialogInfoItemGroupSubmitIntercepter(String groupFieldsId){
		mGroupFieldsId = groupFieldsId;
	}
	
	/**
	 * Read when each row is bound, so a changed key takes effect on the next refresh. Returns this
	 * for chaining.
	 */
	public SubmitInfoDialogInfoItemGroupSubmitIntercepter setKeyResId(int keyResId){
		mKeyResId = keyResId;
		return this;
	}
	
	@Override
	public void showSubmitInfoDialog(Collection<InfoItemAdapter.InfoItem> colInfoItem) {
		// Runs once. Later calls skip to the refresh below and reuse the same views and adapters.
		if(mSubmitInfoDialog == null){
			mSubmitInfoDialog = new Dialog(mActivity.getDialogContext(), R.style.dialog);
			mSubmitInfoDialog.setContentView(R.layout.approval_dialog_reimburse_submit);
			mSubmitInfoDialog.findViewById(R.id.btnModify).setOnClickListener(this);
			mSubmitInfoDialog.findViewById(R.id.btnSubmit).setOnClickListener(this);
			
			ListView lvTitle = (ListView)mSubmitInfoDialog.findViewById(R.id.lvTitle);
			ListView lv = (ListView)mSubmitInfoDialog.findViewById(R.id.lv);
			lvTitle.setDivider(null);
			lv.setDivider(null);
			// Only an initial value. It is overwritten by the resize below on every show.
			setSubmitDialogListViewHeight(lvTitle, 2);
			
			lvTitle.setAdapter(mSubmitTitleAdapter = new SubmitInfoAdapter());
			mSubmitInfoAdapter = new ReimburseSubmitAdapter();
			lv.setAdapter(mSubmitInfoAdapter);
		}
		
		ListView lvTitle = (ListView)mSubmitInfoDialog.findViewById(R.id.lvTitle);
		mSubmitTitleAdapter.replaceAll(colInfoItem);
		// The height is capped at four rows: seven items get four rows of height, and one item
		// gets one.
		setSubmitDialogListViewHeight(lvTitle, Math.min(4, mSubmitTitleAdapter.getCount()));
		
		// one line per detail group: type and formatted cost
		mSubmitInfoAdapter.clear();
		FieldsItem fi = mActivity.getFieldsItem(mGroupFieldsId);
		// A missing or differently typed field leaves the lower list empty instead of failing.
		if(fi != null && fi instanceof InfoItemGroupFieldsItem){
			InfoItemGroupFieldsItem infoItemGroupFieldsItem = (InfoItemGroupFieldsItem)fi;
			for(InfoItemGroupAdapter.InfoItemGroup group : infoItemGroupFieldsItem.getInfoItemGroups()){
				// Built with the same buildSubId calls as ReimburseInfoItemGroupBuildListener, so
				// these reach that group's type and cost rows.
				String type_id_show = mActivity.getDataContextShowString(group.buildSubId("type_id"));
				String cost_show = mActivity.getDataContextShowString(group.buildSubId("cost"));
				mSubmitInfoAdapter.addItem(InfoItemAdapter.InfoItem.build(mKeyResId)
					.info(type_id_show + "  " + MoneyInfoItemDisplayer.formatCostShow(cost_show)));
			}
		}
		ListView lv = (ListView)mSubmitInfoDialog.findViewById(R.id.lv);
		// The same capping applies, at six rows.
		setSubmitDialogListViewHeight(lv, Math.min(6, mSubmitInfoAdapter.getCount()));
		mSubmitInfoAdapter.notifyDataSetChanged();
		
		mSubmitInfoDialog.show();
	}
	
	private class ReimburseSubmitAdapter extends SubmitInfoAdapter{
		@Override
		public void onUpdateView(ViewHolder holder, InfoItemAdapter.InfoItem item, int position, View v) {
			super.onUpdateView(holder, item, position, v);
			// Replaces the label with the key text plus a 1-based number, so the third line ends
			// in 3. Multi-line lets a long type and cost wrap.
			holder.mTextViewName.setText(WUtils.getString(mKeyResId) + (position + 1));
			holder.mTextViewValue.setSingleLine(false);
		}
	}
}

/*
 * Confirmation dialog for forms with a group of repeated entries. An upper list shows the form's
 * summary items and a lower list shows one line per group entry, built from its type and cost. It
 * reuses the base class's buttons and height helper, building its own two-list layout on the first
 * show and refilling both lists on every show.
 */
package com.garbenor.waiqing.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.view.MoneyInfoItemDisplayer;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Collection;

public class SubmitInfoDialogInfoItemGroupSubmitIntercepter extends SubmitInfoDialogSubmitInterpter{
	
	/**
	 * Rows in the lower list are labelled with the item-detail string plus their 1-based position,
	 * so the third row ends in 3, and the value may wrap onto several lines.
	 */
	private static class ReimburseSubmitAdapter extends SubmitInfoAdapter{
		@Override
		public void onUpdateView(ViewHolder holder, InfoItemAdapter.InfoItem ii, int position,
				View convertView) {
			super.onUpdateView(holder, ii, position, convertView);
			
			holder.mTextViewName.setText(WUtils.getString(R.string.reimbursement_item_detail)+(position + 1));
			holder.mTextViewValue.setSingleLine(false);
		}
	}
	
	private String mGroupFieldsId;
	private SubmitInfoAdapter mSubmitTitleAdapter;
	
	public SubmitInfoDialogInfoItemGroupSubmitIntercepter(String groupFieldsId){
		mGroupFieldsId = groupFieldsId;
	}
	
	@Override
	public void showSubmitInfoDialog(Collection<InfoItemAdapter.InfoItem> items) {
		if(mSubmitInfoDialog == null){
			// Built once; later calls skip straight to refilling.
			mSubmitInfoDialog = new Dialog(mActivity.getDialogContext(), R.style.dialog);
			mSubmitInfoDialog.setContentView(R.layout.approval_dialog_reimburse_submit);
			
			mSubmitInfoDialog.findViewById(R.id.btnModify).setOnClickListener(this);
			mSubmitInfoDialog.findViewById(R.id.btnSubmit).setOnClickListener(this);
			
			ListView lvTitle = (ListView)mSubmitInfoDialog.findViewById(R.id.lvTitle);
			ListView lv = (ListView)mSubmitInfoDialog.findViewById(R.id.lv);
			lvTitle.setDivider(null);
			lv.setDivider(null);
			// A starting height of two rows, replaced below once the item count is known.
			setSubmitDialogListViewHeight(lvTitle,2);
			mSubmitTitleAdapter = new SubmitInfoAdapter();
			lvTitle.setAdapter(mSubmitTitleAdapter);
			mSubmitInfoAdapter = new ReimburseSubmitAdapter();
			lv.setAdapter(mSubmitInfoAdapter);
		}
		// Looked up again because the variable above exists only on the first call.
		ListView lvTitle = (ListView)mSubmitInfoDialog.findViewById(R.id.lvTitle);
		mSubmitTitleAdapter.replaceAll(items);
		// At most four rows tall: 7 items give 4 rows with scrolling, 2 items give 2.
		setSubmitDialogListViewHeight(lvTitle,
				Math.min(4, mSubmitTitleAdapter.getCount()));
		
		// Cleared first so repeated shows don't stack entries.
		mSubmitInfoAdapter.clear();
		FieldsItem fi = mActivity.getFieldsItem(mGroupFieldsId);
		// If the id isn't a group field, the lower list stays empty and gets zero height.
		if(fi != null && fi instanceof InfoItemGroupFieldsItem){
			InfoItemGroupFieldsItem gfi = (InfoItemGroupFieldsItem) fi;
			for(InfoItemGroupAdapter.InfoItemGroup di : gfi.getInfoItemGroups()){
				// Each entry's sub-fields are found through ids built from "type_id" and "cost",
				// then shown as the type, two spaces, and the formatted cost.
				String type = mActivity.getFindResultShowString(di.buildSubId("type_id"));
				String cost = mActivity.getFindResultShowString(di.buildSubId("cost"));
				mSubmitInfoAdapter.addItem(InfoItemAdapter.InfoItem.build(R.string.reimbursement_item_detail)
						.info(type + "  " +MoneyInfoItemDisplayer.formatCostShow(cost)));
			}
		}
		ListView lv = (ListView)mSubmitInfoDialog.findViewById(R.id.lv);
		// At most six rows tall for the entries.
		setSubmitDialogListViewHeight(lv, Math.min(6, mSubmitInfoAdapter.getCount()));
		mSubmitInfoAdapter.notifyDataSetChanged();
		
		mSubmitInfoDialog.show();
	}
}

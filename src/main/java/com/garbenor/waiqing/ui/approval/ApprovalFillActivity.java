package com.garbenor.waiqing.ui.approval;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.FinishActivityPositiveButtonDialogClickListener;
import com.garbenor.waiqing.ui.a.fieldsitem.view.MoneyInfoItemDisplayer;
import com.garbenor.waiqing_core.R;

/**
 * The fill screen of a request that goes through approval (leave, reimbursement, fee
 * application, abnormal attendance...): its approvers are an ApprovalFieldsItem; leaving it asks
 * first.
 */
public class ApprovalFillActivity extends FillActivity {

	/**
	 * Shows the amounts of the form (the total cost) with two decimals.
	 */
	protected MoneyInfoItemDisplayer mCostInfoItemDisplayer = new MoneyInfoItemDisplayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mTextViewTitle != null && TextUtils.isEmpty(mTextViewTitle.getText())){
			// a form that gives itself no title is titled by its function
			setTitle(FunUtils.getFillTitleByFunId(this, isModify()));
		}
	}

	/**
	 * Asks whether to give up the filling; yes closes the screen.
	 */
	public void showSureCancelFillDialog() {
		showYesNoDialog(R.string.yes, R.string.no, R.string.dialog_cancel_fill_msg,
				new FinishActivityPositiveButtonDialogClickListener(this));
	}
}

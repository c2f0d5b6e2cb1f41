/*
 * Provides the approval status block in a layout with a suggestion box, and hands that box to the
 * detail plugin through getSuggestionEditText. Title and visibility are forwarded to a divider
 * fields item supplied by the caller. The adapter also listens for the soft keyboard, and when it
 * opens it scrolls the host activity's pull-to-refresh list to its last row.
 */
package com.garbenor.waiqing.ui.approval;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.InputMethodHelper;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

public class ApprovalStatusAdapterVersion2 extends ApprovalStatusAdapter implements ApprovalFieldsDetailActivityPlugin.SuggestionEditTextProvider,InputMethodHelper.OnInputMethodListener{

	View mConvertView;
	LinearLayout mViewProcess;
	View mViewLine;
	HashMap<String, ApprovalFieldsItem.ApproveStatusUIProvider> mMapStatusToApproveStatusUIProvider;
	EditText mEditTextSuggestion;
	
	FieldsItem mDividerFields;
	
	ApprovalProcessDetail mDetail;
	
	PullToRefreshActivity mActivity;
	
	public ApprovalStatusAdapterVersion2(PullToRefreshActivity context,FieldsItem dividerFieldsItem){
		mActivity = context;
		mDividerFields = dividerFieldsItem;
		mConvertView = SystemUtils.inflate(context, R.layout.approval_adapter_detail_status_version2);
		mViewProcess = (LinearLayout)mConvertView.findViewById(R.id.viewProcess);
		mViewLine = mConvertView.findViewById(R.id.viewLine);
		mEditTextSuggestion = (EditText)mConvertView.findViewById(R.id.etSuggestion);
		// The suggestion box starts hidden; the plugin reaches it only through
		// getSuggestionEditText.
		mEditTextSuggestion.setVisibility(View.GONE);
		InputMethodHelper helper = new InputMethodHelper();
		// The helper is held only in this local variable; this adapter receives the open and close
		// callbacks.
		helper.startListen(context, this);
	}

	@Override
	public void setIsShow(boolean show) {
		super.setIsShow(show);
		// The divider item is shown or hidden together with this adapter, so the header never
		// appears without its status rows.
		mDividerFields.setIsShow(show);
	}

	public void setTitle(CharSequence title){
		// The title is drawn by the divider item, not by a view in this layout; String.valueOf
		// turns a null title into the text "null".
		mDividerFields.setName(String.valueOf(title));
	}
	
	@Override
	protected void onUpdate(ApprovalProcessDetail detail) {
		buildProcessListView(detail, mViewProcess, mViewLine);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mConvertView;
	}

	@Override
	protected int getViewProcessWidth() {
		// The margin is 24dp here against 40dp in the Version1 layout.
		return XApplication.getScreenWidth() - WUtils.dipToPixel(24);
	}

	@Override
	public EditText getSuggestionEditText() {
		return mEditTextSuggestion;
	}

	@Override
	public void onInputMethodOpend() {
		ListView lv = mActivity.getPullToRefreshPlugin().getListView();
		// The list may not exist yet, so the null check avoids a crash when the keyboard opens
		// early.
		if(lv != null){
			// Selects the last row; with 8 rows this is position 7.
			lv.setSelection(lv.getCount() - 1);
		}
	}

	@Override
	public void onInputMethodClosed() {
	}

	@Override
	public int getPhoneIcon() {
		return R.drawable.tab2_btn_call_b;
	}

}

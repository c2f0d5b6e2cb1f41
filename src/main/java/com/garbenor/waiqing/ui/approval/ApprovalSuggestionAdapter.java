/*
 * Shows one suggestion row, a label with an edit box, inflated and bound once in the constructor.
 * getView returns that same view for every position.
 */
package com.garbenor.waiqing.ui.approval;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ApprovalSuggestionAdapter extends HideableAdapter{

	@ViewInject(idString="tvSuggestion")
	public TextView mTextView;
	@ViewInject(idString="etSuggestion")
	public EditText mEditText;
	
	View mConvertView;
	
	public ApprovalSuggestionAdapter(Context context){
		mConvertView = SystemUtils.inflate(context, R.layout.approval_adapter_suggestion);
		FinalActivity.initInjectedView(this, mConvertView);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Focus is requested on every getView call, so each list redraw pulls focus back into the
		// edit box.
		mEditText.requestFocus();
		return mConvertView;
	}
}

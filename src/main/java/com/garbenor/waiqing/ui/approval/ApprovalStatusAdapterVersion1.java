/*
 * Supplies one pre-inflated status view to the approval list. The constructor inflates the layout
 * and binds the annotated fields by their id strings. onUpdate, driven by the
 * ApprovalStatusAdapter base, fills the process row container through buildProcessListView.
 * getView hands back that same view for every position.
 */
package com.garbenor.waiqing.ui.approval;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ApprovalStatusAdapterVersion1 extends ApprovalStatusAdapter{

	View mConvertView;
	HashMap<String, ApprovalFieldsItem.ApproveStatusUIProvider> mMapStatusToApproveStatusUIProvider;
	
	@ViewInject(idString="viewProcessInfo")
	public View mViewProcessInfo;
	@ViewInject(idString="tvProcessName")
	public TextView mTextViewProcessName;
	@ViewInject(idString="viewProcess")
	public LinearLayout mViewProcess;
	@ViewInject(idString="viewLine")
	public View mViewLine;
	@ViewInject(idString="viewHead")
	public TextView mTextViewTitle;
	@ViewInject(idString="viewLookProcess")
	public View mViewLookProcess;
	
	ApprovalProcessDetail mDetail;
	
	public ApprovalStatusAdapterVersion1(Context context){
		mConvertView = SystemUtils.inflate(context, R.layout.approval_adapter_detail_status);
		// Each ViewInject field is looked up in mConvertView by its idString, so the fields stay
		// null until this call; setTitle and onUpdate depend on it having run.
		FinalActivity.initInjectedView(this, mConvertView);
	}

	public void setTitle(CharSequence title){
		mTextViewTitle.setText(title);
	}
	
	@Override
	protected void onUpdate(ApprovalProcessDetail detail) {
		String processName = null;
		if(TextUtils.isEmpty(processName)){
			mViewProcessInfo.setVisibility(View.GONE);
		}else{
			mViewProcessInfo.setVisibility(View.VISIBLE);
			mTextViewProcessName.setText(processName);
		}
		buildProcessListView(detail, mViewProcess, mViewLine);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position and convertView are ignored: the adapter owns one fixed view, so every call
		// returns the same instance.
		return mConvertView;
	}

	@Override
	protected int getViewProcessWidth() {
		// Process rows get the screen width less 40dp; for example, a 1080px screen at density 3
		// leaves 1080 - 120 = 960px.
		return XApplication.getScreenWidth() - WUtils.dipToPixel(40);
	}

}

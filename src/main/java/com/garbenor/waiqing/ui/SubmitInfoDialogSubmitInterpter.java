/*
 * Intercepts a FillActivity submit and shows a dialog listing the activity's submit-info items
 * instead. The submit waits until the user chooses. Submit calls continueSubmit with this
 * interceptor and dismisses; Modify only dismisses, leaving the form open for edits. The dialog
 * and adapter are created on the first show and reused afterwards, and subclasses override
 * showSubmitInfoDialog and onUpdateView to change the layout and rows.
 */
package com.garbenor.waiqing.ui;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;

import java.util.Collection;

import net.tsz.afinal.annotation.view.ViewInject;

@SuppressWarnings("unchecked")
public class SubmitInfoDialogSubmitInterpter extends ActivityPlugin<FillActivity>
					implements View.OnClickListener,FillActivity.SubmitIntercepter{
	
	/**
	 * Filled through the ViewInject ids tvName and tvValue of the row layout.
	 */
	protected static class ViewHolder{
		@ViewInject(idString="tvName")
		public TextView mTextViewName;
		@ViewInject(idString="tvValue")
		public TextView mTextViewValue;
	}
	
	protected static class SubmitInfoAdapter extends SetBaseAdapter<InfoItemAdapter.InfoItem>{
		public SubmitInfoAdapter(){
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = buildConvertView(ViewHolder.class, convertView, 
				parent.getContext(),R.layout.adapter_submit_info);
			// The view's tag is expected to hold a ViewHolder set up by buildConvertView.
			ViewHolder holder = (ViewHolder) view.getTag();
			InfoItemAdapter.InfoItem ii = (InfoItemAdapter.InfoItem) getItem(position);
			onUpdateView(holder, ii,position,view);
			return view;
		}
		
		public void onUpdateView(ViewHolder holder,InfoItemAdapter.InfoItem ii,int position,View convertView){
			holder.mTextViewName.setText(ii.mName);
			// An item with a displayer formats its own value; otherwise the raw info text is
			// shown.
			if(ii.mDisplayer == null){
				holder.mTextViewValue.setText(ii.mInfo);
			}else{
				ii.mDisplayer.displayInfo(holder.mTextViewValue, ii.mInfo);
			}
		}
	}
	
	protected SubmitInfoAdapter mSubmitInfoAdapter;
	protected Dialog mSubmitInfoDialog;
	
	
	@Override
	public boolean onInterceptSubmit() {
		showSubmitInfoDialog(mActivity.getSubmitInfoDialogItems());
		return true;
	}
	
	public void showSubmitInfoDialog(Collection<InfoItemAdapter.InfoItem> items){
		if(mSubmitInfoDialog == null){
			mSubmitInfoDialog = new Dialog(mActivity.getDialogContext(), R.style.dialog);
			mSubmitInfoDialog.setContentView(R.layout.dialog_submit_info);
			
			mSubmitInfoDialog.findViewById(R.id.btnModify).setOnClickListener(this);
			mSubmitInfoDialog.findViewById(R.id.btnSubmit).setOnClickListener(this);
			
			ListView lv = (ListView)mSubmitInfoDialog.findViewById(R.id.lv);
			mSubmitInfoAdapter = new SubmitInfoAdapter();
			lv.setDivider(null);
			lv.setAdapter(mSubmitInfoAdapter);
		}
		ListView lv = (ListView)mSubmitInfoDialog.findViewById(R.id.lv);
		// At most eight rows tall: 3 items give 3 rows, 12 give 8 with scrolling.
		setSubmitDialogListViewHeight(lv, Math.min(items.size(), 8));
		
		mSubmitInfoAdapter.replaceAll(items);
		
		mSubmitInfoDialog.show();
	}
	
	protected void setSubmitDialogListViewHeight(ListView lv,int itemShowCount){
		// Each row counts as 30dp converted to pixels; zero rows give zero height.
		int height = itemShowCount * SystemUtils.dipToPixel(mActivity, 30);
		ViewGroup.LayoutParams lp = lv.getLayoutParams();
		// Changes the existing layout params, so the list must already belong to a layout.
		lp.height = height;
		lv.setLayoutParams(lp);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btnModify){
			if(mSubmitInfoDialog != null){
				mSubmitInfoDialog.dismiss();
			}
		}else if(id == R.id.btnSubmit){
			mActivity.continueSubmit(this);
			if(mSubmitInfoDialog != null){
				mSubmitInfoDialog.dismiss();
			}
		}
	}
}

/*
 * Shows a bottom card with details of the company picked on an arrival map, and lets the user call
 * its contact, plan a route to it, or confirm arrival of a delivery. showCompanyDetail fills and
 * reveals the card, while a map click or hideCompanyDetail hides it. Every real change of
 * visibility is reported to each VisibleChangePlugin on the activity. The confirm button sends a
 * delivery-list request for the selected company. onActivityEventEnd then picks between a list
 * dialog and opening ArrivalOkActivity directly, depending on how many deliveries come back.
 */
package com.garbenor.waiqing.ui.report.arrival;

import android.app.Dialog;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.ui.VisibleChangePlugin;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ArrivalMapDetailPlugin extends ActivityPlugin<BaseActivity> implements 
		View.OnClickListener,XMapActivity.OnMapClickPlugin,BaseActivity.OnActivityEventEndPlugin{
	@ViewInject(idString="tvCompanyName")
	TextView mTextViewCompanyName;
	@ViewInject(idString="tvCompanyAddr")
	TextView mTextViewCompanyAddr;
	@ViewInject(idString="tvCompanyContact")
	TextView mTextViewCompanyContact;
	@ViewInject(idString="tvCall")
	TextView mTextViewCall;
	@ViewInject(idString="tvNavigate")
	TextView mTextViewNavigate;
	
	@ViewInject(idString="vDivider")
	View mViewDivider;
	@ViewInject(idString="flConfirm")
	FrameLayout	mFrameLayoutConfirm;
	@ViewInject(idString="tvConfirm")
	TextView mTextViewConfirm;
	
	/**
	 * Root of the card, either found in the activity layout or inflated here; it is shown and
	 * hidden as a whole.
	 */
	private View mViewDetail;
	/**
	 * Target of the call, navigate and confirm actions; these do nothing while it is null.
	 */
	private Company mCurrentSelectedCompany;
	
	/**
	 * Kept apart from the view's own visibility so listeners are told only on a real hidden/shown
	 * transition.
	 */
	private boolean mIsShowing;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// Reuses a card already in the activity layout; otherwise inflates one and pins it to the
		// bottom over the content at full width.
		View v = activity.findViewById(R.id.rlCompanyCard);
		if(v == null){
			v = SystemUtils.inflate(mActivity, R.layout.arrival_map_detail);
			mActivity.addContentView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		// Binds the @ViewInject fields to views under v, so it must run before any of those fields
		// is used below.
		FinalActivity.initInjectedView(this, v);
		mViewDetail = v;
		
		mTextViewCall.setOnClickListener(this);
		mTextViewNavigate.setOnClickListener(this);
		mTextViewConfirm.setOnClickListener(this);
		// A clickable card consumes touches on itself instead of letting them reach the views
		// behind it, such as the map.
		mViewDetail.setClickable(true);
		// The relative (start-side) drawable setter exists only from API 17, so older devices fall
		// back to the left-side setter.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			mTextViewConfirm.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.gen_graph_receipt, 0, 0, 0);
		}else{
			mTextViewConfirm.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_graph_receipt, 0, 0, 0);
		}
	}
	
	public void setShowCompany(Company shopCompany){
		mCurrentSelectedCompany = shopCompany;
	}
	
	public View getDetailView(){
		return mViewDetail;
	}

	@Override
	public void onMapClick(XLatLng latLng) {
		// Clearing the selection first means call, navigate and confirm have no target until
		// another company is shown.
		mCurrentSelectedCompany = null;
		hideCompanyDetail();
	}
	public void showCompanyDetail(ArrivalDistribution com){
		mCurrentSelectedCompany = com;
		mTextViewCompanyName.setText(com.company);
		mTextViewCompanyAddr.setText(com.location);
		// Joins the contact parts that are present with " - ". For example, name N and phone P
		// give "N - P". A phone alone gives " - P". If none are present the line is made
		// INVISIBLE, which keeps its space in the layout.
		StringBuffer sBuffer = new StringBuffer();
		if(!TextUtils.isEmpty(com.contact_name)){
			sBuffer.append(com.contact_name);
		}
		if(!TextUtils.isEmpty(com.contact_position)){
			sBuffer.append(" - "+com.contact_position);
		}
		if(!TextUtils.isEmpty(com.contact_phone)){
			sBuffer.append(" - "+com.contact_phone);
		}
		if(TextUtils.isEmpty(sBuffer.toString())){
			mTextViewCompanyContact.setVisibility(View.INVISIBLE);
		}else{
			mTextViewCompanyContact.setVisibility(View.VISIBLE);
			mTextViewCompanyContact.setText(sBuffer.toString());
		}
		
		
		// The confirm area and its divider appear only when delivery_id contains the local user.
		// GONE removes them from the layout entirely.
		if(com.delivery_id.contains(IMKernel.getLocalUser())){
			mViewDivider.setVisibility(View.VISIBLE);
			mFrameLayoutConfirm.setVisibility(View.VISIBLE);
		}else{
			mViewDivider.setVisibility(View.GONE);
			mFrameLayoutConfirm.setVisibility(View.GONE);
		}
		
		// On a repeat call while already showing, only the text is refreshed and listeners are not
		// notified again.
		if(!isDetailShowing()){
			mIsShowing = true;
			mViewDetail.setVisibility(View.VISIBLE);
			Collection<VisibleChangePlugin> plugins = mActivity.getPlugins(VisibleChangePlugin.class);
			for(VisibleChangePlugin plugin : plugins){
				plugin.onVisibleChanged(this, true);
			}
		}
	}
	
	public boolean isDetailShowing(){
		return mIsShowing;
	}
	
	/**
	 * Does nothing if the card is already hidden, so listeners never get two "false" calls in a
	 * row.
	 */
	public void hideCompanyDetail(){
		if(isDetailShowing()){
			mIsShowing = false;
			mViewDetail.setVisibility(View.GONE);
			Collection<VisibleChangePlugin> plugins = mActivity.getPlugins(VisibleChangePlugin.class);
			for(VisibleChangePlugin plugin : plugins){
				plugin.onVisibleChanged(this, false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tvCall){
			if(mCurrentSelectedCompany != null){
				if(!TextUtils.isEmpty(mCurrentSelectedCompany.contact_phone)){
					WUtils.showClickPhoneDialog(mActivity, mCurrentSelectedCompany.contact_phone);
				}else{
					ToastManager.getInstance(mActivity).show(R.string.clientmanage_nearby_no_phone);
				}
			}
		}else if(v.getId() == R.id.tvNavigate){
			if(mCurrentSelectedCompany != null){
				// Route runs from the last known device location to the company's coordinates,
				// with its location text as the destination label.
				XLatLng endPoint = new XLatLng(mCurrentSelectedCompany.getLat(), mCurrentSelectedCompany.getlng());
				WUtils.requestRoutePlanning(mActivity, XLocationManager.getLastKnownLocation(), 
						endPoint, mCurrentSelectedCompany.location);
			}
		}else if(v.getId() == R.id.tvConfirm){
			if(mCurrentSelectedCompany != null){
				showDeliveListDialog();
			}
		}else if(v.getId() == R.id.ivClose){
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
		}
		
	}
	private Dialog mDialog;
	private TextView mTextViewDialogTitle;
	private ImageView mImageViewDialogClose;
	private ListView mListViewDialog;
	private DialogListAdapter mDialogListAdapter;
	/**
	 * Builds a new dialog on each confirm but does not show it. Whether it is shown is decided in
	 * onActivityEventEnd once the delivery list arrives.
	 */
	private void showDeliveListDialog() {
		mDialog = new Dialog(mActivity, R.style.dialog);
		mDialog.setContentView(R.layout.payment_dialog_delive_list);
		mTextViewDialogTitle = (TextView) mDialog.findViewById(R.id.tvTitle);
		mImageViewDialogClose = (ImageView) mDialog.findViewById(R.id.ivClose);
		mListViewDialog = (ListView) mDialog.findViewById(R.id.lv);
		
		mImageViewDialogClose.setOnClickListener(this);
		mTextViewDialogTitle.setText(mCurrentSelectedCompany.getName());
		mDialogListAdapter = new DialogListAdapter(mActivity);
		mListViewDialog.setAdapter(mDialogListAdapter);
		mActivity.pushEvent("map_/distribution/deliverylist/orderdelivelist", buildParams());
	}
	/**
	 * Request parameters for the delivery-list query. It returns null when no company is selected,
	 * and that null is passed on to pushEvent as it stands.
	 */
	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "-1");
        params.put("select_type", "3");
        params.put("time_start", "0");
        // Integer division by 1000, so a time of 123456 becomes 123.
        params.put("time_end", String.valueOf(XApplication.getFixSystemTime()/1000));
        params.put("lat", "");
        params.put("lng", "");
        if("26".equals(WUtils.getParentFunId(mActivity))){
        	params.put("data_type", "2");
        }
        if(mCurrentSelectedCompany != null){
        	params.put("cli_id", mCurrentSelectedCompany.getId());
        }else{
        	return null;
        }
        return params;
	}
	@Override
	public void onActivityEventEnd(Event event) {
		// The event code here must match the one pushed in showDeliveListDialog and after a
		// confirmed arrival.
		if(event.isEventCode("map_/distribution/deliverylist/orderdelivelist")){
			if(event.isSuccess()){
				List<ArrivalWaitActivity.ArrivalWait> waitDeliveryDTOs = event.findReturnParam(List.class);
				
				// With two or more deliveries the list is filled and the dialog shown. With
				// exactly one, an open dialog is refreshed; otherwise that delivery opens at once
				// in ArrivalOkActivity and no dialog appears. With none or null, an open dialog is
				// closed.
				if(waitDeliveryDTOs!=null && waitDeliveryDTOs.size()> 1){
					mDialogListAdapter.replaceAll(waitDeliveryDTOs);
					if(mDialog!=null && !mDialog.isShowing()){
						mDialog.show();
					}

				}else if(null != waitDeliveryDTOs && waitDeliveryDTOs.size() == 1){
					if(mDialog!=null && mDialog.isShowing()){
						mDialogListAdapter.replaceAll(waitDeliveryDTOs);
					}else{
						ArrivalWaitActivity.ArrivalWait wait = waitDeliveryDTOs.get(0);
						ArrivalOkActivity.launch(mActivity,wait.getId());
					}
					
				}else{
					if(mDialog!=null && mDialog.isShowing()){
						mDialog.dismiss();
					}
				}
				
			}
		}else if(event.isEventCode("/distribution/deliveryup/arrivalsureadd")){
			if(event.isSuccess()){
				mActivity.pushEvent("map_/distribution/deliverylist/orderdelivelist", buildParams());
			}
		}
		
}
	/**
	 * Lists the deliveries in the dialog; each row's confirm button opens ArrivalOkActivity for
	 * that delivery.
	 */
	private static class DialogListAdapter extends BaseAdapter{
		private BaseActivity mActivity;
		private List<ArrivalWaitActivity.ArrivalWait> mList = new ArrayList<ArrivalWaitActivity.ArrivalWait>();
		
		
		public DialogListAdapter(BaseActivity activity){
			mActivity = activity;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int item) {
			return mList.get(item);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so only positions tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so inflating and view injection
			// happen once per row view.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.payment_dialog_adapter_delive);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final ArrivalWaitActivity.ArrivalWait wait = mList.get(position);
			holder.mTextViewOrderNum.setText(wait.code);
			holder.mTextViewNum.setText(WUtils.getString(R.string.client_stock_num, String.valueOf(wait.total_num)));
			holder.mTextViewPostman.setText(WUtils.getString(R.string.report_delivery_staff)
					+ ": " + wait.delive_name);
			// A new listener is set on every bind so a recycled row always opens the delivery it
			// currently shows.
			holder.mTextViewDelive.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrivalOkActivity.launch(mActivity, wait.getId());
				}
			});
			// The confirm button is visible only for deliveries whose delive_id equals the local
			// user. INVISIBLE keeps the row layout stable.
			if(wait.delive_id.equals(IMKernel.getLocalUser())){
				holder.mTextViewDelive.setVisibility(View.VISIBLE);
			}else{
				holder.mTextViewDelive.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		
		/**
		 * A null list leaves the current items in place but still triggers a redraw.
		 */
		public void replaceAll(List<ArrivalWaitActivity.ArrivalWait> list){
			if(list != null){
				mList.clear();
				mList.addAll(list);
			}
			notifyDataSetChanged();
		}
		
		private static class ViewHolder{
			@ViewInject(idString="tvOrderNum")
			TextView mTextViewOrderNum;
			@ViewInject(idString="tvNum")
			TextView mTextViewNum;
			@ViewInject(idString="tvPostman")
			TextView mTextViewPostman;
			@ViewInject(idString="tvDelive")
			TextView mTextViewDelive;
			
			public ViewHolder(View v){
				// Fills the annotated fields from the row view v using the same injection as the
				// card.
				FinalActivity.initInjectedView(this, v);
			}
		}
		
	}
}

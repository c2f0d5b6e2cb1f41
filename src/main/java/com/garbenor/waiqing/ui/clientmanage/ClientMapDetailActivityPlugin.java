/*
 * Shows a bottom card for the selected map company with its name, address and contact line, plus
 * buttons to call it, route to it or open its detail screen. On attach it reuses a card already in
 * the layout or inflates one and adds it at the bottom, then injects the text views.
 * showCompanyDetail fills the card and records the selection, while a map click clears the
 * selection and hides the card. Every hidden-to-shown or shown-to-hidden change notifies the
 * activity's VisibleChangePlugins, and mIsShowing makes sure that happens only on a real change.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.ui.VisibleChangePlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.Iterator;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public final class ClientMapDetailActivityPlugin extends ActivityPlugin<BaseActivity> 
											  implements View.OnClickListener,XMapActivity.OnMapClickPlugin{

	/**
	 * Root of the card; showing and hiding it is done by changing its visibility.
	 */
	private View mViewDetail;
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
	@ViewInject(idString="tvDetail")
	TextView mTextViewDetail;
	
	/**
	 * Company that the three buttons act on. While it is null, call, navigate and detail do
	 * nothing.
	 */
	private Company mCurrentSelectedCompany;
	/**
	 * Starts false, so the first showCompanyDetail always makes the card visible and sends a
	 * notification.
	 */
	private boolean mIsShowing;

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		View view = activity.findViewById(R.id.rlCompanyCard);
		if(view == null){
			view = SystemUtils.inflate(mActivity, R.layout.clientmanage_map_detail);
			mActivity.addContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		// Injection must come before the listener calls below, because the annotated fields stay
		// null until then.
		FinalActivity.initInjectedView(this, view);
		mViewDetail = view;
		mTextViewCall.setOnClickListener(this);
		mTextViewNavigate.setOnClickListener(this);
		mTextViewDetail.setOnClickListener(this);
		// Making the card clickable lets it consume taps on its empty areas instead of passing
		// them to views underneath.
		mViewDetail.setClickable(true);
	}
	
	/**
	 * Changes only the selection; the card's text and visibility stay as they are.
	 */
	public void setShowCompany(Company company){
		mCurrentSelectedCompany = company;
	}
	
	public void showCompanyDetail(String id){
	}
	
	public View getDetailView(){
		return mViewDetail;
	}
	
	@Override
	public void onMapClick(XLatLng point) {
		mCurrentSelectedCompany = null;
		hideCompanyDetail();
	}
	
	public void showCompanyDetail(DistributionCompany company){
		mCurrentSelectedCompany = company;
		mTextViewCompanyName.setText(company.company);
		mTextViewCompanyAddr.setText(company.location);
		// Joins contact name, position and phone with " - ": "A", "", "123" gives "A - 123". An
		// empty name with a position gives a leading " - ". When all three are empty the line
		// becomes INVISIBLE, which keeps its space in the layout.
		StringBuffer sb = new StringBuffer();
		if(!TextUtils.isEmpty(company.contact_name)){
			sb.append(company.contact_name);
		}
		if(!TextUtils.isEmpty(company.contact_position)){
			sb.append(" - " + company.contact_position);
		}
		if(!TextUtils.isEmpty(company.contact_phone)){
			sb.append(" - " + company.contact_phone);
		}
		if(TextUtils.isEmpty(sb.toString())){
			mTextViewCompanyContact.setVisibility(View.INVISIBLE);
		}else{
			mTextViewCompanyContact.setVisibility(View.VISIBLE);
			mTextViewCompanyContact.setText(sb.toString());
		}
		// Text is refreshed on every call, but visibility and notifications change only on the
		// hidden-to-shown step.
		if(!isDetailShowing()){
			mIsShowing = true;
			mViewDetail.setVisibility(View.VISIBLE);
			for(Iterator iterator = ((BaseActivity)mActivity).getPlugins(VisibleChangePlugin.class).iterator(); iterator.hasNext();){
				VisibleChangePlugin p = (VisibleChangePlugin) iterator.next();
				p.onVisibleChanged(this, true);
			}
		}
	}
	
	public boolean isDetailShowing(){
		return mIsShowing;
	}
	
	public void hideCompanyDetail(){
		// Does nothing when the card is already hidden, so listeners hear no repeated false.
		if(isDetailShowing()){
			mIsShowing = false;
			mViewDetail.setVisibility(View.GONE);
			for(Iterator iterator = ((BaseActivity)mActivity).getPlugins(VisibleChangePlugin.class).iterator(); iterator.hasNext();){
				VisibleChangePlugin p = (VisibleChangePlugin) iterator.next();
				p.onVisibleChanged(this, false);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tvCall){
			if(mCurrentSelectedCompany != null){
				// With no phone number a toast is shown instead of the dial dialog.
				if(!TextUtils.isEmpty(mCurrentSelectedCompany.contact_phone)){
					WUtils.showClickPhoneDialog(mActivity, mCurrentSelectedCompany.contact_phone);
				}else{
					ToastManager.getInstance(mActivity).show(R.string.clientmanage_nearby_no_phone);
				}
			}
		}else if(v.getId() == R.id.tvNavigate){
			if(mCurrentSelectedCompany != null){
				// Plans a route from the last known location to the company's coordinates, using
				// its location text as the destination label.
				XLatLng endPoint = new XLatLng(mCurrentSelectedCompany.getLat(),mCurrentSelectedCompany.getlng());
				WUtils.requestRoutePlanning(mActivity, XLocationManager.getLastKnownLocation(), endPoint, mCurrentSelectedCompany.location);
			}
		}else if(v.getId() == R.id.tvDetail){
			if(mCurrentSelectedCompany != null)
				ClientManageUtils.launchDetailActivity(mActivity, WUtils.getFunId(mActivity), mCurrentSelectedCompany.getId(), mCurrentSelectedCompany.getName());
		}
	}

}

/*
 * Builds the approval section of fill and detail screens. In fill mode it adds two adapter
 * sections to the activity: one that lists approvers and one that holds an add-approver row, which
 * launches LeaderActivity and carries an ApprovalFieldsFillActivityPlugin. In detail mode it picks
 * a version 1 or version 2 status adapter and button provider from the activity's UI type, gives
 * the adapter the status-to-UI map, and registers an ApprovalFieldsDetailActivityPlugin. The
 * chained setters only store fields, and onBuildDetailItems reads them, so they must be called
 * before building. The two private providers place the pass and no-pass buttons either as bottom
 * tab items or in a lazily inflated bottom bar.
 */
package com.garbenor.waiqing.ui.approval;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.choose.LeaderActivity;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.baseui.XScreenView;
import com.garbenor.waiqing.baseui.XScreenView.XScreenLayoutParams;
import com.garbenor.waiqing.ui.a.fieldsitem.DividerFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter.TabButtonInfo;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin.ApprovalButtonProvider;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin.ApprovalInterface;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin.ApprovalSettingProvider;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin.SuggestionEditTextProvider;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.List;

public class ApprovalFieldsItem extends FieldsItem {

	private ApprovalSettingProvider mSettingProvider;
	/**
	 * Default title from resources. Version 2 detail uses it as the divider name, and version 1
	 * passes it to the status adapter.
	 */
	private CharSequence mTitle = WUtils.getString(R.string.approval_status);
	private ApprovalInterface mInterface;
	private HashMap<String, ApproveStatusUIProvider> mMapStatusToUIProvider;
	
	public ApprovalFieldsItem(String id) {
		super(id);
	}

	/**
	 * Only onBuildDetailItems reads this provider, so set it before the detail items are built.
	 */
	public ApprovalFieldsItem setApproverSettingProvider(ApprovalSettingProvider provider){
		mSettingProvider = provider;
		return this;
	}
	
	public ApprovalFieldsItem setTitle(CharSequence title){
		mTitle = title;
		return this;
	}
	
	/**
	 * The interface also decides whether an event handler is registered. If it is left null, the
	 * detail plugin is registered without one.
	 */
	public ApprovalFieldsItem setDetailApprovalInterface(ApprovalInterface i){
		mInterface = i;
		return this;
	}

	/**
	 * The map is created on first use. Adding the same status again replaces its provider. If
	 * nothing is added, the detail adapter receives a null map.
	 */
	public ApprovalFieldsItem addStatusUIProvider(String status,ApproveStatusUIProvider provider){
		if(mMapStatusToUIProvider == null){
			mMapStatusToUIProvider = new HashMap<String, ApprovalFieldsItem.ApproveStatusUIProvider>();
		}
		mMapStatusToUIProvider.put(status, provider);
		return this;
	}
	
	@Override
	public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		// This activity-made adapter is the section that lists the approvers. In FillVersion2 a
		// non-collapsible divider named after the approval process goes into the passed adapter
		// first, and the list gets the version 2 view provider.
		InfoItemAdapter infoItemAdapter = activity.createInfoItemAdapter();
		if(activity.getItemUIType() == ItemUIType.FillVersion2){
			new DividerFieldsItem(getId() + "_divider")
			.setFillCanCollapse(false)
			.setName(R.string.approval_process)
			.buildFillItem(activity, adapter);
			infoItemAdapter.setDefaultViewProvider(new ApprovalFieldsFillItemVersion2ViewProvider());
		}
		activity.addAdapterToSection(infoItemAdapter);
		
		// A separate section placed after the list. The add-approver row built below goes into it.
		InfoItemAdapter addInfoItemAdapter = new InfoItemAdapter();
		activity.addAdapterToSection(addInfoItemAdapter);
		
		// Keeps this item's id out of the draft, as addIgoneDraftId is used here.
		activity.addIgoneDraftId(getId());
		
		// The plugin receives both sections and is attached to the add row below as its id plugin.
		ApprovalFieldsFillActivityPlugin approvalFieldsFillActivityPlugin = new ApprovalFieldsFillActivityPlugin(getId(), infoItemAdapter, addInfoItemAdapter);
	
		// The add row's view provider follows the UI type. Only the version 2 provider is given
		// the approver list adapter.
		FillActivity.FillItemBuilder builder = new FillActivity.FillItemBuilder(buildFillInfoItem(
				activity.getItemUIType())
				.viewProvider(activity
						.getItemUIType() == ItemUIType.FillVersion2 ? 
										new ApprovalFieldsFillActivityPlugin.AddApproverInfoItemViewProviderVersion2(
												infoItemAdapter) : 
										new ApprovalFieldsFillActivityPlugin.AddApproverInfoItemViewProvider()));
		// The launch provider opens LeaderActivity with the flag true. build places the row into
		// addInfoItemAdapter.
		builder.launchProvider(new ApprovalFieldsFillActivityPlugin.AddApproverLaunchProvider(
				LeaderActivity.class,true)).idPlugin(approvalFieldsFillActivityPlugin).build(addInfoItemAdapter, activity);
	}

	@Override
	public void onBuildDetailItems(DetailActivity activity, List<InfoItem> items) {
		// Each branch assigns all three locals. In version 2 the status adapter also acts as the
		// suggestion provider; in version 1 the button provider does.
		ApprovalStatusAdapter adapter;
		ApprovalButtonProvider provider;
		SuggestionEditTextProvider suggestionProvider;
		if(activity.getItemUIType() == ItemUIType.DetailVersion2){
			DividerFieldsItem dividerFieldsItem = new DividerFieldsItem(getId() + "_divider");
			// String.valueOf turns a null title into the text "null".
			dividerFieldsItem.setName(String.valueOf(mTitle));
			// The divider goes into this item's own info adapter and is then handed to the version
			// 2 status adapter.
			dividerFieldsItem.buildDetailItems(activity, getInfoItemAdapter());
			ApprovalStatusAdapterVersion2 ApprovalStatusAdapterVersion2 = new ApprovalStatusAdapterVersion2(
							activity,dividerFieldsItem);
			
			adapter = ApprovalStatusAdapterVersion2;
			
			provider = new ApprovalButtonProviderVersion2(activity);
			
			suggestionProvider = ApprovalStatusAdapterVersion2;
		}else{
			ApprovalStatusAdapterVersion1 ApprovalStatusAdapterVersion1 = new ApprovalStatusAdapterVersion1(activity);
			
			adapter = ApprovalStatusAdapterVersion1;
			
			ApprovalButtonProviderVersion1 ApprovalButtonProviderVersion1 = new ApprovalButtonProviderVersion1(activity);
			
			provider = ApprovalButtonProviderVersion1;
			
			// Only version 1 passes the title to the adapter. Version 2 shows it through the
			// divider above.
			adapter.setTitle(mTitle);
			
			suggestionProvider = ApprovalButtonProviderVersion1;
		}
		// Set after either branch, so both versions share the same map, which may be null.
		adapter.mMapStatusToApproveStatusUIProvider = mMapStatusToUIProvider;
		activity.addAdapterToSection(adapter);
		ApprovalFieldsDetailActivityPlugin approvalFieldsDetailActivityPlugin = new ApprovalFieldsDetailActivityPlugin(mInterface, mSettingProvider, adapter);
		approvalFieldsDetailActivityPlugin.setApprovalButtonprovider(provider)
										  .setSuggestionEditTextProvider(suggestionProvider);
		// Without an interface there is no approve event code, so only plugin registration below
		// happens.
		if(mInterface != null){
			activity.registerActivityEventHandlerEx(mInterface.getApproveEventCode(), 
					approvalFieldsDetailActivityPlugin);
		}
		activity.registerPlugin(approvalFieldsDetailActivityPlugin);
	}
	
	/**
	 * Builds a custom view for an approval status. Providers are kept in a map keyed by the status
	 * string.
	 */
	public interface ApproveStatusUIProvider{
		View onBuildStatusUI(ApprovalStatusAdapter adapter,ApprovalInfo info);
	}
	
	/**
	 * Pass and no-pass are items in the bottom tab adapter from WUtils.initBottomTabUI. They are
	 * looked up by the ids "pass" and "no_pass".
	 */
	private static class ApprovalButtonProviderVersion2 implements ApprovalButtonProvider{
		String mPassId = "pass";
	    String mNoPassId = "no_pass";
		private TabButtonAdapter mTabButtonAdapter;
		
		
		public ApprovalButtonProviderVersion2(BaseActivity activity){
			 mTabButtonAdapter = WUtils.initBottomTabUI(activity);
			 mTabButtonAdapter.addItem(mPassId, R.string.approval_pass, R.drawable.tab2_btn_agree);
			 mTabButtonAdapter.addItem(mNoPassId, R.string.approval_nopass, R.drawable.tab2_btn_disagree);
			 // 默认不显示
			 mTabButtonAdapter.hideItem(mPassId);
			 mTabButtonAdapter.hideItem(mNoPassId);
		}
		
		@Override
		public void setIsShow(boolean show) {
			// Both buttons are always shown or hidden together.
			mTabButtonAdapter.showItem(mPassId, show);
			mTabButtonAdapter.showItem(mNoPassId, show);
		}

		@Override
		public boolean isShow() {
			// Returns true whatever setIsShow last set.
			return true;
		}

		@Override
		public void setPassButtonClickListener(android.view.View.OnClickListener l) {
			// If the tab item is not found, the listener is not attached.
			TabButtonInfo findTabButtonInfo = mTabButtonAdapter.findTabButtonInfo(mPassId);
			if(findTabButtonInfo != null){
				findTabButtonInfo.setClickListener(l);
			}
		}

		@Override
		public void setNoPassButtonClickListener(android.view.View.OnClickListener l) {
			TabButtonInfo findTabButtonInfo = mTabButtonAdapter.findTabButtonInfo(mNoPassId);
			if(findTabButtonInfo != null){
				findTabButtonInfo.setClickListener(l);
			}
		}

		@Override
		public void setButtonEnable(boolean enable) {
			// Enabling applies to both tab items at once.
			mTabButtonAdapter.setEnableItem(mPassId, enable);
			mTabButtonAdapter.setEnableItem(mNoPassId, enable);
		}
		
	}
	/**
	 * One inflated layout, approval_button_version1, holds the pass and no-pass buttons and the
	 * suggestion EditText. init creates it on first use.
	 */
	private static class ApprovalButtonProviderVersion1 implements ApprovalButtonProvider,SuggestionEditTextProvider{

		View mSuggestionView;
		BaseActivity mActivity;
		
		public ApprovalButtonProviderVersion1(BaseActivity activity){
			mActivity = activity;
		}
		
		@Override
		public void setIsShow(boolean show) {
			// Before init has created the bar, this does nothing. Showing the bar also hides the
			// view R.id.hlv.
			if(mSuggestionView != null){
				if(show){
					 WUtils.hideView(mActivity, R.id.hlv);
					 mSuggestionView.setVisibility(View.VISIBLE);
				 }else{
					 mSuggestionView.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public boolean isShow() {
			// Needs the bar to exist already, which happens after a listener is set or the edit
			// text is fetched, because the field is read without a null check.
			return mSuggestionView.getVisibility() == View.VISIBLE;
		}

		@Override
		public void setPassButtonClickListener(OnClickListener l) {
			// init makes sure the bar exists before the button lookup.
			init();
			View yesView = mSuggestionView.findViewById(R.id.approvalYes);
			yesView.setOnClickListener(l);
		}

		@Override
		public void setNoPassButtonClickListener(OnClickListener l) {
			init();
			View noView = mSuggestionView.findViewById(R.id.approvalNo);
			noView.setOnClickListener(l);
		}

		@Override
		public void setButtonEnable(boolean enable) {
			// Before init this does nothing, so enable state set earlier is not stored.
			if(mSuggestionView != null){
				View yesView = mSuggestionView.findViewById(R.id.approvalYes);
				View noView = mSuggestionView.findViewById(R.id.approvalNo);
				
				WUtils.setViewEnable(yesView, enable);
				WUtils.setViewEnable(noView, enable);
			}
		}
		
		/**
		 * The bar is inflated only once. It is attached at index 0 of the XScreenView bottom area
		 * only if it has no parent and xscreen_view exists; otherwise it stays detached but is
		 * still used.
		 */
		private void init(){
			if(mSuggestionView == null){
				mSuggestionView = getApprovalSuggestionView(mSuggestionView);
				// 初始化审批栏
				if(mSuggestionView.getParent() == null){
					XScreenView xScreenView = (XScreenView) mActivity.findViewById(R.id.xscreen_view);
					if (xScreenView != null) {
						xScreenView.addBottomView(mSuggestionView, 0, new XScreenLayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				}
			}
		}
		
		/**
		 * 获取审批的View，如果oldView为空则创建一个
		 */
		public View getApprovalSuggestionView(View oldView) {
			if (oldView == null) {
				oldView = SystemUtils.inflate(mActivity,R.layout.approval_button_version1);
			}
			return oldView;
		}

		@Override
		public EditText getSuggestionEditText() {
			// Fetching the edit text also creates and attaches the bar.
			init();
			return (EditText) mSuggestionView.findViewById(R.id.etSuggestion);
		}
		
	}
	
}

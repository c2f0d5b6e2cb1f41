/*
 * Abstract detail screen for one approval request. onCreate keeps only the request id from the
 * intent, binds the modify and approve events, adds a hidden delete tab and builds the status
 * views. Data arrives when pull-to-refresh pushes the detail event with mId. onUpdateUI runs for
 * updates and after a successful approval: it stores the item, sets the status text and stamp, and
 * shows delete to the owner. Subclasses supply the event codes and fields, and addCommonAdapter
 * adds the shared photo, copy-to and approval fields.
 */
package com.garbenor.waiqing.ui.approval;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.tools.ListViewScrollViewPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.view.MoneyInfoItemDisplayer;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.ApprovalRefreshListView;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;

public abstract class ApprovalDetailActivity extends DetailActivity
	implements View.OnClickListener,ApprovalFieldsDetailActivityPlugin.ApprovalInterface,DetailActivity.UpdateUIActivityPlugin<ApplyItem>{
	/**
	 * Null until the first onUpdateUI, because onInitApplyItem clears it.
	 */
	protected ApplyItem mApplyItem;
	protected String mId;
	
	private ImageView mIvStatus;
	protected TextView mTextViewStatus;
	protected MoneyInfoItemDisplayer mMoneyDisplayer = new MoneyInfoItemDisplayer();
	
	/**
	 * Ids of fields hidden while their data is empty. The list is created lazily.
	 */
	protected ArrayList<String> mCheckEmptyHideIds;
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = FunUtils.getDetailTitle(this);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_with_status;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so mId and the hide-on-first-load flag are set before the
		// base class initialises.
		onInitApplyItem();
		super.onCreate(savedInstanceState);
		registerPlugin(this);
		// Update binding happens only for subclasses that supply a modify code.
		if(!TextUtils.isEmpty(getModifyEventCode())){
			bindUpdateEventCode(getModifyEventCode());
		}
		addAndManageEventListener(getApproveEventCode());
		// shown in onUpdateUI while the request is the user's own and not passed
		mTabButtonAdapter.addItem(R.string.delete, R.drawable.tab_btn_delete);
		mTabButtonAdapter.hideItem(R.string.delete);
		updateBaseItem(mApplyItem);
		
		// Status label pinned to the right of the title bar with a 10dp right margin; it starts
		// GONE.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, WUtils.dipToPixel(10), 0);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		TextView tv = new TextView(this);
		mRelativeLayoutTitle.addView(tv, lp);
		mTextViewStatus = tv;
		tv.setVisibility(View.GONE);
		
		// The stamp image is optional in the layout. When present it scrolls with the list and is
		// handed to the refresh list view.
		mIvStatus = (ImageView) findViewById(R.id.activity_simple_pulltorefresh_with_status_iv_status);
		if(mIvStatus != null){
			ListViewScrollViewPlugin listPlugin = new ListViewScrollViewPlugin();
			registerPlugin(listPlugin.addScrollView(mIvStatus));
			if(mPullToRefreshPlugin.getRefreshView() instanceof ApprovalRefreshListView){
				((ApprovalRefreshListView)mPullToRefreshPlugin.getRefreshView()).setIvApproval(mIvStatus);
			}
		}
		
		// tapping the status scrolls the list to the approval status section
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Sums the row counts of the sections up to and including the first
						// ApprovalStatusAdapter. For example, sections of 3 and then 2 rows (the
						// status section) give position 5.
						int pos = 0;
						for(BaseAdapter ad : getInfoItemSectionAdapter().getAllSectionAdapter()){
							if(ad instanceof ApprovalStatusAdapter){
								pos += ad.getCount();
								break;
							}
							pos += ad.getCount();
						}
						getPullToRefreshPlugin().smoothSetSelection(pos);
					}
				}, 200);
				
			}
		});
		
	}
	
	protected void onInitApplyItem() {
		// The "data" extra is used only for its id, and the item is dropped so fresh data is
		// fetched.
		mApplyItem = (ApplyItem) getIntent().getSerializableExtra("data");
		if(mApplyItem == null){
			mId = getIntent().getStringExtra("id");
		}else{
			mId = mApplyItem.getId();
		}
		setIsHideViewFirstLoad(true);
		mApplyItem = null;
	}

	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.DetailVersion2;
	}

	@Override
	public void onPullDownToRefresh() {
		// The request carries mId and the HTTP values gathered from the registered plugins.
		pushEventRefresh(getDetailEventCode(), new Object[]{mId,WUtils.buildHttpValuesByPlugin(this)});
	}
	
	protected void addCommonAdapter(){
		new PhotoFieldsItem("pics")
		.setSimplePhotoValuesDataContextCreator()
		.addToBuild(this);
		
		new SimpleFieldsItem("cc_to", R.string.clientmanage_client_chaosong_man)
		.setValuesDataContextCreator(new UserAndDeptValuesDataContextCreator("cc_to_list", "", "uid", "user_name"))
		.addToBuild(this);
		
		// The approval field calls back into this activity through ApprovalInterface to reach the
		// current item.
		new ApprovalFieldsItem("approval_id")
		.setDetailApprovalInterface(this)
		.addToBuild(this);
	}
		
	@Override
	public ApprovalItemBase getApprovalItem() {
		return mApplyItem;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// A successful approval returns an updated ApplyItem that redraws the screen.
		if(event.isEventCode(getApproveEventCode()) && event.isSuccess()){
			onUpdateUI(event.findReturnParam(ApplyItem.class));
		}
	}

	@Override
	public void onUpdateUI(ApplyItem item) {
		mApplyItem = item;
		ApprovalSetAdapter.setStatusForDetail(mTextViewStatus, item.status);
		mIvStatus.setVisibility(View.VISIBLE);
		// Statuses "1", "3" and "2" each pick a stamp image; any other value hides it.
		if("1".equals(item.status)){
			mIvStatus.setImageResource(R.drawable.attendance_yitongguo);
		}else if("3".equals(item.status)){
			mIvStatus.setImageResource(R.drawable.attendance_weitongguo);
		}else if("2".equals(item.status)){
			mIvStatus.setImageResource(R.drawable.attendance_daishenpi);
		}else{
			mIvStatus.setVisibility(View.GONE);
		}
		// Delete shows only when the local user created the request and its status is not "1".
		mTabButtonAdapter.showItem(R.string.delete, IMKernel.isLocalUser(item.uid) && !"1".equals(item.status));
		mPullToRefreshPlugin.getListView().invalidate();
	}
	
	/**
	 * Ids must be registered before their data arrives to take effect.
	 */
	public void addCheckEmptyHideId(String fields_id){
		if(mCheckEmptyHideIds == null){
			mCheckEmptyHideIds = new ArrayList<String>();
		}
		mCheckEmptyHideIds.add(fields_id);
	}
	
	@Override
	public void updateItem(String fields_id, DataContext dc) {
		super.updateItem(fields_id, dc);
		// For registered ids, visibility follows whether the new data is empty.
		if(mCheckEmptyHideIds != null && mCheckEmptyHideIds.contains(fields_id)){
			FieldsItem item = getFieldsItem(fields_id);
			if(item != null){
				if(WUtils.isEmptyDataContext(dc)){
					item.setIsShow(false);
				}else{
					item.setIsShow(true);
				}
			}
		}
	}
	
	@Override
	public abstract String getApproveEventCode();
	@Override
	public abstract String getDeleteEventCode();
	public abstract String getDetailEventCode();
	public abstract String getModifyEventCode();
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo tabInfo) {
		super.onTabButtonClicked(tabInfo);
		// The tab id is matched against the delete string because the tab was added under that
		// resource.
		if(tabInfo.getId().equals(getString(R.string.delete))){
			showYesNoDialog(R.string.dialog_delete_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Pushes the delete event for mId together with the success toast text.
					pushEventSuccessFinish(getDeleteEventCode(), R.string.toast_delete_success, mId);
				}
			});
		}
	}
	
}

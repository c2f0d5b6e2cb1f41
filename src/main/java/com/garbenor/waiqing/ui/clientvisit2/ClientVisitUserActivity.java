/*
 * Lets the user browse the organization tree of departments and users, each row showing visit
 * counts. One branch request, marked onlyCustomized and executed by GetVisitOrgRunner, returns the
 * whole tree. The tree is flattened into a cache of children keyed by department id, so opening a
 * non-root department reads the cache instead of sending another request. The root level, the list
 * event and the setup info are handled by the inherited screen. This class also enables tab
 * buttons according to the setup users and feeds the statistics header.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.activity.BaseUserLookActivity;
import com.garbenor.waiqing.activity.BaseUserSetupActivity;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitUtils;
import com.garbenor.waiqing.ui.clientvisit2.adapter.CountAdapter;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisitStatistics;
import com.garbenor.waiqing.ui.clientvisit2.entity.VisitOrgItem;
import com.garbenor.waiqing.ui.clientvisit2.http.GetVisitOrgRunner;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class ClientVisitUserActivity extends BaseUserLookActivity{
	
	private CountAdapter mCountAdapter;
	/**
	 * Maps a department id to its direct children; it is rebuilt in full after each successful
	 * branch fetch.
	 */
	private HashMap<String, List<VisitOrgItem>> cacheData = new HashMap<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The list and branch event codes both come from the URL provider chosen by this screen's
		// function id.
		addAndManageEventListener(ClientVisitUtils.getUrlProvider(WUtils.getFunId(ClientVisitUserActivity.this)).ClientVisitList);

		// Branch requests for the execute event code run through GetVisitOrgRunner; their return
		// value is read as a List of VisitOrgItem when the event ends.
		mEventManager.registerEventRunner(getExcuteEventCode(), new GetVisitOrgRunner());
	}
	
	@Override
	public void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		
		// Added after the base values, so this entry wins if the base already set the same key.
		values.put("onlyCustomized", "true");
	}

    @Override
	protected String onGetExcuteEventCode() {
		return ClientVisitUtils.getUrlProvider(WUtils.getFunId(ClientVisitUserActivity.this)).ClientVisitBranch;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void onExecuteEventRunEnd(Event event) {
		// The first event parameter is the requested department id; it decides whether the base
		// class or the cache handles the result.
		String deptId= (String) event.getParamAtIndex(0);
		if(event.isSuccess()) {
			List<VisitOrgItem> orgItems = event.findReturnParam(List.class);
			// Clearing first means departments missing from the new tree no longer resolve.
			cacheData.clear();
			fillCacheData(orgItems);
			if(isRootLevel(deptId)) {
				super.onExecuteEventRunEnd(event);
			}else {
				// Below the root, the clicked department's children are shown straight from the
				// freshly rebuilt cache.
				handleDeptChilds(false, deptId, cacheData.get(deptId));
			}
		}
    }
	
	// Caches the children of every department in the tree, keyed by department id
	protected void fillCacheData(List<VisitOrgItem> orgItems){
		orgItems.forEach(i->{
			if(i.isDepartment) {
				List<VisitOrgItem> list= i.children == null ? new ArrayList<VisitOrgItem>() : i.children;
				cacheData.put(i.getId(), list);
				fillCacheData(list);
			}
		});
	}
	
	@Override
	public void requestOpenNextLevel(String deptId) {
		if(isRootLevel(deptId)) {
			super.requestOpenNextLevel(deptId);
		}else {
			// Records the clicked department, then shows its cached children with no request; an
			// id missing from the cache yields null children.
			mClickDepartId=deptId;
			handleDeptChilds(false, deptId, cacheData.get(deptId));
		}
	}

	@Override
	protected void onInitSetupTipView(View viewTip) {
		super.onInitSetupTipView(viewTip);
		ClientVisitUtils.initSetupTipView(viewTip);
	}
	
	@Override
	protected void onHandleSetUpInfo(BaseUserSetupActivity.SetupInfo setupInfo) {
		super.onHandleSetUpInfo(setupInfo);
	}

	@Override
	protected HideableAdapter onCreateCountAdapter() {
		// Kept in a field so onEventRunEnd can push statistics into the header.
		mCountAdapter = new CountAdapter(this);
		return mCountAdapter;
	}
	
	@Override
	protected SetupAdapter onCreateSetupAdapter() {
		return new SetupAdapter(this, R.string.clientvisit_setup_tip);
	}

	@Override
	public Class<? extends Activity> getSetupActivity() {
		return ClientVisitSetupActivity.class;
	}

	@Override
	protected BaseUserAdapter onCreateUserAdapter() {
		return new ClientVisitUserAdapter();
	}
	
	protected class ClientVisitUserAdapter extends BaseUserAdapter{
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = buildConvertView(UserViewHolder.class, convertView, 
					parent.getContext(), R.layout.clientvisit_adapter_userlook);
			UserViewHolder holder = (UserViewHolder)convertView.getTag();
			VisitOrgItem item = (VisitOrgItem) getItem(position);
			// Department rows hide the avatar and info text. The count badge appears only when
			// users are shown: green when visit_num is above zero, grey otherwise. The name indent
			// is 56 dip with the badge and 8 dip without.
			if (item.isDept()) {
				holder.mViewAvatar.setVisibility(View.GONE);
				holder.mTextViewInfo.setVisibility(View.GONE);
				if (isShowUser()) {
					holder.mViewFinishInfo.setVisibility(View.VISIBLE);
					holder.mTextViewFinishNum.setText(String.valueOf(item.visit_num));
					mMaxIdLoader.bindView(holder, item);
					if (item.visit_num > 0) {
						holder.mTextViewFinishNum.setBackgroundResource(R.drawable.visit_icon_new_green);
					}else {
						holder.mTextViewFinishNum.setBackgroundResource(R.drawable.visit_icon_new_grey);
					}
					WUtils.setViewMarginLeft(holder.mViewInfo, SystemUtils.dipToPixel(parent.getContext(), 56));
				}else {
					holder.mViewFinishInfo.setVisibility(View.GONE);
					holder.mImageViewHasNew.setVisibility(View.GONE);
					mMaxIdLoader.removeBindView(holder);
					WUtils.setViewMarginLeft(holder.mViewInfo, SystemUtils.dipToPixel(parent.getContext(), 8));
				}
			}else {
				holder.mViewAvatar.setVisibility(View.VISIBLE);
				holder.mViewFinishInfo.setVisibility(View.GONE);
				holder.mImageViewHasNew.setVisibility(View.GONE);
				// The local user's row hides the avatar's new-marker and is unbound from
				// mMaxIdLoader; any other user is bound.
				if (IMKernel.isLocalUser(item.getId())) {
					holder.mImageViewHasNewAvatar.setVisibility(View.GONE);
					mMaxIdLoader.removeBindView(holder);
				}else {
					mMaxIdLoader.bindView(holder, item);
				}
				XApplication.setBitmap(holder.mImageViewAvatar, item.avatar, R.drawable.avatar_user);
				holder.mTextViewInfo.setVisibility(View.VISIBLE);
				// A user with visits gets green text with the count, for example 3 fills
				// clientvisit_today_count with 3; zero shows the gray no-visit text.
				if (item.visit_num > 0) {
					SystemUtils.setTextColorResId(holder.mTextViewInfo, R.color.green);
					holder.mTextViewInfo.setText(getString(R.string.clientvisit_today_count, item.visit_num));
				}else {
					SystemUtils.setTextColorResId(holder.mTextViewInfo, R.color.gray);
					holder.mTextViewInfo.setText(R.string.clientvisit_today_no);
				}
				WUtils.setViewMarginLeft(holder.mViewInfo, SystemUtils.dipToPixel(parent.getContext(), 56));
			}
			updateSelectStatus(item, holder.mTextViewName, convertView);
			holder.mTextViewName.setText(item.getName());
			return convertView;
		}
		
	}

	@Override
	public Class<?> getItemClass() {
		return VisitOrgItem.class;
	}

	static class UserViewHolder extends BaseViewHolder{
		
		@ViewInject(idString="viewAvatar")
		public View mViewAvatar;
		@ViewInject(idString="tvInfo")
		public TextView mTextViewInfo;
		@ViewInject(idString="ivAvatar")
		public ImageView mImageViewAvatar;
		@ViewInject(idString="ivHasNew")
		public ImageView mImageViewHasNew;
		@ViewInject(idString="ivHasNewAvatar")
		public ImageView mImageViewHasNewAvatar;
		
		@ViewInject(idString="tvFinishNum")
		public TextView mTextViewFinishNum;
		@ViewInject(idString="viewFinishInfo")
		public View mViewFinishInfo;
		@ViewInject(idString = "tvName")
		public TextView mTextViewName;
		@ViewInject(idString = "viewInfo")
		public View mViewInfo;
		
		/**
		 * The new-markers are only ever hidden here, since setHasNew below does nothing.
		 */
		@Override
		public void setHasNewEmpty() {
			mImageViewHasNew.setVisibility(View.GONE);
			mImageViewHasNewAvatar.setVisibility(View.GONE);
		}
		
		@Override
		public void setHasNew(BaseUserLook entity, UserReadInfo userReadInfo) {
		}
		
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// List events go to handleListEvent. A successful branch event for the root (empty id)
		// with setup info enables every tab when there are setup users, and otherwise disables
		// only the analysis tab.
		if (event.isEventCode(ClientVisitUtils.getUrlProvider(WUtils.getFunId(ClientVisitUserActivity.this)).ClientVisitList)) {
			handleListEvent(event);
		}else if (event.isEventCode(onGetExcuteEventCode())) {
			if (event.isSuccess()) {
				BaseUserSetupActivity.SetupInfo setupInfo = event.findReturnParam(BaseUserSetupActivity.SetupInfo.class);
				String id = (String) event.getParamAtIndex(0);
				if (setupInfo != null && TextUtils.isEmpty(id)) {
					if (setupInfo.getSetupUsers().size() > 0) {
						getTabButtonAdapter().setAllEnable(true);
					}else {
						getTabButtonAdapter().setEnableItem(R.string.clientvisit_analysis, false);
					}
				}
				if (mCountAdapter != null) {
					ClientVisitStatistics clientVisitStatistics = event.findReturnParam(ClientVisitStatistics.class);
					// The header gets a fixed today label with the start and end dates taken from
					// the statistics themselves.
					mCountAdapter.setValue("今日", clientVisitStatistics.startDate, clientVisitStatistics.endDate, clientVisitStatistics);
				}
			}
		}
	}

	/**
	 * Left empty, so the tab button view is never hidden by this screen.
	 */
	@Override
	public void onHideTabButtonView() {
	}
}

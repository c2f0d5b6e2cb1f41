/*
 * Renders each entry of a plan organisation list as a row, where every item must be both a
 * BaseUser and a PlanListOrgAdapter.PlanInfoProvider, because getView casts it to both. Department
 * rows show only a plan-count badge. Person rows show an avatar, a summary text and, when there is
 * no plan, possibly an add button whose clicks go to the listener given at construction. The
 * chained setters choose the summary format and should be called before rows are drawn; rows reuse
 * a ViewHolder kept in the view tag.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class PlanListOrgAdapter extends BaseUserAdapter{
	
	/**
	 * Short name of the current function, looked up once from the hosting activity the first time
	 * a completed count is shown, then reused for every later row.
	 */
	private String mFunShortName;
	/**
	 * String resource for the plain summary used when mShowCompleteNum is false; it receives the
	 * plan count as its only format argument.
	 */
	private int mPlanNumStringId = R.string.plan_num;
	private boolean mShowCompleteNum;
	
	private View.OnClickListener mListener;
	
	/**
	 * Row data read in addition to BaseUser; an item that does not implement it makes getView fail
	 * on the cast.
	 */
	public interface PlanInfoProvider{
		public int planNum();//有多少计划
		public int completeNum();//完成数量
		public boolean isEdit();//是否可编辑
	}
	
	public PlanListOrgAdapter(View.OnClickListener listener){
		mListener = listener;
	}
	
	public PlanListOrgAdapter setShowCompleteNum(boolean showCompleteNum){
		mShowCompleteNum = showCompleteNum;
		return this;
	}
	
	public PlanListOrgAdapter setPlanNumStringId(int planNumStringId){
		mPlanNumStringId = planNumStringId;
		return this;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// On first inflation the holder is bound through the ViewInject ids, both "new" markers
		// are hidden for good and the add button gets the shared listener once, so recycled rows
		// only reset their per-item state.
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_org_adapter);
			vh = new ViewHolder();
			FinalActivity.initInjectedView(vh, convertView);
			vh.mImageViewHasNew.setVisibility(View.GONE);
			vh.mImageViewHasNewAvatar.setVisibility(View.GONE);
			vh.mViewAdd.setOnClickListener(mListener);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		BaseUser user = (BaseUser)getItem(position);
		PlanInfoProvider infoProvider = (PlanInfoProvider)user;
		
		// Each branch sets the visibility of every view it depends on, because a recycled row may
		// still show the state of a different kind of item.
		if(user.isDept()){
			vh.mViewAdd.setVisibility(View.GONE);
			vh.mViewAvatar.setVisibility(View.GONE);
			vh.mTextViewInfo.setVisibility(View.GONE);
			if(isShowArror()){
				vh.mViewFinishInfo.setVisibility(View.VISIBLE);
				vh.mTextViewFinishNum.setText(String.valueOf(infoProvider.planNum()));
				// The badge colour follows the count: for example 3 plans shows "3" on the green
				// background, while 0 shows "0" on the grey one.
				if(infoProvider.planNum() > 0){
					vh.mTextViewFinishNum.setBackgroundResource(R.drawable.visit_icon_new_green);
				}else{
					vh.mTextViewFinishNum.setBackgroundResource(R.drawable.visit_icon_new_grey);
				}
				
				// The info block is indented 56dp when a badge or avatar sits to its left, and 8dp
				// when neither is shown.
				WUtils.setViewMarginLeft(vh.mViewInfo, SystemUtils.dipToPixel(parent.getContext(), 56));
			}else{
				vh.mViewFinishInfo.setVisibility(View.GONE);
				WUtils.setViewMarginLeft(vh.mViewInfo, SystemUtils.dipToPixel(parent.getContext(), 8));
			}
		}else{
			vh.mViewFinishInfo.setVisibility(View.GONE);
			if(isShowArror()){
				vh.mViewAvatar.setVisibility(View.VISIBLE);
				XApplication.setBitmap(vh.mImageViewAvatar, user.avatar, R.drawable.avatar_user);
				
				vh.mTextViewInfo.setVisibility(View.VISIBLE);
				if(infoProvider.planNum() > 0){
					vh.mViewAdd.setVisibility(View.GONE);
					if(mShowCompleteNum){
						if(TextUtils.isEmpty(mFunShortName)){
							// The row's context is cast to Activity here, so the list must be
							// hosted directly by an activity.
							String funid = WUtils.getFunId((Activity)convertView.getContext());
							mFunShortName = FunctionManager.getFunctionConfiguration(funid).getShortName();
						}
						// The arguments go in the order plan count, function short name, completed
						// count; for example 5 plans with 2 completed passes (5, name, 2).
						vh.mTextViewInfo.setText(WUtils.getString(R.string.plan_num_info,
								infoProvider.planNum(), mFunShortName, infoProvider.completeNum()));
					}else{
						vh.mTextViewInfo.setText(WUtils.getString(mPlanNumStringId, infoProvider.planNum()));
					}
				}else{
					// With no plans the add button appears only for editable items, and its tag
					// carries this user so the shared listener can tell which row was tapped.
					vh.mTextViewInfo.setText(R.string.visit_plan_no);
					if(infoProvider.isEdit()){
						vh.mViewAdd.setVisibility(View.VISIBLE);
						vh.mViewAdd.setTag(user);
					}else{
						vh.mViewAdd.setVisibility(View.GONE);
					}
				}
				WUtils.setViewMarginLeft(vh.mViewInfo, SystemUtils.dipToPixel(parent.getContext(), 56));
			}else{
				vh.mViewAdd.setVisibility(View.GONE);
				vh.mViewAvatar.setVisibility(View.GONE);
				vh.mTextViewInfo.setVisibility(View.GONE);
				WUtils.setViewMarginLeft(vh.mViewInfo, SystemUtils.dipToPixel(parent.getContext(), 8));
			}
		}
		
		// Selection styling from the base adapter is applied to the name view before its text is
		// set.
		updateSelectStatus(user, vh.mTextViewName, convertView);
		
		vh.mTextViewName.setText(user.name);
		
		return convertView;
	}
	
	public static class ViewHolder{
		@ViewInject(idString = "viewInfo")
		public View mViewInfo;
		@ViewInject(idString = "ivHasNew")
		public ImageView mImageViewHasNew;
		@ViewInject(idString = "ivHasNewAvatar")
		public ImageView mImageViewHasNewAvatar;
		@ViewInject(idString = "viewAvatar")
		public View mViewAvatar;
		@ViewInject(idString = "ivAvatar")
		public ImageView mImageViewAvatar;
		@ViewInject(idString = "tvName")
		public TextView mTextViewName;
		@ViewInject(idString = "viewAdd")
		public View mViewAdd;
		@ViewInject(idString = "viewFinishInfo")
		public View mViewFinishInfo;
		@ViewInject(idString = "tvFinishNum")
		public TextView mTextViewFinishNum;
		@ViewInject(idString = "tvInfo")
		public TextView mTextViewInfo;
	}

}

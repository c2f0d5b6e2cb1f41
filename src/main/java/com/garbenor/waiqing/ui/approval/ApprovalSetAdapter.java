/*
 * List adapter for approval items. Each row shows the avatar, type and apply info, modify time,
 * user name, a status badge and an optional unread dot. Rows are reused through a ViewHolder
 * stored as the view tag, with fields bound by afinal's ViewInject id strings. Three static
 * helpers map the status codes "1" passed, "3" refused and "2" waiting to text and style for list,
 * IM and detail screens. Any other code clears the badge.
 */
package com.garbenor.waiqing.ui.approval;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.SimpleItemAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class  ApprovalSetAdapter<E extends ApplyItem> extends SimpleItemAdapter<E>{

	/**
	 * Created once per inflated row and kept as the row's tag. FinalActivity.initInjectedView
	 * fills each field from the view with the matching id string.
	 */
	public static class ViewHolder{
		@ViewInject(idString="ivicon")
		public ImageView mImageView;
		@ViewInject(idString="tvType")
		public TextView mTextViewType;
		@ViewInject(idString="tvRemark")
		public TextView mTextViewRemark;
		@ViewInject(idString="tvDuration")
		public TextView mTextViewDuration;
		@ViewInject(idString="tvStatus")
		public TextView mTextViewStatus;
		@ViewInject(idString="tvTime")
		public TextView mTextViewTime;
		@ViewInject(idString="tvInfo")
		public TextView mTextViewInfo;
		@ViewInject(idString="llCustom")
		public LinearLayout mLayoutCustom;
		@ViewInject(idString="viewUnread")
		public View mViewUnread;
	}
	/**
	 * Runs for new and recycled rows alike, so every field is set each time to overwrite values
	 * left from an earlier item.
	 */
	protected void onUpdateView(final E item,ViewHolder holder,View view){
		VCardProvider.getInstance().setAvatar(holder.mImageView, item.uid);
		
		holder.mTextViewType.setText(item.getTypeContent()+ "  " +item.getApplyInfo());
		holder.mTextViewTime.setText(item.getModifyTimeShow());
		holder.mTextViewInfo.setText(item.uname);
		
		// isMeApproved decides whether status "2" shows as passed by me rather than waiting.
		setStatusForList(holder.mTextViewStatus,item.status,item.isMeApproved());
		
		// The unread dot is touched only when the layout has it.
		// It is hidden when the item does not need read status.
		if(holder.mViewUnread != null){
			if(item.getIsNeedReadStatus()){
				// An is_read value of 0 shows the dot; any other value hides it.
				holder.mViewUnread.setVisibility(item.is_read == 0l ? View.VISIBLE : View.GONE);
			}else{
				holder.mViewUnread.setVisibility(View.GONE);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		ViewHolder holder;
		// Inflates only when there is no recycled view. Otherwise the holder comes from the tag,
		// which every row made here carries.
		if(convertView == null){
			convertView = SystemUtils.inflate(context, R.layout.approval_adapter_style_item);
			holder = new ViewHolder();
			FinalActivity.initInjectedView(holder, convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// getItem returns a plain object, so the cast to E is unchecked.
		E item = (E) getItem(position);
		onUpdateView(item, holder, convertView);
		return convertView;
	}
	
	/**
	 * 设置审批状态
	 * @param tvStatus
	 * @param status
	 * @param isMeNow true：我已审批，false：待审批
	 */
	public static void setStatusForList(TextView tvStatus, String status,boolean isMeNow){
		// The list style uses background shapes: green for passed, orange for refused and gray for
		// waiting.
		if("1".equals(status)){
			tvStatus.setText(R.string.approval_passed);
			tvStatus.setBackgroundResource(R.drawable.status_shape_bg_green);
		}else if("3".equals(status)){
			tvStatus.setText(R.string.approval_refuse);
			tvStatus.setBackgroundResource(R.drawable.status_shape_bg_orange);
		}else if("2".equals(status)){
			if(isMeNow){
				tvStatus.setText(R.string.approval_passed_by_me);
				tvStatus.setBackgroundResource(R.drawable.status_shape_bg_green);
			}else{
				tvStatus.setText(R.string.approval_wait_approval);
				tvStatus.setBackgroundResource(R.drawable.status_shape_bg_gray);
			}
		}else{
			// Clears text, drawables and background so that a recycled row does not keep an old
			// badge.
			tvStatus.setText(null);
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tvStatus.setBackgroundResource(0);
		}
	}
	
	/**
	 * The IM style puts a left icon with 2dp padding and sets the text color instead of a
	 * background.
	 */
	public static void setStatusForIM(TextView tvStatus, String status,boolean isMeNow){
		 if("1".equals(status)){
			tvStatus.setText(R.string.approval_passed);
			tvStatus.setCompoundDrawablePadding(WUtils.dipToPixel(2));
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_passed, 0, 0, 0);
			SystemUtils.setTextColorResId(tvStatus, R.color.green);
		}else if("3".equals(status)){
			tvStatus.setText(R.string.approval_refuse);
			tvStatus.setCompoundDrawablePadding(WUtils.dipToPixel(2));
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_fail, 0, 0, 0);
			SystemUtils.setTextColorResId(tvStatus, R.color.orange);
		}else if("2".equals(status)){
			// Status "2" with isMeNow shows passed by me with a green passed icon; otherwise it
			// shows waiting with a blue question icon.
			if(isMeNow){
				tvStatus.setText(R.string.approval_passed_by_me);
				tvStatus.setCompoundDrawablePadding(WUtils.dipToPixel(2));
				tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_passed, 0, 0, 0);
				SystemUtils.setTextColorResId(tvStatus, R.color.green);
			}else{
				tvStatus.setText(R.string.approval_wait_approval);
				tvStatus.setCompoundDrawablePadding(WUtils.dipToPixel(2));
				tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.approval_icon_question, 0, 0, 0);
				SystemUtils.setTextColorResId(tvStatus, R.color.blue);
			}
		}else{
			// Only text and icons are cleared here; the text color set by an earlier call stays.
			tvStatus.setText(null);
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
	/**
	 * The detail style has no isMeNow flag, so status "2" always shows waiting in gray.
	 */
	public static void setStatusForDetail(TextView tvStatus, String status){
		 if("1".equals(status)){
			tvStatus.setText(R.string.approval_passed);
			tvStatus.setCompoundDrawablePadding(WUtils.dipToPixel(2));
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen2_state_agree, 0, 0, 0);
			SystemUtils.setTextColorResId(tvStatus, R.color.green);
		}else if("3".equals(status)){
			tvStatus.setText(R.string.approval_refuse);
			tvStatus.setCompoundDrawablePadding(WUtils.dipToPixel(2));
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen2_state_disagree, 0, 0, 0);
			SystemUtils.setTextColorResId(tvStatus, R.color.orange);
		}else if("2".equals(status)){
				tvStatus.setText(R.string.approval_wait_approval);
				tvStatus.setCompoundDrawablePadding(WUtils.dipToPixel(2));
				tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen2_state_waiting, 0, 0, 0);
				SystemUtils.setTextColorResId(tvStatus, R.color.gray);
		}else{
			tvStatus.setText(null);
			tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
}

package com.garbenor.waiqing.ui.report.compete;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.SimpleItemAdapter;
import com.garbenor.waiqing.ui.a.common_modules.CommonUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Rows of photo reports (competitor, photo records...): who made it and when, its type (told by
 * the TypeSetter, else the "no type" text when one is given), the client and remark, the place and,
 * for a draft, the draft mark.
 */
public class CompeteReportAdapter<T extends Report> extends SimpleItemAdapter<T>{
	
	private TypeSetter<T>	mTypeSetter;
	private String			mTypeNoChoose;
	
	public CompeteReportAdapter<T> setTypeSetter(TypeSetter<T> typeSetter){
		mTypeSetter = typeSetter;
		return this;
	}
	
	public CompeteReportAdapter<T> setTypeNoChoose(String typeNoChoose){
		mTypeNoChoose = typeNoChoose;
		return this;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.report_adapter_photo_record);
			holder = new ViewHolder();
			FinalActivity.initInjectedView(holder, convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		T item = getItem(position);
		onUpdateView(item, holder, convertView);
		onUpdateDraftView(item, holder);
		return convertView;
	}
	
	protected void onUpdateView(T item, ViewHolder holder, View convertView){
		holder.mImageViewAvatar.setVisibility(View.VISIBLE);
		holder.mTextViewClientName.setText(item.uname);
		holder.mTextViewUser.setText(DateFormatUtils.formatBarsYMdHm(item.time));
		holder.mTextViewBrand.setVisibility(View.GONE);
		if(mTypeSetter != null){
			mTypeSetter.onSetType(item, holder, convertView);
		}
		if(holder.mTextViewBrand.getVisibility() != View.VISIBLE && !TextUtils.isEmpty(mTypeNoChoose)){
			holder.mTextViewBrand.setVisibility(View.VISIBLE);
			holder.mTextViewBrand.setText(mTypeNoChoose);
		}
		StringBuilder sb = new StringBuilder();
		if(!TextUtils.isEmpty(item.name)){
			sb.append(getCustomFieldsAlias(item, "cli_id", WUtils.getString(R.string.customer)))
				.append(": ").append(item.name);
		}
		if(!TextUtils.isEmpty(item.remark)){
			if(sb.length() > 0){
				sb.append("\n");
			}
			sb.append(getCustomFieldsAlias(item, "remark", WUtils.getString(R.string.remark)))
				.append(": ").append(item.remark);
		}
		holder.mTextViewRemark.setText(sb);
		holder.mTextViewRemark.setVisibility(sb.length() == 0 ? View.GONE : View.VISIBLE);
		CommonUtils.setLocation(holder.mTextViewLocation, item.location);
	}
	
	protected void onUpdateDraftView(T draftData, ViewHolder holder){
		if(isDraft()){
			holder.mTextViewDraft.setVisibility(View.VISIBLE);
			holder.mTextViewDraft.setText("[" + WUtils.getString(R.string.draft) + "]");
		}else{
			holder.mTextViewDraft.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows a record's type in its row (holder.mTextViewBrand).
	 */
	public static interface TypeSetter<T>{
		public void onSetType(T item, ViewHolder holder, View convertView);
	}
	
	public static class ViewHolder{
		@ViewInject(idString="ivAvatar")
		public ImageView	mImageViewAvatar;
		
		@ViewInject(idString="tvClientName")
		public TextView		mTextViewClientName;
		
		@ViewInject(idString="tvUser")
		public TextView		mTextViewUser;
		
		@ViewInject(idString="tvBrand")
		public TextView		mTextViewBrand;
		
		@ViewInject(idString="tvRemark")
		public TextView		mTextViewRemark;
		
		@ViewInject(idString="tvLocation")
		public TextView		mTextViewLocation;
		
		@ViewInject(idString="tvDraft")
		public TextView		mTextViewDraft;
	}
}

/*
 * Extends the shared user list adapter so each row mirrors the owning multi-level activity's
 * choose state: the check icon, name colour, background and avatar visibility are recomputed on
 * every update. In multi-choose mode each row's click view uses the activity as its click
 * listener. Each update also tags that view with the row's BaseUser, so the activity can tell
 * which item was clicked.
 */
package com.garbenor.waiqing.activity;

import android.view.View;
import android.widget.ImageView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_core.R;

public class MultiChooseUserAdapter extends BaseUserAdapter{

	private BaseUserMultiLevelActivity mActivity;
	
	public MultiChooseUserAdapter(BaseUserMultiLevelActivity activity){
		mActivity = activity;
	}
	
	@Override
	protected void onSetViewHolder(ViewHolder holder, View convertView) {
		super.onSetViewHolder(holder, convertView);
		// The listener is attached only in multi-choose mode, so in single-choose mode this view
		// gets no listener from this class.
		if(mActivity.isMultiChoose()){
			holder.mViewForClick.setOnClickListener(mActivity);
		}
	}

	@Override
	protected void onUpdateView(View convertView, ViewHolder holder, BaseUser baseuser) {
		super.onUpdateView(convertView, holder, baseuser);
		// The tag is how the activity's click handler identifies the clicked item.
		holder.mViewForClick.setTag(baseuser);
		// Visibility is reset first because the department branch below may have hidden this view
		// on an earlier update of the same holder.
		holder.mViewForClick.setVisibility(View.VISIBLE);
		if(!mShowArrow){
			// Departments show a check only when users are listed and departments are selectable;
			// otherwise they show a gray arrow, or no icon when users are hidden.
			if(baseuser.isDept()){
				if (mShowUser) {
					if(mActivity.isDepartSelectable()){
						setImageCheckByChoose(holder.mImageViewCheck, baseuser);
					}else{
						holder.mImageViewCheck.setImageResource(R.drawable.gen_arrow_gray);
					}
				}else{
					if(mActivity.isDepartSelectable()){
						holder.mViewForClick.setVisibility(View.GONE);
					}
					holder.mImageViewCheck.setImageDrawable(null);
				}
			}else{
				setImageCheckByChoose(holder.mImageViewCheck, baseuser);
			}
		}
		
		// Both branches set colour and background, so no highlight is carried over from a previous
		// update of this holder.
		if(isSelected(baseuser)){
			SystemUtils.setTextColorResId(holder.mTextViewName, R.color.white);
			convertView.setBackgroundResource(R.drawable.gen_organization_s);
		}else{
			SystemUtils.setTextColorResId(holder.mTextViewName, R.color.normal_black);
			convertView.setBackgroundResource(R.drawable.selector_list_item_bg);
		}
		
		if(isShowAvatar() && mActivity.isNoItem(baseuser)){
			holder.mImageViewAvatar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Chosen items show the checked icon and disabled ones the disabled icon; the remaining case
	 * shows an empty check in multi-choose mode and nothing in single-choose mode.
	 */
	public void setImageCheckByChoose(ImageView ivCheck , BaseUser baseuser){
		if(mActivity.isMultiChoose()){
			if(mActivity.isChooseItem(baseuser)){
				ivCheck.setImageResource(R.drawable.gen_icon_check_s);
			}else{
				if(isDisable(baseuser)){
					ivCheck.setImageResource(R.drawable.gen_icon_check_d);
				}else{
					ivCheck.setImageResource(R.drawable.gen_icon_check);
				}
			}
		}else{
			if(mActivity.isChooseItem(baseuser)){
				ivCheck.setImageResource(R.drawable.gen_icon_check_s);
			}else{
				if(isDisable(baseuser)){
					ivCheck.setImageResource(R.drawable.gen_icon_check_d);
				}else{
					ivCheck.setImageDrawable(null);
				}
			}
		}
	}
}

/*
 * A list adapter for BaseUser items, each either a person or a department (isDept). replaceAll and
 * addAll pass items to the base class and also sort them into an id-to-user map, an
 * id-to-department map and a department list. mShowUser switches getCount, getItem and index
 * between the base class's full item set and that department list. getView builds or reuses a row
 * with its ViewHolder and passes it to onUpdateView, which fills the name, info, check or arrow
 * icon and avatar. The display setters store a flag and call notifyDataSetChanged so visible rows
 * redraw with it.
 */
package com.garbenor.waiqing.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class BaseUserAdapter extends SetBaseAdapter<BaseUser>{
	
    /**
     * When mShowArrow is true every row shows a gray arrow in the check icon slot instead of its
     * selected or disabled state.
     */
    protected boolean mShowArrow,mShowNumber;
    protected boolean mShowUser = true;
    protected boolean mShowAvatar = true;
    
	/**
	 * Keys and values are the same id and only the keys are read; the map stays null until the
	 * first addDisableId(s) call.
	 */
	HashMap<String, String> mMapDisableIds;

	/**
	 * Kept in step with the items only through replaceAll and addAll below.
	 */
	public HashMap<String, BaseUser> mMapIdToBaseUser = new HashMap<String, BaseUser>();
	public HashMap<String, BaseUser> mMapIdToDepts = new HashMap<String, BaseUser>();
	/**
	 * Departments in insertion order; this is the row list whenever mShowUser is false.
	 */
	List<BaseUser> mDepts = new ArrayList<BaseUser>();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            convertView = buildConvertView(ViewHolder.class, convertView, 
                    parent.getContext(), getLayoutResId());
            holder = (ViewHolder)convertView.getTag();
            // Runs only when a row view is first created, so a subclass hook configures each row
            // view once, not on every rebind.
            onSetViewHolder(holder,convertView);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        
        // getItem is overridden below, so with users hidden this position indexes the department
        // list.
        BaseUser item = (BaseUser)getItem(position);
        onUpdateView(convertView, holder, item);
        
        return convertView;
	}
	
	protected int getLayoutResId(){
	    return R.layout.adapter_baseuser;
	}
	
	protected void onSetViewHolder(ViewHolder holder,View convertView){
	}
	
	public void updateSelectStatus(BaseUser item,TextView tvName,View bg){
		if(isSelected(item)){
			SystemUtils.setTextColorResId(tvName, R.color.white);
			bg.setBackgroundResource(R.drawable.gen_organization_s);
		}else{
			SystemUtils.setTextColorResId(tvName, R.color.normal_black);
			bg.setBackgroundResource(R.drawable.selector_list_item_bg);
		}
	}

	protected void onUpdateView(View convertView, ViewHolder holder,
			BaseUser item) {
		holder.mTextViewName.setText(item.getName());
		if(TextUtils.isEmpty(item.getInfo())){
			holder.mTextViewInfo.setVisibility(View.GONE);
		}
		else{
			holder.mTextViewInfo.setVisibility(View.VISIBLE);
			holder.mTextViewInfo.setText(item.getInfo());
		}
		// Arrow mode takes priority over selection; otherwise selected wins over disabled, so an
		// item that is both shows the selected check.
		if(mShowArrow){
            holder.mImageViewCheck.setImageResource(R.drawable.gen_arrow_gray);
        }else{
		    if(isSelected(item)){
	            holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_s);
	        }else if(isDisable(item)){
	            holder.mImageViewCheck.setImageResource(R.drawable.gen_icon_check_d);
	        }else{
	            // Cleared explicitly so a recycled row does not keep the previous item's icon.
	            holder.mImageViewCheck.setImageDrawable(null);
	        }
		}
		
		if(item.isDept()){
			XApplication.setBitmap(holder.mImageViewAvatar, null, R.drawable.default_contacts_organization);
		}else{
			BaseUser user = item;
			WQApplication.setThumbBitmap(holder.mImageViewAvatar, user.avatar, R.drawable.avatar_user);
		}
		// The avatar is visible only when both mShowAvatar and mShowUser are true.
		if(mShowAvatar){
			if(isShowUser()){
				holder.mImageViewAvatar.setVisibility(View.VISIBLE);
			}else{
				holder.mImageViewAvatar.setVisibility(View.GONE);
			}
		}else{
			holder.mImageViewAvatar.setVisibility(View.GONE);
		}
	}
	
	public void addDisableId(String id){
	    if(mMapDisableIds == null){
	        mMapDisableIds = new HashMap<String, String>();
	    }
	    mMapDisableIds.put(id, id);
	}
	
	public void addDisableIds(List<String> ids){
		if(ids != null){
			if(mMapDisableIds == null){
		        mMapDisableIds = new HashMap<String, String>();
		    }
			for(String s : ids){
				mMapDisableIds.put(s, s);
			}
		}
	}
	
	public boolean isDisable(BaseUser user){
	    // Lookup is by item id; false while no id has ever been disabled.
	    return mMapDisableIds == null ? false : mMapDisableIds.containsKey(user.getId());
	}
	
	public void setShowArrow(boolean bShow){
	    mShowArrow = bShow;
	    notifyDataSetChanged();
	}

	public void setShowUser(boolean bShow){
		mShowUser = bShow;
		notifyDataSetChanged();
	}
	
	public void setShowNumber(boolean bShow){
        mShowNumber = bShow;
        notifyDataSetChanged();
    }
	
	public boolean isShowArror(){
	    return mShowArrow;
	}

	public void setShowAvatar(boolean bShow){
		mShowAvatar = bShow;
		notifyDataSetChanged();
	}
	
	public boolean isShowAvatar(){
		return mShowAvatar;
	}
	
	public boolean isShowUser() {
		return mShowUser;
	}

	@Override
	public int getCount() {
		// For example, 3 users and 2 departments give a count of 5 with users shown and 2 with
		// them hidden.
		return mShowUser ? super.getCount() : mDepts.size();
	}

	@Override
	public Object getItem(int position) {
		return mShowUser ? super.getItem(position) : mDepts.get(position);
	}

	@Override
	public <T extends BaseUser> void replaceAll(Collection<T> collection) {
		super.replaceAll(collection);
		
		// The maps and list are rebuilt from scratch, and a null collection leaves them empty; a
		// later item with a repeated id replaces the earlier one in the maps but not in the list.
		mMapIdToBaseUser.clear();
		mMapIdToDepts.clear();
		mDepts.clear();
		if(collection != null){
			for(T t : collection){
				if(t.isDept()){
					mDepts.add(t);
					mMapIdToDepts.put(t.getId(), t);
				}else{
					mMapIdToBaseUser.put(t.getId(), t);
				}
			}
		}
	}
	
	@Override
	public <T extends BaseUser> void addAll(Collection<T> collection) {
		super.addAll(collection);
		// This loop needs a non-null collection.
		for(T t : collection){
			if(t.isDept()){
				mDepts.add(t);
				mMapIdToDepts.put(t.getId(), t);
			}else{
				mMapIdToBaseUser.put(t.getId(), t);
			}
		}
	}

	public boolean containUser(String id){
		return mMapIdToBaseUser.containsKey(id);
	}

	public boolean containDept(String id){
		return mMapIdToDepts.containsKey(id);
	}

	/**
	 * The position of the item of the id, -1 when the adapter has none.
	 */
	public int index(String id){
		int i = 0;
		// Scans the same list getItem reads, so the result is a valid getItem position; the first
		// match wins and each item's id must be non-null.
		for(BaseUser bu : mShowUser ? getAllItem() : mDepts){
			if(bu.getId().equals(id)){
				return i;
			}
			++i;
		}
		return -1;
	}
	
	public BaseUser find(String id){
		BaseUser u = mMapIdToBaseUser.get(id);
		// The user map is checked first, so when a user and a department share an id the user is
		// returned.
		return u == null ? mMapIdToDepts.get(id) : u;
	}
	
	public BaseUser findDepart(String departId){
		return mMapIdToDepts.get(departId);
	}
	
	public BaseUser findUser(String userId){
		return mMapIdToBaseUser.get(userId);
	}

	/**
	 * Each field names the layout view id it is injected from; onUpdateView reads check, avatar,
	 * name and info.
	 */
	public static class ViewHolder{
		@ViewInject(idString = "viewForClick")
		public View mViewForClick;
		@ViewInject(idString = "viewInfo")
		public View mViewInfo;
		@ViewInject(idString = "ivCheck")
		public ImageView mImageViewCheck;
		@ViewInject(idString = "ivAvatar")
		public ImageView mImageViewAvatar;
		@ViewInject(idString = "tvName")
		public TextView mTextViewName;
		@ViewInject(idString = "tvInfo")
		public TextView mTextViewInfo;
	}
}

/*
 * Caches child-view lookups for a list item view and offers setters that fetch a child by id and
 * update it. get stores one holder in the item view's tag, so a recycled view reuses its holder.
 * findView keeps each id's view in a SparseArray after the first findViewById.
 */
package com.garbenor.waiqing.ui;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.utils.WUtils;

public class SimpleViewHolder {
	
	private SparseArray<View> mMapIdToView = new SparseArray<View>();
	private View mConvertView;
	
	public SimpleViewHolder(View v){
		mConvertView = v;
	}
	
	public View getConvertView(){
		return mConvertView;
	}
	
	/**
	 * Expects the tag to be unset or a SimpleViewHolder; any other tag object makes the cast throw
	 * ClassCastException.
	 */
	public static SimpleViewHolder get(View v){
		Object obj = v.getTag();
		if(obj == null){
			v.setTag(obj = new SimpleViewHolder(v));
		}
		return (SimpleViewHolder)obj;
	}
	
	@SuppressWarnings("unchecked")
	public<T extends View> T findView(int id){
		// A stored null counts as a miss, so an id missing from the layout is searched again on
		// every call.
		View v = mMapIdToView.get(id);
		if(v == null){
			v = mConvertView.findViewById(id);
			mMapIdToView.put(id, v);
		}
		// The cast is unchecked and T comes from the caller, so a wrong type fails with
		// ClassCastException where the result is used.
		return (T)v;
	}
	
	public void setText(int viewId,CharSequence text){
		TextView tv = findView(viewId);
		tv.setText(text);
	}
	
	/**
	 * colorRes is a resource id resolved through WUtils.getColor; setTextColorValue takes a color
	 * that is already resolved.
	 */
	public void setTextColor(int viewId,int colorRes){
		((TextView)findView(viewId)).setTextColor(WUtils.getColor(colorRes));
	}
	
	public void setTextColorValue(int viewId,int colorValue){
		((TextView)findView(viewId)).setTextColor(colorValue);
	}
	
	/**
	 * The string resource is formatted with args through WUtils.getString.
	 */
	public void setText(int viewId,int stringId,Object...args){
		((TextView)findView(viewId)).setText(WUtils.getString(stringId, args));
	}
	
	public void setImageResId(int viewId,int resId){
		((ImageView)findView(viewId)).setImageResource(resId);
	}
	
	public void setImage(int viewId,String path,int defaultResId){
		ImageView iv = findView(viewId);
		WQApplication.setThumbBitmap(iv, path, defaultResId);
	}
	
	public void setVisible(int viewId,int visibility){
		findView(viewId).setVisibility(visibility);
	}
	
	public boolean isVisible(int viewId){
		return findView(viewId).getVisibility() == View.VISIBLE;
	}
	
	public void setVisible(int viewId,boolean visible){
		findView(viewId).setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	public void show(int viewId){
		setVisible(viewId, View.VISIBLE);
	}
	
	public void hide(int viewId){
		setVisible(viewId, View.GONE);
	}
	
	public void setUserAvatar(int viewId,String avatarPath){
		ImageView chv = findView(viewId);
		VCardProvider.getInstance().setAvatar(chv, avatarPath);
	}
	
	public void setSelected(int viewId,boolean selected){
		findView(viewId).setSelected(selected);
	}
	
	/**
	 * Null or empty text hides the view and leaves its old text in place.
	 */
	public void setTextEmptyGone(int viewId,CharSequence text){
		TextView tv = findView(viewId);
		if(TextUtils.isEmpty(text)){
			tv.setVisibility(View.GONE);
		}else{
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
		}
	}
	
	public void setBackgroundResource(int viewId,int bkgRes){
		findView(viewId).setBackgroundResource(bkgRes);
	}
}

package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.text.TextWatcher;

import com.garbenor.adapter.GridAdapterWrapper;

/**
 * How a photo field's row looks: the maximum of pictures, its paddings and colours, who makes its
 * adapter, and who is told of a tap on a picture (the field's handler).
 */
public class UIParam {
	
	public int										mMaxCount;
	public int										mPaddingBottom = -1;
	public int										mPhotoTextPaddingLeft;
	public int										mPhotoTextPaddingTop;
	public int										mPhotoTextPaddingRight;
	public int										mPhotoTextPaddingBottom;
	public int										mAddPhotoTextColorResId;
	/**
	 * Whether the add cell shows its text (add_photo) under the plus.
	 */
	public boolean									mAddTip = true;
	public PhotoViewProvider.PhotoAdapterCreator	mPhotoAdapterCreator;
	public GridAdapterWrapper.OnGridItemClickListener	mOnGridItemClickListener;
	/**
	 * Told of the typing in a row that also has text (pictures with a remark).
	 */
	public TextWatcher								mTextWatcher;
	/**
	 * The function whose watermark settings stamp the pictures taken for the field.
	 */
	public String									mWaterFunId;
	
	public UIParam setMaxCount(int maxCount){
		mMaxCount = maxCount;
		return this;
	}
	
	public UIParam setWaterFunId(String funId){
		mWaterFunId = funId;
		return this;
	}
	
	public UIParam setPhotoTextPadding(int left,int top,int right,int bottom){
		mPhotoTextPaddingLeft = left;
		mPhotoTextPaddingTop = top;
		mPhotoTextPaddingRight = right;
		mPhotoTextPaddingBottom = bottom;
		return this;
	}
	
	public UIParam setPhotoTextPaddingTop(int top){
		mPhotoTextPaddingTop = top;
		return this;
	}
	
	/**
	 * Whether the add cell shows its text (the add tip).
	 */
	public UIParam setAddPhotoText(boolean show){
		return setAddTip(show);
	}
	
	/**
	 * The photo row's bottom padding in pixels (negative: the row's own).
	 */
	public UIParam setPaddingBottom(int bottom){
		mPaddingBottom = bottom;
		return this;
	}
	
	public UIParam setAddTip(boolean addTip){
		mAddTip = addTip;
		return this;
	}
	
	public UIParam setAddPhotoTextColorResId(int resId){
		mAddPhotoTextColorResId = resId;
		return this;
	}
	
	public UIParam setPhotoAdapterCreator(PhotoViewProvider.PhotoAdapterCreator creator){
		mPhotoAdapterCreator = creator;
		return this;
	}
	
	public UIParam setOnGridItemClickListener(GridAdapterWrapper.OnGridItemClickListener l){
		mOnGridItemClickListener = l;
		return this;
	}
}

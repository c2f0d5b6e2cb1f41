package com.garbenor.waiqing.adapter;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.File;

/**
 * The pictures of a field (local paths or URLs), one square cell each, and on a form an add cell
 * after them while fewer than the maximum are there.
 */
public class PhotoAdapter extends SetBaseAdapter<String>{
	
	private int		mMaxCount = Integer.MAX_VALUE;
	private boolean	mIsCameraAdd;
	private boolean	mAddTip;
	private int		mAddTipColorResId;
	
	public PhotoAdapter setMaxCount(int maxCount){
		mMaxCount = maxCount <= 0 ? Integer.MAX_VALUE : maxCount;
		notifyDataSetChanged();
		return this;
	}
	
	public int getMaxCount(){
		return mMaxCount;
	}
	
	/**
	 * Whether the add cell is shown (on a form).
	 */
	public PhotoAdapter setIsCameraAdd(boolean add){
		mIsCameraAdd = add;
		notifyDataSetChanged();
		return this;
	}
	
	/**
	 * Whether the add cell shows its text (add_photo) under the plus, in this colour (0: gray).
	 */
	public PhotoAdapter setAddTip(boolean addTip,int colorResId){
		mAddTip = addTip;
		mAddTipColorResId = colorResId;
		notifyDataSetChanged();
		return this;
	}
	
	public int getPhotoCount(){
		return getAllItem().size();
	}
	
	public boolean isAddPosition(int position){
		return mIsCameraAdd && position == getPhotoCount();
	}
	
	@Override
	public int getCount() {
		int count = getPhotoCount();
		return mIsCameraAdd && count < mMaxCount ? count + 1 : count;
	}
	
	@Override
	public Object getItem(int position) {
		return position < getPhotoCount() ? getAllItem().get(position) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int size = WUtils.dipToPixel(70);
		if(isAddPosition(position)){
			TextView tv = new TextView(parent.getContext());
			tv.setLayoutParams(new AbsListView.LayoutParams(size, size));
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(0xfff0f0f0);
			tv.setTextColor(mAddTipColorResId == 0 ? Color.GRAY : WUtils.getColor(mAddTipColorResId));
			tv.setText(mAddTip ? "+\n" + WUtils.getString(R.string.add_photo) : "+");
			return tv;
		}
		ImageView iv = new ImageView(parent.getContext());
		iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setBackgroundColor(0xffdddddd);
		String path = (String)getItem(position);
		if(path != null && new File(path).exists()){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			iv.setImageBitmap(BitmapFactory.decodeFile(path, options));
		}else{
			XApplication.setBitmap(iv, path, 0);
		}
		return iv;
	}
}

/*
 * Fill-screen plugin that requests a location once attached and shows the distance between that
 * fix and a fixed comparison point in one info item. The offset text goes into the item named by
 * mItemId and is passed on to an optional listener.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

public class InfoItemLocationOffsetUpdatePlugin extends ActivityPlugin<FillActivity> implements
		FillActivity.GetLocationPlugin {

	public interface OnLocationOffsetChangeListener{
		public void onLocationOffsetChanged(String offset);
	}
	
	private String mItemId;
	private XLatLng mCompareLatLng;
	
	private OnLocationOffsetChangeListener mOnLocationOffsetChangeListener;
	
	public InfoItemLocationOffsetUpdatePlugin(String itemId, XLatLng compareLatLng) {
		mItemId = itemId;
		mCompareLatLng = compareLatLng;
	}
	
	public InfoItemLocationOffsetUpdatePlugin setOnLocationOffsetChangeListener(OnLocationOffsetChangeListener offsetChangeListener){
		mOnLocationOffsetChangeListener = offsetChangeListener;
		return this;
	}
	
	@Override
	protected void onAttachActivity(FillActivity activity) {
		super.onAttachActivity(activity);
		
		activity.post(new Runnable() {
			
			@Override
			public void run() {
				mActivity.requestLocate();
			}
		});
	}

	@Override
	public void onGetLocationFinished(XLocation location, boolean success) {
		if(success){
			if(mCompareLatLng != null){
				String offset = getLocationOffset(location);
				if(!TextUtils.isEmpty(offset)){
					InfoItemAdapter.updateInfoItem(mActivity.getInfoItemSectionAdapter(), mItemId, 
							offset + WUtils.getString(R.string.mi));
					onLocationOffsetChanged(offset);
				}
			}
			
			mActivity.checkInfoItemEmpty();
		}
	}
	
	@Override
	public void onRequestLocate() {
	}
	
	/**
	 * Forwards the offset to the listener only when one is set.
	 */
	protected void onLocationOffsetChanged(String offset){
		if(mOnLocationOffsetChangeListener != null){
			mOnLocationOffsetChangeListener.onLocationOffsetChanged(offset);
		}
	}
	
	private String getLocationOffset(XLocation location){
		String offset = WUtils.getLocationOffset(mCompareLatLng.getLat(), 
				mCompareLatLng.getLng(), location.getLatitude(), location.getLongitude());
		return offset;
	}
}

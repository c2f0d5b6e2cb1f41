/*
 * Routes a click on a child view of an info item to the listener registered for that view's id,
 * passing along the InfoItem stored as the view's tag. Clicks on views without such a tag, or with
 * no listener for their id, do nothing.
 */
package com.garbenor.waiqing.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;

import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;

public class InfoItemAdapterClickListener implements OnClickListener{

	/**
	 * Created lazily on the first registration, so null means no listener was ever added.
	 */
	private SparseArray<InfoItemChildViewClickListener> mMapViewIdToChildViewClickListener;
	
	public InfoItemAdapterClickListener addInfoItemChildViewClickListener(int viewId , InfoItemChildViewClickListener l){
		if(mMapViewIdToChildViewClickListener == null){
			mMapViewIdToChildViewClickListener = new SparseArray<InfoItemChildViewClickListener>();
		}
		// A second registration for the same view id replaces the earlier listener.
		mMapViewIdToChildViewClickListener.put(viewId, l);
		return this;
	}
	
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if(tag!=null&&tag instanceof InfoItem){
			InfoItem item = (InfoItem) tag;
			try {
				if(mMapViewIdToChildViewClickListener != null){
					InfoItemChildViewClickListener l = mMapViewIdToChildViewClickListener.get(v.getId());
					if(l != null){
						l.onInfoItemChildViewClick(v, item);
					}
				}
			} catch (Exception e) {
				// Any exception thrown by the listener is printed and swallowed, so a failing
				// handler does not escape the click callback.
				e.printStackTrace();
			}
		}
	}

}

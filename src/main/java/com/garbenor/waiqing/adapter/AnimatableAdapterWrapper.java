/*
 * Wraps a ListAdapter so that, after a data change, each row whose item moved slides from its old
 * place into its new one. getView records the row view for each position and the last position
 * seen for each item. notifyDataSetChanged turns the current position-to-view map into the old
 * one, so the next layout pass can measure the gap the item crossed. An internal observer on the
 * wrapped adapter sends its changes through this class's notifyDataSetChanged, so the map swap
 * happens for those changes too.
 */
package com.garbenor.waiqing.adapter;

import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.nineoldandroids.animation.ObjectAnimator;
import com.garbenor.adapter.AdapterWrapper;

import java.util.HashMap;

public class AnimatableAdapterWrapper extends AdapterWrapper{
	
	/**
	 * Row views from the layout pass before the last change; the slide distance is summed from
	 * their heights.
	 */
	private SparseArray<View> mMapOldPosToView = new SparseArray<View>(); 
	/**
	 * Created on the first getView after each change, so a change with no following getView keeps
	 * the previous old map.
	 */
	private SparseArray<View> mMapPosToView = null; 
 	/**
 	 * Keyed by the item itself, so items that compare equal share one entry.
 	 */
 	private HashMap<Object, Integer> mMapItemToPos = new HashMap<Object, Integer>();
	
	private Object mAddItem;
	private boolean mNeedAnim;

	private DataSetObserver mObserver = new DataSetObserver() {
		
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
		
		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};
	
	public AnimatableAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v = super.getView(position, convertView, parent);
		if(mMapPosToView == null){
			mMapPosToView = new SparseArray<View>();
		}
		mMapPosToView.put(position, v);
		
		Object item = getItem(position);
		if(item != null){
			Integer oldPos = mMapItemToPos.put(item, position);
			// Slide the view from its previous position to the new one
			if(oldPos != null && oldPos != position){
				// Example: an item moving up from 3 to 1 sums the old heights at 2 and 1; with 60
				// px rows dis is 120, and the row starts 120 px lower and rises to 0 over 300 ms.
				if(oldPos > position){
					int dis = 0;
					for(int index = oldPos - 1;index >= position;index--){
						View view = mMapOldPosToView.get(index);
						if(view != null){
							dis += view.getHeight();
						}
					}
					if(dis > 0){
						ObjectAnimator.ofFloat(v, "translationY", dis,0).setDuration(300).start();
					}
				}else{
					// Moving down, the gap is the old rows from oldPos to position minus one, so
					// the row starts that far above and drops into place.
					int dis = 0;
					for(int index = oldPos;index < position;index++){
						View view = mMapOldPosToView.get(index);
						if(view != null){
							dis += view.getHeight();
						}
					}
					if(dis > 0){
						ObjectAnimator.ofFloat(v, "translationY", -dis,0).setDuration(300).start();
					}
				}
			}
		}
		
		return v;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		superRegisterDataSetObserver(observer);
		getWrappedAdapter().registerDataSetObserver(mObserver);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		superUnregisterDataSetObserver(observer);
		getWrappedAdapter().unregisterDataSetObserver(mObserver);
	}
	
	@Override
	public void notifyDataSetChanged() {
		if(mMapPosToView!= null){
			mMapOldPosToView = mMapPosToView;
			mMapPosToView = null;
		}
		super.notifyDataSetChanged();
	}
	
	public void notifyItemAdded(Object obj){
		mAddItem = obj;
		mNeedAnim = true;
		notifyDataSetChanged();
	}
	
	public static class AnimatableDataSetObserver extends DataSetObserver{
		
		private AnimatableAdapterWrapper mAnimatableAdapter;
		
		public AnimatableDataSetObserver(AnimatableAdapterWrapper adapter) {
			this.mAnimatableAdapter = adapter;
		}
		
		public void notifyItemAdded(Object obj){
			mAnimatableAdapter.notifyItemAdded(obj);
		}
	}
}

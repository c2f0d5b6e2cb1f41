/*
 * Handles expanding and collapsing the custom-field lists inside the rows of an outer list.
 * updateUI builds a row's items from msg.ext_field. It shows all of them when the row's id is
 * marked expanded, and at most three otherwise, then wires the expand/collapse text. onClick
 * toggles that id, marks it for a one-time animation and refreshes the outer adapter, which
 * rebinds the row through updateUI. The expanded ids and the pending animation id are shared by
 * all rows.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.view;

import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.LineAutoTopAdapterWrapper;
import com.garbenor.waiqing.ui.ViewExpandAnimator;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListFieldsExpandHelper implements View.OnClickListener{
	
	/**
	 * Id of the row whose next updateUI should animate. It is cleared once used, so later rebinds
	 * of that row stay still.
	 */
	private String mAnimateId;
	/**
	 * Used as a set of expanded row ids, with each id stored as both key and value.
	 */
	private HashMap<String, String> mMapExpands = new HashMap<String, String>();
	/**
	 * Reused for every row, so it holds only the fields from the most recent updateUI call.
	 */
	private List<InfoItemAdapter.InfoItem> mItemTemps = new ArrayList<InfoItemAdapter.InfoItem>();
	private SparseArray<View> mMapExpandIdToViewGroup = new SparseArray<View>(); 
	private BaseAdapter mListAdapter;
	
	public ListFieldsExpandHelper(BaseAdapter listAdapter) {
		mListAdapter = listAdapter;
	}
	
	public void updateUI(BaseItem msg,LinearListView viewGroup,TextView tvExpand) {
		mItemTemps.clear();
		viewGroup.setChangeOnPost(false);
		WUtils.buildInfoItemsByCustomFields((BaseActivity)viewGroup.getContext(), 
				msg.ext_field, mItemTemps, ItemUIType.Detail_list1);
		InfoItemAdapter adapter = (InfoItemAdapter)viewGroup.getTag();
		if(adapter == null){
			adapter = new InfoItemAdapter();
			viewGroup.setAdapter(new LineAutoTopAdapterWrapper(adapter));
		}
		tvExpand.setTag(msg);
		mMapExpandIdToViewGroup.put(tvExpand.hashCode(), viewGroup);
		tvExpand.setOnClickListener(this);
		// An expanded row shows every field and offers "collapse".
		if(mMapExpands.containsKey(msg.getId())){
			adapter.replaceAll(mItemTemps);
			if(msg.getId().equals(mAnimateId)){
				mAnimateId = null;
				new ViewExpandAnimator(viewGroup)
				.setToMeasureHeight(XApplication.getScreenWidth())
				.setWrapContentOnAnimEnd()
				.start();
			}
			tvExpand.setVisibility(View.VISIBLE);
			tvExpand.setText(R.string.view_collapse);
		}else{
			// A collapsed row with 5 fields shows the first 3 and offers "expand all". With 3 or
			// fewer fields, all are shown and the toggle is hidden.
			if(mItemTemps.size() > 3){
				adapter.replaceAll(mItemTemps.subList(0, 3));
				if(msg.getId().equals(mAnimateId)){
					mAnimateId = null;
					new ViewExpandAnimator(viewGroup)
					.setToMeasureHeight(XApplication.getScreenWidth())
					.setWrapContentOnAnimEnd()
					.start();
				}
				tvExpand.setVisibility(View.VISIBLE);
				tvExpand.setText(R.string.view_expand_all);
			}else{
				adapter.replaceAll(mItemTemps);
				tvExpand.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The number of fields built by the last updateUI call, counted before any truncation to
	 * three.
	 */
	public int getItemCount(){
		return mItemTemps.size();
	}

	@Override
	public void onClick(View v) {
		// The tag is the BaseItem set in updateUI.
		BaseItem msg = (BaseItem)v.getTag();
		if(mMapExpands.containsKey(msg.getId())){
			mMapExpands.remove(msg.getId());
		}else{
			mMapExpands.put(msg.getId(), msg.getId());
		}
		mAnimateId = msg.getId();
		// Rebinding the outer list calls updateUI again with the new expanded state and the
		// animation mark.
		mListAdapter.notifyDataSetChanged();
	}
}

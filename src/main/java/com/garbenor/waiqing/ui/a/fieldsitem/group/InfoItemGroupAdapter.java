package com.garbenor.waiqing.ui.a.fieldsitem.group;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of an InfoItemGroupFieldsItem, one after the other: each group's title row (the
 * group name and its number, with a delete button when groups can be deleted), then the rows of
 * its fields (the InfoItems of the group's own InfoItemAdapter, so a click on one is the form's
 * click on that field), and at the end the add button when groups can be added.
 */
public class InfoItemGroupAdapter extends SetBaseAdapter<InfoItemGroupAdapter.InfoItemGroup>{
	
	private static final Object ADD_ROW = new Object();
	
	private String				mGroupName;
	private String				mDeleteBtnText;
	private String				mAddBtnText;
	private OnGroupActionListener mListener;
	private GroupUIProvider		mGroupUIProvider;
	private boolean				mIsShow = true;
	
	public void setGroupName(String name){
		mGroupName = name;
	}
	
	/**
	 * Null: the groups have no delete button.
	 */
	public void setDeleteBtnText(String text){
		mDeleteBtnText = text;
	}
	
	/**
	 * Null: no add button.
	 */
	public void setAddBtnText(String text){
		mAddBtnText = text;
		notifyDataSetChanged();
	}
	
	/**
	 * Null: the default title row (the group name and number, the delete button).
	 */
	public void setGroupUIProvider(GroupUIProvider provider){
		mGroupUIProvider = provider;
	}
	
	public void setOnGroupActionListener(OnGroupActionListener listener){
		mListener = listener;
	}
	
	/**
	 * A hidden list shows no row, and its groups' fields are hidden with it.
	 */
	public void setIsShow(boolean show){
		mIsShow = show;
		for(InfoItemGroup group : getAllItem()){
			if(group.getInfoItemAdapter() != null){
				group.getInfoItemAdapter().setIsShow(show);
			}
		}
		notifyDataSetChanged();
	}
	
	private List<Object> getRows(){
		List<Object> rows = new ArrayList<Object>();
		if(!mIsShow){
			return rows;
		}
		for(InfoItemGroup group : getAllItem()){
			if(mGroupName != null){
				rows.add(group);
			}
			InfoItemAdapter adapter = group.getInfoItemAdapter();
			if(adapter != null){
				for(int i = 0;i < adapter.getCount();i++){
					rows.add(adapter.getItem(i));
				}
			}
		}
		if(mAddBtnText != null){
			rows.add(ADD_ROW);
		}
		return rows;
	}
	
	@Override
	public int getCount() {
		return getRows().size();
	}
	
	@Override
	public Object getItem(int position) {
		return getRows().get(position);
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return !(getItem(position) instanceof InfoItemGroup);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object row = getItem(position);
		if(row == ADD_ROW){
			return buildAddView(parent);
		}
		if(row instanceof InfoItemGroup){
			return buildTitleView((InfoItemGroup)row, parent);
		}
		InfoItemAdapter.InfoItem item = (InfoItemAdapter.InfoItem)row;
		InfoItemAdapter adapter = findGroup(item).getInfoItemAdapter();
		int index = 0;
		for(int i = 0;i < adapter.getCount();i++){
			if(adapter.getItem(i) == item){
				index = i;
				break;
			}
		}
		return adapter.getView(index, null, parent);
	}
	
	private InfoItemGroup findGroup(InfoItemAdapter.InfoItem item){
		for(InfoItemGroup group : getAllItem()){
			if(group.getInfoItemAdapter() != null && group.getInfoItemAdapter().getAllItem().contains(item)){
				return group;
			}
		}
		return null;
	}
	
	private View buildTitleView(final InfoItemGroup group, ViewGroup parent){
		if(mGroupUIProvider != null){
			return mGroupUIProvider.getGroupTitleView(group, getAllItem().indexOf(group), mGroupName, parent);
		}
		LinearLayout ll = new LinearLayout(parent.getContext());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setPadding(WUtils.dipToPixel(15), WUtils.dipToPixel(10), WUtils.dipToPixel(15), WUtils.dipToPixel(10));
		ll.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView tvName = new TextView(parent.getContext());
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvName.setTextColor(Color.GRAY);
		// The number counts the groups from 1, e.g. the second group shows "明细2".
		tvName.setText(mGroupName + (getAllItem().indexOf(group) + 1));
		ll.addView(tvName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if(mDeleteBtnText != null){
			TextView tvDelete = new TextView(parent.getContext());
			tvDelete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tvDelete.setTextColor(0xff3e8ff0);
			tvDelete.setText(mDeleteBtnText);
			tvDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mListener != null){
						mListener.onGroupDeleteClicked(group);
					}
				}
			});
			ll.addView(tvDelete);
		}
		return ll;
	}
	
	private View buildAddView(ViewGroup parent){
		TextView tv = new TextView(parent.getContext());
		tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				WUtils.dipToPixel(45)));
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv.setTextColor(0xff3e8ff0);
		tv.setText(mAddBtnText);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onGroupAddClicked();
				}
			}
		});
		return tv;
	}
	
	/**
	 * The title row of a group (its place among the groups from 0, the list's group name).
	 */
	public static interface GroupUIProvider{
		public View getGroupTitleView(InfoItemGroup group, int index, String groupName, ViewGroup parent);
	}
	
	public static interface OnGroupActionListener{
		public void onGroupDeleteClicked(InfoItemGroup group);
		
		public void onGroupAddClicked();
	}
	
	/**
	 * The fields of one group. Their ids are built from the group's id (buildSubId), so the group
	 * a field belongs to is known from the field's id alone (parseGroupId).
	 */
	public static class InfoItemGroup{
		
		private static final String SEPARATOR = "-";
		
		private String				mId;
		private List<FieldsItem>	mFieldsItems = new ArrayList<FieldsItem>();
		private InfoItemAdapter		mInfoItemAdapter;
		/**
		 * Whatever the group was made from, kept for the caller.
		 */
		public Object				mTag;
		
		public InfoItemGroup(String id){
			mId = id;
		}
		
		public String getId() {
			return mId;
		}
		
		/**
		 * For example, group "1234560" and sub id "cost" give "1234560-cost".
		 */
		public String buildSubId(String subId){
			return mId + SEPARATOR + subId;
		}
		
		/**
		 * The group id in a field id made by buildSubId: "1234560-cost" gives "1234560".
		 */
		public static String parseGroupId(String subId){
			int index = subId.indexOf(SEPARATOR);
			return index < 0 ? subId : subId.substring(0, index);
		}
		
		public void addFieldsItem(FieldsItem item){
			mFieldsItems.add(item);
		}
		
		public List<FieldsItem> getFieldsItems(){
			return mFieldsItems;
		}
		
		public FieldsItem findFieldsItem(String id){
			for(FieldsItem item : mFieldsItems){
				if(item.getId().equals(id)){
					return item;
				}
			}
			return null;
		}
		
		public InfoItemAdapter getInfoItemAdapter(){
			return mInfoItemAdapter;
		}
		
		void setInfoItemAdapter(InfoItemAdapter adapter){
			mInfoItemAdapter = adapter;
		}
	}
}

/*
 * Draws one multi-select filter row: a title, a grid of the chosen NameObjects with close icons,
 * an "all" label that stands in when nothing is chosen, and an arrow. The layout is built only
 * when there is no convertView. Its list and label are stored as tags, so a recycled view only has
 * its visibility and grid contents refreshed. The grid both reads and edits the filter item's
 * current DataContext. Tapping an entry cell removes that entry and rebuilds the data, and tapping
 * the row passes the info item to the filter item's findItemChoosed.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.NameObject;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.util.Collection;

public class MultiSelectItemViewProvider implements InfoItemAdapter.FillItemViewProvider{
	
	/**
	 * Filter item whose current filter data this provider both shows and changes.
	 */
	private FilterItem mFieldsItem;
	
	public MultiSelectItemViewProvider(FilterItem fieldsItem) {
		mFieldsItem = fieldsItem;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, final InfoItemAdapter.InfoItem item, View convertView,
			ViewGroup parent,InfoItemAdapter adapter) {
		if(convertView == null){
			LinearLayout llayout = new LinearLayout(parent.getContext());
			convertView = llayout;
			llayout.setOrientation(LinearLayout.HORIZONTAL);
			llayout.setGravity(Gravity.CENTER_VERTICAL);
			llayout.setPadding(adapter.getUIStyleProvider().getLeftRightSpace(), (int)adapter.getUIStyleProvider().getUIInfoInt("title_top_space"), adapter.getUIStyleProvider().getLeftRightSpace(), 0);
			
			LinearLayout container = new LinearLayout(parent.getContext());
			container.setOrientation(LinearLayout.VERTICAL);
			
			TextView tvTitle = (TextView) adapter.getUIStyleProvider().buildView("title");
			tvTitle.setPadding(0, 0, 0, WUtils.dipToPixel(5));
			tvTitle.setText(mFieldsItem.getName());
			container.addView(tvTitle);
			
			LinearListView linlistview = new LinearListView(parent.getContext());
			linlistview.setOrientation(LinearLayout.VERTICAL);
			linlistview.setPadding(0, 0, adapter.getUIStyleProvider().getLeftRightSpace(), 0);
			ItemAdapter itemadapter = new ItemAdapter();
			// Wraps the entry adapter in a three-column grid with 7dp horizontal spacing, 10dp
			// vertical spacing and no outer or top padding.
			linlistview.setAdapter(new GridAdapterWrapper(itemadapter, 3)
				.setHorizontalSpace(WUtils.dipToPixel(7))
				.setPadding(0)
				.setVerticalSpace(WUtils.dipToPixel(10))
				.setTopPadding(0)
				.setOnGridItemClickListener(new GridAdapterWrapper.OnGridItemClickListener() {
					
					@SuppressWarnings("unchecked")
					@Override
					public void onGridItemClicked(GridAdapterWrapper adapter, View view, int position) {
						// only the first 8 cells are removable entries; the 9th is the "more" cell
						if(position < 8){
							// The cell's tag is the NameObject it shows, set in
							// ItemAdapter.getView, so the tapped entry is removed from the
							// collection held in the filter data.
							Collection<NameObject> collection = (Collection<NameObject>) mFieldsItem.getCurrentFilterData().getObject();
							collection.remove(view.getTag());
							// Clearing the last entry sets the filter data to null, and the row
							// then falls back to the "all" label.
							if(collection.isEmpty()){
								mFieldsItem.setCurrentFilterData(null);
							}else{
								// Rebuilds the comma-joined ids and names; entries (1, "A") and
								// (2, "B") give "1,2" and "A,B", and the same collection is stored
								// as the object.
								StringBuilder sbId = new StringBuilder();
								StringBuilder sbName = new StringBuilder();
								for(NameObject o : collection){
									if(sbId.length() > 0){
										sbId.append(",");
									}
									if(sbName.length() > 0){
										sbName.append(",");
									}
									sbId.append(o.getId());
									sbName.append(o.getName());
								}
								mFieldsItem.setCurrentFilterData(new DataContext(sbId.toString(), sbName.toString(), (Serializable)collection));
							}
						}
					}
				}));
			container.addView(linlistview);
			
			// The list keeps its own adapter as a tag, so a recycled view can refill the grid
			// without building a new one.
			linlistview.setTag(itemadapter);
			
			// Both views are stored under resource-id tags, and the refresh below reads them back
			// by those ids.
			llayout.setTag(R.id.content, linlistview);
			
			TextView all = new TextView(parent.getContext());
			all.setId(R.id.tvInfo);
			all.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			all.setTextColor(WUtils.getColor(R.color.normal_black));
			all.setSingleLine();
			all.setEllipsize(TextUtils.TruncateAt.END);
			all.setText(R.string.all);
			container.addView(all);
			llayout.setTag(R.id.tvInfo, all);
			llayout.addView(container,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
			
			
			ImageView ivArrow = new ImageView(parent.getContext());
			ivArrow.setImageResource(R.drawable.gen2_arrow_gray);
			ivArrow.setPadding(WUtils.dipToPixel(5), 0, 0, 0);
			llayout.addView(ivArrow);
			
			
			llayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mFieldsItem.findItemChoosed(item);
				}
			});
		}
		
		LinearListView linlistview = (LinearListView) convertView.getTag(R.id.content);
		TextView tvAll = (TextView) convertView.getTag(R.id.tvInfo);
		if(mFieldsItem.getCurrentFilterData() != null){
			ItemAdapter itemadapter = (ItemAdapter) linlistview.getTag();
			
			linlistview.setVisibility(View.VISIBLE);
			tvAll.setVisibility(View.GONE);
			
			Object o = mFieldsItem.getCurrentFilterData().getObject();
			// If the object is not a collection, replaceAll is not called and the grid keeps
			// whatever it showed before.
			if(o instanceof Collection<?>){
				itemadapter.replaceAll((Collection<NameObject>)o);
			}
		}else{
			linlistview.setVisibility(View.GONE);
			tvAll.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Shows at most nine cells: up to eight entries with close icons, then a ninth "more (N)"
	 * cell, where N is the full entry count.
	 */
	private static class ItemAdapter extends SetBaseAdapter<NameObject>{
		@Override
		public int getCount() {
			return Math.min(9, super.getCount());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_horizontal_choose_item_simple);
			}
			TextView ivName = (TextView) convertView.findViewById(R.id.ivName);
			ImageView ivClose = (ImageView) convertView.findViewById(R.id.ivClose);
			// With 12 entries getCount is 9, positions 0 to 7 show names and position 8 shows
			// "more(12)"; with exactly 9 entries position 8 shows "more(9)".
			if(position < 8){
				NameObject item = (NameObject) getItem(position);
				ivName.setText(item.getName());
				ivClose.setVisibility(View.VISIBLE);
				// Tagging the cell with its entry lets the grid click handler know which entry to
				// remove.
				convertView.setTag(item);
			}else{
				ivName.setText(convertView.getResources().getString(R.string.more) + "(" + (super.getCount()) + ")");
				ivClose.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
}

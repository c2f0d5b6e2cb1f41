/*
 * Adds a gap row, 10 dip tall and full width, to form and detail screens alike. Both build paths
 * call the same InfoItem factory, so the gap looks the same on either screen.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;
import java.util.UUID;

/**
 * An empty gap between rows; it holds no value.
 */
public class BlankFieldsItem extends FieldsItem{
	
	/**
	 * Each gap made without an id gets a random UUID, so several gaps on one screen each have
	 * their own id.
	 */
	public BlankFieldsItem() {
		this(UUID.randomUUID().toString());
	}

	public BlankFieldsItem(String id) {
		super(id);
	}
	
	@Override
	protected void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		adapter.addItem(buildBlankInfoItem());
	}
	
	@Override
	protected void onBuildDetailItems(DetailActivity activity, List<InfoItem> outItems) {
		outItems.add(buildBlankInfoItem());
	}
	
	private InfoItem buildBlankInfoItem(){
		return InfoItem.build(getId()).viewProvider(new InfoItemAdapter.FillItemViewProvider() {
			@Override
			public View getView(int position, InfoItem item, View convertView, ViewGroup parent,
					InfoItemAdapter adapter) {
				View v = new View(parent.getContext());
				// A new View is made on every call and convertView is not reused. Its height is
				// converted from dip to pixels, so the gap keeps its size across screen densities.
				v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WUtils.dipToPixel(10)));
				return v;
			}
		});
	}
}

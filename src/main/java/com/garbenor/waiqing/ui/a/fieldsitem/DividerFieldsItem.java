/*
 * Builds a section title row, the field's name on a gray band, for form and detail screens. On a
 * form set to collapse, a click handler registered under the field's id flips a collapsed flag. It
 * then hides or shows each row after this divider, up to the next divider row, which it recognises
 * by its view provider type.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

/**
 * The title of a group of rows (its name on a gray band). On a form that can collapse, tapping it
 * hides or shows the rows that follow it in its section, up to the next divider.
 */
public class DividerFieldsItem extends FieldsItem{
	
	/**
	 * Read only when the form row is built, so it must be set before buildFillItem runs.
	 */
	private boolean mFillCanCollapse;
	/**
	 * Starts false, so the section starts expanded. Each click flips it, and every following row
	 * in the section is set to match it.
	 */
	private boolean mCollapsed;

	public DividerFieldsItem(String id) {
		super(id);
	}
	
	public DividerFieldsItem setFillCanCollapse(boolean canCollapse){
		mFillCanCollapse = canCollapse;
		return this;
	}
	
	@Override
	protected void onBuildFillItem(FillActivity activity, final InfoItemAdapter adapter) {
		// The same InfoItem instance is kept so that the click handler can find this divider in
		// the adapter's list by identity. If it is not found, no row is changed.
		final InfoItem divider = buildDividerInfoItem();
		adapter.addItem(divider);
		if(mFillCanCollapse){
			activity.registerIdPlugin(getId(), new com.garbenor.waiqing.activity.fun.FieldsBaseActivity.InfoItemClickHandler() {
				@Override
				public void onHandleInfoItemClicked(InfoItem item, int position, View view) {
					mCollapsed = !mCollapsed;
					boolean after = false;
					for(InfoItem ii : adapter.getAllItem()){
						if(ii == divider){
							after = true;
						}else if(after){
							// Only rows made by DividerFieldsItem carry this private provider.
							// Without this stop, a click would fold every row down to the end of
							// the list.
							if(ii.mViewProvider instanceof DividerViewProvider){
								break;
							}
							if(mCollapsed){
								adapter.hideItem(ii);
							}else{
								adapter.showItem(ii);
							}
						}
					}
				}
			});
		}
	}
	
	@Override
	protected void onBuildDetailItems(DetailActivity activity, List<InfoItem> outItems) {
		outItems.add(buildDividerInfoItem());
	}
	
	private InfoItem buildDividerInfoItem(){
		return InfoItem.build(getId(), getName()).viewProvider(new DividerViewProvider());
	}
	
	private static class DividerViewProvider implements InfoItemAdapter.FillItemViewProvider{
		@Override
		public View getView(int position, InfoItem item, View convertView, ViewGroup parent,
				InfoItemAdapter adapter) {
			TextView tv = new TextView(parent.getContext());
			// Side padding comes from the adapter's style provider, and vertical padding is fixed
			// at 8 dip.
			int space = adapter.getUIStyleProvider().getLeftRightSpace();
			tv.setPadding(space, WUtils.dipToPixel(8), space, WUtils.dipToPixel(8));
			tv.setBackgroundColor(0xfff0f0f0);
			tv.setTextColor(0xff888888);
			tv.setText(item.mName);
			return tv;
		}
	}
}

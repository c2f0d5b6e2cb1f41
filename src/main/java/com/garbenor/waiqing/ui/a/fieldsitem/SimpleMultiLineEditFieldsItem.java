/*
 * Builds a multi-line text field row for a fill form, optionally combined with a photo list drawn
 * from a child fields item. Building a child puts its items into a separate adapter, and the
 * child's row switches this field to the edit-and-photo layout. onBuildFillItem registers a
 * text-watcher plugin under the field id and hands it, with the activity, to the row's view
 * provider, so each edit updates both the row info and the activity's data context.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.ActivityIdBasePlugin;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class SimpleMultiLineEditFieldsItem extends SimpleFieldsItem{

	public SimpleMultiLineEditFieldsItem(String id, int nameId) {
		super(id, nameId);
	}

	public SimpleMultiLineEditFieldsItem(String id, String name) {
		super(id, name);
	}
	
	private InfoItemAdapter mAdapter;
	private InfoItemAdapter.InfoItem mInfoItem;
	
	/**
	 * Holds the visibility requested through setIsShow before the info item exists;
	 * onBuildInfoItem copies it into the item's extra flag.
	 */
	private boolean mDefaultShow = true;
	
	@Override
	public void onBuildChildFieldsItem(FillActivity a, FieldsItem fi) {
		super.onBuildChildFieldsItem(a, fi);
		InfoItemAdapter adapter = new InfoItemAdapter();
		fi.buildFillItem(a, adapter);
		// A non-null child info item makes onBuildInfoItem pick the edit-and-photo provider, so it
		// only takes effect if set before the info item is built.
		mPhotoAdapter = adapter;
		mPhotoInfoItem = adapter.findInfoItemById(fi.getId());
	}
	
	@Override
	public void onBuildFillItem(FillActivity a, InfoItemAdapter adapter) {
		setAutoAddEditLaunchProvider(false);
		super.onBuildFillItem(a, adapter);
		FillActivityPlugin ap = new FillActivityPlugin();
		a.registerIdPlugin(getId(), ap);
		
		// The cast expects mInfoItem to be already set with a provider from onBuildInfoItem; the
		// activity enables editing in getView, and the watcher routes keystrokes to the plugin.
		EditViewProvider provider = (EditViewProvider) mInfoItem.mViewProvider;
		provider.mFillActivity = a;
		provider.mTextWatcher = ap;
		
		mAdapter = adapter;
	}
	
	@Override
	public void setIsShow(boolean bShow) {
		super.setIsShow(bShow);
		// Before the info item exists only the default is kept; afterwards the flag goes into the
		// item's extra and the row is redrawn, where false makes getView hide it.
		if(mInfoItem == null){
			mDefaultShow = bShow;
		}else{
			mInfoItem.extra(bShow);
			if(mAdapter != null){
				mAdapter.notifyItemChanged(mInfoItem);
			}
		}
	}
	
	private class FillActivityPlugin extends ActivityPlugin<FillActivity> implements TextWatcher,
			ActivityIdBasePlugin{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The trimmed text is stored as the row info, so a redraw shows it, and as a
			// DataContext whose id and value are both that text: "  note " becomes "note".
			String text = String.valueOf(s).trim();
			mInfoItem.info(text);
			mActivity.setDataContext(SimpleMultiLineEditFieldsItem.this.getId(), new DataContext(text,text));
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	
	private InfoItemAdapter mPhotoAdapter;
	private InfoItemAdapter.InfoItem mPhotoInfoItem;
	@Override
	protected InfoItem onBuildInfoItem(ItemUIType type) {
		mInfoItem = super.onBuildInfoItem(type)
				.useEdit(true)
				.extra(mDefaultShow)
				.viewProvider(mPhotoInfoItem == null ? 
						new EditViewProvider():new EditAndPhotoViewProvider());
		// With a child photo item the combined layout is used; when only child fields are used the
		// edit box is turned off, while the photo provider keeps the label shown.
		if(mPhotoInfoItem == null){
			mInfoItem.viewProvider(new EditViewProvider());
		}else{
			mInfoItem.viewProvider(new EditAndPhotoViewProvider());
			if(isJustUseChildFields()){
				mInfoItem.useEdit(false);
			}
		}
		return mInfoItem;
	}
	
	private static class EditViewProvider implements InfoItemAdapter.FillItemViewProvider,
			InfoItemAdapter.SpacingChecker{

		FillActivity mFillActivity;
		TextWatcher mTextWatcher;
		int mLayoutResId = R.layout.fields_simple_edit;
		
		@Override
		public View getView(int position, InfoItem item, View convertView,
				ViewGroup parent,InfoItemAdapter adapter) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), mLayoutResId);
				EditText et = (EditText)convertView.findViewById(R.id.et);
				TextView tv = (TextView)convertView.findViewById(R.id.tv);
				// Without an activity the row is read-only: the edit box is disabled and the label
				// is gray.
				if(mFillActivity == null){
					et.setEnabled(false);
					SystemUtils.setTextColorResId(tv, R.color.gray);
				}else{
					FillActivity a = mFillActivity;
					a.getEditTextInListViewHelper().manageEditText(et);
					a.registerEditTextForClickOutSideHideIMM(et);
				}
				onInitConvertView(convertView);
			}
			Object extra = item.mExtra;
			if(extra != null && extra instanceof Boolean && 
					((Boolean) extra).booleanValue() == false){
				convertView.setVisibility(View.GONE);
			}else{
				convertView.setVisibility(View.VISIBLE);
				EditText et = (EditText)convertView.findViewById(R.id.et);
				TextView tv = (TextView)convertView.findViewById(R.id.tv);
				// The watcher is detached around setText so that filling in the stored info does
				// not fire onTextChanged and write it back to the data context.
				if(mTextWatcher != null){
					et.removeTextChangedListener(mTextWatcher);
				}
				if(item.mDisplayer == null || !item.mDisplayer.displayInfo(tv, 
						item.mName)){
					tv.setText(item.mName);
				}
				et.setText(item.mInfo);
				
				if(item.mUseEdit){
					tv.setVisibility(View.VISIBLE);
					tv.setMaxHeight(Integer.MAX_VALUE);
					et.setVisibility(View.VISIBLE);
					if(mFillActivity != null){
						et.setEnabled(true);
						SystemUtils.setTextColorResId(tv, 
								item.isMustFit() ? R.color.must_fit_light : R.color.gray);
					}
				}else{
					tv.setVisibility(View.INVISIBLE);
					tv.setMaxHeight(0);
					et.setVisibility(View.GONE);
				}
				// Rows that already have top space get no top padding; the others get 15dp
				// converted to pixels.
				if(adapter.hasTopSpace(position)){
					WUtils.setPaddingTop(convertView, 0);
				}else{
					WUtils.setPaddingTop(convertView,
							WUtils.dipToPixel(15));
				}
				if(mTextWatcher != null){
					et.addTextChangedListener(mTextWatcher);
				}
			}
			return convertView;
		}
		
		@Override
		public boolean hasSpacing(InfoItemAdapter adapter, InfoItem ii,
				int position) {
			return false;
		}

		public void onInitConvertView(View convertView){}
	}
	
	/**
	 * An inner class rather than a static one, so it can read the enclosing field's child adapter
	 * and child info item.
	 */
	private class EditAndPhotoViewProvider extends EditViewProvider{
		
		public EditAndPhotoViewProvider(){
			mLayoutResId = R.layout.fields_edit_and_photo;
		}

		@Override
		public View getView(int position, InfoItem item, View convertView,
				ViewGroup parent, InfoItemAdapter adapter) {
			View view = super.getView(position, item, convertView, parent, adapter);
			TextView tv = (TextView)view.findViewById(R.id.tv);
			tv.setVisibility(View.VISIBLE);
			tv.setMaxHeight(Integer.MAX_VALUE);
			
			boolean bUseEdit = item.mUseEdit;
			// A must-fit child colors the label as required even when editing is off; otherwise a
			// non-editable row turns gray and an editable one keeps the base color.
			if(mPhotoInfoItem.isMustFit()){
				SystemUtils.setTextColorResId(tv, R.color.must_fit_light);
			}else if(bUseEdit == false){
				SystemUtils.setTextColorResId(tv, R.color.gray);
			}
			return view;
		}
		
		@Override
		public void onInitConvertView(View convertView) {
			super.onInitConvertView(convertView);
			// Runs once for each newly inflated view, binding the child's adapter to the photo
			// list so recycled views keep it.
			LinearListView llv = (LinearListView)convertView.findViewById(R.id.llv);
			llv.setAdapter(mPhotoAdapter);
		}
	}
}

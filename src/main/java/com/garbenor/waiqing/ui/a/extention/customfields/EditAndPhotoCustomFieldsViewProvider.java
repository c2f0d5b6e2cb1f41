/*
 * Builds the list row for an edit-and-photo custom field: a label, a text box and a four-column
 * photo grid. A new row inflates the layout, creates the photo adapter and keeps it with its grid
 * wrapper in the list view's tag, so recycled rows reuse them. Every call then refills photos,
 * text, label color and grid click handling from the item. Fill rows register the text box with
 * the FillActivity; other rows show it disabled and hide it when there is no text.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.UIParam;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class EditAndPhotoCustomFieldsViewProvider extends PhotoViewProvider{

	public EditAndPhotoCustomFieldsViewProvider(
			PhotoViewProvider.PhotoAdapterCreator paCreator) {
		super(paCreator);
	}
	
	/**
	 * Kept as the tag of the LinearListView so a recycled row gets its adapters back without
	 * recreating them.
	 */
	private static class AdapterTag{
		GridAdapterWrapper mGridAdapterWrapper;
		PhotoAdapter mPhotoAdapter;
	}

	@Override
	public View getView(int position, InfoItemAdapter.InfoItem item, View convertView,
			ViewGroup parent, InfoItemAdapter adapter) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.fields_edit_and_photo);
			SystemUtils.setPaddingBottom(convertView, WUtils.dipToPixel(14));
			
			LinearListView ll = (LinearListView) convertView.findViewById(R.id.llv);
			
			PhotoAdapter pa;
			// A supplied creator makes the photo adapter; otherwise a plain PhotoAdapter is used.
			if(mPhotoAdapterCreator == null){
				pa = new PhotoAdapter();
			}else{
				pa = mPhotoAdapterCreator.onCreatePhotoAdapter();
			}
			{
				// The maximum count and camera-add setting are applied only when the row is
				// created, so a recycled row keeps those of the item it was built for.
				UIParam uip = (UIParam) item.mExtra;
				if(uip != null){
					pa.setMaxCount(uip.mMaxCount);
				}
			}
			pa.setIsCameraAdd(item.isFillItem());
			
			AdapterTag tag = new AdapterTag();
			GridAdapterWrapper gridAdapter = new GridAdapterWrapper(pa,4);
			gridAdapter.setHorizontalSpace(SystemUtils.dipToPixel(XApplication.getApplication(), 12));
			gridAdapter.setVerticalSpace(SystemUtils.dipToPixel(XApplication.getApplication(), 12));
			tag.mGridAdapterWrapper = gridAdapter;
			tag.mPhotoAdapter = pa;
			
			ll.setAdapter(gridAdapter);
			ll.setTag(tag);
			
			EditText et = (EditText) convertView.findViewById(R.id.et);
			
			// Caps the typed text at 1000 characters.
			SystemUtils.addEditTextLengthFilter(et, 1000);
			
			if(item.isFillItem()){
				Context c = parent.getContext();
				// Only inside a FillActivity is the box registered with the activity's list
				// edit-text helper and its outside-click keyboard hiding.
				if(c instanceof FillActivity){
					FillActivity fa = (FillActivity)c;
					fa.getEditTextInListViewHelper().manageEditText(et);
					
					fa.registerEditTextForClickOutSideHideIMM(et);
				}
			}else{
				View viewContent = convertView.findViewById(R.id.viewContent);
				viewContent.setBackgroundResource(R.drawable.gen_table_single);
				WUtils.setViewLayoutParamsHeight(et, ViewGroup.LayoutParams.WRAP_CONTENT);
				et.setEnabled(false);
			}
		}
		
		
		LinearListView ll = (LinearListView) convertView.findViewById(R.id.llv);
		
		AdapterTag tag = (AdapterTag) ll.getTag();
		PhotoAdapter pa = tag.mPhotoAdapter;
		// Clears photos a recycled row may still show from its previous item.
		if(item.mFindResult == null){
			pa.clear();
		}else{
			pa.replaceAll(PhotoFieldsItem.getPhotos(item.mFindResult));
		}
		if(ll.isChangeOnPost()){
			ll.changeNow();
		}
		
		// Top padding is dropped when the adapter already gives this position top space; otherwise
		// it is 15dp.
		if(adapter.hasTopSpace(position)){
			WUtils.setPaddingTop(convertView, 0);
		}else{
			WUtils.setPaddingTop(convertView, WUtils.dipToPixel(15));
		}
		
		TextView tv = (TextView) convertView.findViewById(R.id.tv);
		EditText et = (EditText) convertView.findViewById(R.id.et);
		UIParam param = (UIParam) item.mExtra;
		if(param != null){
			// Grid clicks work only while the adapter is enabled.
			tag.mGridAdapterWrapper.setOnGridItemClickListener(adapter.isEnable() ?
					param.mOnGridItemClickListener : null);
		}
		tv.setText(item.mName);
		
		SystemUtils.setTextColorResId(tv, item.isMustFit() ? R.color.must_fit_light : R.color.gray);
		// The previous item's watcher is removed before setText, so filling in the new item's text
		// does not write into the old item's DataContext.
		TextWatcher oldTw = (TextWatcher) et.getTag();
		if(oldTw != null){
			et.removeTextChangedListener(oldTw);
		}
		et.setText(item.mInfo);
		if(item.isFillItem()){
			if(param != null){
				TextWatcher tw = (TextWatcher) et.getTag();
				if(tw != null){
					et.removeTextChangedListener(tw);
				}
				if(param.mTextWatcher != null){
					et.addTextChangedListener(param.mTextWatcher);
				}
				// The tag remembers the attached watcher, possibly null, for the next rebind.
				et.setTag(param.mTextWatcher);
			}
		}else{
			if(TextUtils.isEmpty(item.mInfo)){
				et.setVisibility(View.GONE);
			}else{
				et.setVisibility(View.VISIBLE);
			}
		}
		
		
		return convertView;
	}

	@Override
	public boolean isBlank(InfoItemAdapter adapter, InfoItemAdapter.InfoItem ii, int position) {
		// Always blank, and hasSpacing follows it, so every row of this type reports spacing.
		return true;
	}

	@Override
	public boolean hasSpacing(InfoItemAdapter adapter, InfoItemAdapter.InfoItem ii, int position) {
		return isBlank(adapter, ii, position);
	}

}

/*
 * Builds a photo field's row from scratch on each call and never reuses convertView. The layout is
 * a vertical LinearLayout holding the name text above a LinearListView fed by a 4-column
 * GridAdapterWrapper around a new PhotoAdapter. Size, paddings and tap handling come from the
 * item's UIParam, or from a default one when the extra is something else.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.linearlistview.LinearListView;

/**
 * A photo field's row: its name over a 4-column grid of its pictures (the row's UIParam rides in
 * the item's extra).
 */
public class PhotoViewProvider implements InfoItemAdapter.FillItemViewProvider,InfoItemAdapter.SpacingChecker{
	
	/**
	 * Fallback creator for rows whose UIParam has none; it is null with the no-argument
	 * constructor, and then a plain PhotoAdapter is made.
	 */
	protected PhotoAdapterCreator mPhotoAdapterCreator;
	
	public PhotoViewProvider(){
	}
	
	public PhotoViewProvider(PhotoAdapterCreator creator){
		mPhotoAdapterCreator = creator;
	}
	
	/**
	 * Makes the adapter of a photo row's pictures.
	 */
	public static interface PhotoAdapterCreator{
		public PhotoAdapter onCreatePhotoAdapter();
	}

	@Override
	public View getView(int position, InfoItem item, View convertView, ViewGroup parent,
			InfoItemAdapter adapter) {
		// A default UIParam has mMaxCount 0, mPaddingBottom -1 and no click listener, so such a
		// row gets the 12 dp bottom padding and no tap handling.
		UIParam param = item.mExtra instanceof UIParam ? (UIParam)item.mExtra : new UIParam();
		LinearLayout layout = new LinearLayout(parent.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		int space = adapter.getUIStyleProvider().getLeftRightSpace();
		// A negative mPaddingBottom, such as the default -1, gives 12 dp like the top; 0 or more
		// is used as pixels.
		layout.setPadding(space, WUtils.dipToPixel(12), space, param.mPaddingBottom >= 0 ? param.mPaddingBottom : WUtils.dipToPixel(12));
		TextView tv = new TextView(parent.getContext());
		tv.setPadding(param.mPhotoTextPaddingLeft, param.mPhotoTextPaddingTop, 
				param.mPhotoTextPaddingRight, param.mPhotoTextPaddingBottom);
		tv.setTextColor(adapter.getNameColorProvider().getNameColor(item.isMustFit()));
		tv.setText(item.mName);
		layout.addView(tv);
		// The row's own creator wins over the provider's.
		PhotoAdapterCreator creator = param.mPhotoAdapterCreator == null ? mPhotoAdapterCreator 
				: param.mPhotoAdapterCreator;
		PhotoAdapter pa = creator == null ? new PhotoAdapter() : creator.onCreatePhotoAdapter();
		pa.setMaxCount(param.mMaxCount);
		// The camera add cell appears only on a fill row whose adapter is enabled.
		pa.setIsCameraAdd(item.isFillItem() && adapter.isEnable());
		pa.setAddTip(param.mAddTip, param.mAddPhotoTextColorResId);
		// The pictures are read from the item's find result each time the view is built.
		pa.replaceAll(PhotoFieldsItem.getPhotos(item.mFindResult));
		GridAdapterWrapper grid = new GridAdapterWrapper(pa, 4)
				.setHorizontalSpace(WUtils.dipToPixel(12))
				.setVerticalSpace(WUtils.dipToPixel(12));
		// A disabled adapter sets no listener on the grid.
		if(adapter.isEnable()){
			grid.setOnGridItemClickListener(param.mOnGridItemClickListener);
		}
		LinearListView llv = new LinearListView(parent.getContext());
		llv.setOrientation(LinearLayout.VERTICAL);
		llv.setAdapter(grid);
		layout.addView(llv);
		return layout;
	}
	
	/**
	 * Whether the row draws no content of its own around it (no spacing needed).
	 */
	public boolean isBlank(InfoItemAdapter adapter,InfoItem ii,int position){
		// Returns false here; subclasses can override it to change spacing, because hasSpacing
		// returns this.
		return false;
	}

	@Override
	public boolean hasSpacing(InfoItemAdapter adapter, InfoItem ii, int position) {
		return isBlank(adapter, ii, position);
	}
}

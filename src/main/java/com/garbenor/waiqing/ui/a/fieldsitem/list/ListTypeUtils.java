package com.garbenor.waiqing.ui.a.fieldsitem.list;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoLookLaunchUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.linearlistview.LinearListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photos of a list row.
 */
public class ListTypeUtils {

	/**
	 * photo: the row's comma separated photo names; none hides the view. The photos show 4 a row,
	 * and a tap opens them large from the tapped one.
	 */
	public static void updateListPhotoUI(LinearListView llv, String photo){
		final List<String> photos = new ArrayList<String>();
		if(!TextUtils.isEmpty(photo)){
			for(String s : photo.split(",")){
				if(!TextUtils.isEmpty(s)){
					photos.add(s);
				}
			}
		}
		if(photos.size() == 0){
			llv.setVisibility(View.GONE);
			return;
		}
		llv.setVisibility(View.VISIBLE);
		PhotoAdapter pa = new PhotoAdapter();
		pa.replaceAll(photos);
		GridAdapterWrapper grid = new GridAdapterWrapper(pa, 4)
				.setHorizontalSpace(WUtils.dipToPixel(12))
				.setVerticalSpace(WUtils.dipToPixel(12));
		grid.setOnGridItemClickListener(new GridAdapterWrapper.OnGridItemClickListener() {
			@Override
			public void onGridItemClicked(GridAdapterWrapper adapter, View view, int position) {
				PhotoLookLaunchUtils.launchDetailLookPhotosActivity((Activity)view.getContext(),
						(String)adapter.getItem(position), photos);
			}
		});
		llv.setAdapter(grid);
	}
}

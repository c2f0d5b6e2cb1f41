/*
 * Renders PoiItem search results as list rows, reusing recycled views and inflating a new row only
 * when none is supplied. On inflation the row's select icon is hidden. Each row shows the POI
 * title and an address line built from its city, district and snippet.
 */
package com.garbenor.waiqing.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.services.core.PoiItem;
import com.garbenor.adapter.HideableSetAdapter;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

public class SearchLocationPoiAdapter extends HideableSetAdapter<PoiItem> {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.fields_chooselocation_adapter_poi);
			// Hiding happens only on inflation; recycled rows keep the icon hidden because nothing
			// here shows it again.
			SimpleViewHolder.get(convertView)
			.hide(R.id.ivSelect);
		}
		SimpleViewHolder holder = SimpleViewHolder.get(convertView);
		PoiItem poi = (PoiItem) getItem(position);
		holder.setText(R.id.tvName, poi.getTitle());
		// City, district and snippet are joined with no separators, and only when both city and
		// district are non-empty; otherwise only the snippet is shown.
		if(!TextUtils.isEmpty(poi.getCityName()) && !TextUtils.isEmpty(poi.getAdName())){
			holder.setText(R.id.tvAddress, poi.getCityName() + poi.getAdName() + poi.getSnippet());
		}else{
			holder.setText(R.id.tvAddress, poi.getSnippet());
		}
		return convertView;
	}

}

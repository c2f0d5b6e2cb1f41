/*
 * Binds each CheckData row to a recycled tools_check_item view. The text under the name prefers
 * the shown result over the describe text and is hidden when empty. The status image is hidden
 * until the row has been checked and has a result; it then shows the complete mark for "0" and the
 * error mark for anything else.
 */
package com.garbenor.waiqing.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.waiqing_core.R;

/**
 * The rows of the self-check: name, reason, and once checked its result and a passed/failed mark.
 */
public class CheckAdapter extends SetBaseAdapter<CheckData>{

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tools_check_item, parent, false);
		}
		CheckData data = (CheckData) getItem(position);
		((TextView) convertView.findViewById(R.id.tvName)).setText(data.checkName);
		TextView tvDescribe = (TextView) convertView.findViewById(R.id.tvDescribe);
		// When both strings are null, TextView shows empty text, and the next line then hides it.
		tvDescribe.setText(data.checkShowResultStr != null ? data.checkShowResultStr : data.checkDescribe);
		tvDescribe.setVisibility(tvDescribe.getText().length() > 0 ? View.VISIBLE : View.GONE);
		ImageView ivStatus = (ImageView) convertView.findViewById(R.id.ivStatus);
		// INVISIBLE rather than GONE keeps the image's space, so the row's layout does not shift
		// when the mark appears.
		if("0".equals(data.checkStatus) || data.checkResult == null){
			ivStatus.setVisibility(View.INVISIBLE);
		}else{
			ivStatus.setVisibility(View.VISIBLE);
			// Any result other than "0", such as "1", shows the error mark.
			ivStatus.setImageResource("0".equals(data.checkResult) ? R.drawable.tools_check_complete : R.drawable.tools_check_error);
		}
		return convertView;
	}
}

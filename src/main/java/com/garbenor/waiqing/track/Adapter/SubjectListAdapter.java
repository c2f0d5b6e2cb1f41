/*
 * Shows SubjectDTO items as a single-choice list: getView paints the row whose item is the
 * selected one blue with white text and every other row gray, and a tap on a row makes its item
 * the selected one, redraws the list and passes it to the optional CheckedListener. The selection
 * can also be set from code by object or by name.
 */
package com.garbenor.waiqing.track.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.entity.SubjectDTO;

public class SubjectListAdapter extends SetBaseAdapter<SubjectDTO> implements View.OnClickListener{

	private SubjectDTO selected;
	private CheckedListener listener;
	
	public SubjectListAdapter setListener(CheckedListener listener) {
		this.listener = listener;
		return this;
	}
	
	public void setSelected(SubjectDTO subjectDTO){
		this.selected = subjectDTO;
		notifyDataSetChanged();
	}
	
	public void setSelected(String name){
		for(SubjectDTO item : getAllItem()){
			// When no item has this name the previous selection stays, yet the list is still
			// redrawn.
			if(item.name.equals(name)){
				selected = item;
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	public SubjectDTO getSelected(){
		return selected;
	}
	
	public interface CheckedListener{
		public void onCheck(SubjectDTO subjectDTO);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_start_list_item, null);
		}
		SubjectDTO item = (SubjectDTO) getItem(position);
		TextView textview = (TextView) convertView.findViewById(R.id.name);
		textview.setText(item.name);
		// Reference comparison: an equal but distinct SubjectDTO does not count as selected.
		if(selected != item){
			convertView.setBackgroundResource(R.drawable.track_start_list_item_bg_gray);
			textview.setTextColor(convertView.getResources().getColor(R.color.black_btn));
		}
		else{
			convertView.setBackgroundResource(R.drawable.track_start_list_item_bg_blue);
			textview.setTextColor(convertView.getResources().getColor(R.color.white));
		}
		convertView.setOnClickListener(this);
		// The tag carries the row's item so onClick can read it back from the tapped view.
		convertView.setTag(item);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		selected = (SubjectDTO) v.getTag();
		notifyDataSetChanged();
		if(listener != null){
			listener.onCheck(selected);
		}
	}
}

/*
 * Shows a dialog listing DakaClass entries with Cancel and OK buttons, where tapping a row marks
 * it as the pick. The list adapter is created in onCreateAdapter, the only place mAdapter is set,
 * so replaceAll, setSelected and clearAllSelected need that step to have run first. setSelected
 * records the current class and marks it in the list. OK reports the pick to the hosting activity
 * through pushEvent only when it differs from that class, then closes the dialog; Cancel just
 * closes it.
 */
package com.garbenor.waiqing.ui.daka;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.daka.DakaClass;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.R;
import com.garbenor.waiqing.ui.SimpleViewHolder;

import java.util.Collection;
import java.util.HashMap;

public class DakaClassChooseDialog extends ListItemDialog{

	private DakaClassChooseAdapter mAdapter;
	private BaseActivity mActivity;
	private DakaClass selectedClass;
	
	public DakaClassChooseDialog(Context context){
		super(context);
		// The context must be a BaseActivity, or this cast throws ClassCastException; it is kept
		// to push the choose event.
		mActivity = (BaseActivity) context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tvCancel = (TextView)findViewById(R.id.tvCancel);
		TextView tvOK = (TextView)findViewById(R.id.tvOK);
		// Both buttons route to onClick below.
		tvCancel.setOnClickListener(this);
		tvOK.setOnClickListener(this);
	}

	@Override
	protected void onSetContentView() {
		setContentView(R.layout.dialog_layout_daka_class_choose);
	}

	@Override
	protected BaseAdapter onCreateAdapter() {
		mAdapter = new DakaClassChooseAdapter();
		return mAdapter;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.tvCancel){
			dismiss();
		}else if(v.getId() == R.id.tvOK){
			// Switch the current class only when a different one was picked
			final DakaClass dakaClass = mAdapter.getSelectItem();
			// The comparison is by reference, so an equal but separate DakaClass object counts as
			// a new pick; with nothing picked, OK only dismisses.
			if(dakaClass != null && selectedClass != dakaClass){
				mActivity.pushEvent("/attendance/classes/choose",
			            new HashMap<String, String>(){
			                {
			                    // The event carries the chosen class id under the key
			                    // presence_classes_id.
			                    put("presence_classes_id", dakaClass.getId());
			                }
			            });
			}
			dismiss();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		DakaClass dakaClass = (DakaClass)mAdapter.getSelectItem();
		DakaClass dakaClass1 = (DakaClass)mAdapter.getItem(position);
		// The toggle runs only when the tapped class is not the current pick by reference, so
		// tapping the row that is already picked does not clear it.
		if(dakaClass != dakaClass1){
			DakaClass c = (DakaClass)mAdapter.getItem(position);
	        mAdapter.toggleSelectItem(c);
		}
	}

	public void replaceAll(Collection<? extends DakaClass> collection){
		mAdapter.replaceAll(collection);
	}

	public void setSelected(DakaClass dakaClass) {
		// Kept apart from the adapter's selection so onClick can tell whether the pick changed.
		selectedClass = dakaClass;
		mAdapter.setSelectItem(dakaClass);
	}
	
	public void clearAllSelected() {
		mAdapter.clearSelectItem();
	}

	public static class DakaClassChooseAdapter extends SetBaseAdapter<DakaClass>{
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.daka_layout_adapter_class_choose_selectable);
			}
			
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			DakaClass dakaClass = (DakaClass)getItem(position);
			holder.setText(R.id.tvName, dakaClass.getName());
			holder.setText(R.id.tvInfo, dakaClass.getDescription());
			// The icon is hidden explicitly in the else branch because convertView may be a
			// recycled row that showed it.
			if(isSelected(dakaClass)){
				holder.show(R.id.ivCheck);
				holder.setImageResId(R.id.ivCheck, R.drawable.gen_icon_check_s);
			}else {
				holder.hide(R.id.ivCheck);
			}
			return convertView;
		}
	}
}

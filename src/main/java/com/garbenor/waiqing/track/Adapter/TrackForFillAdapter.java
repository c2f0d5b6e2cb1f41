/*
 * Reuses TrackAdapter's row binding for tracks being filled into a form, then overrides parts of
 * each row. It hides the checkbox, shows the detail section, numbers each item, and uses a plain
 * background with no submitted flag. canDelete and canEdit expose the delete and money-edit
 * controls. Delete taps go to TrackDeleteListener, and edit taps post TRACK_EDIT_MONEY with the
 * track through AndroidEventManager. Opening details never shows buttons and allows editing only
 * when deletion is allowed.
 */
package com.garbenor.waiqing.track.Adapter;

import android.view.View;
import android.view.ViewGroup;

import com.TrackEventCode;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.Track;
import com.garbenor.waiqing.track.listener.TrackDeleteListener;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.WUtils;

public class TrackForFillAdapter extends TrackAdapter{

	private boolean canDelete;
	private TrackDeleteListener listener;
	
	public TrackForFillAdapter(BaseActivity activity, TrackDeleteListener listener, boolean canDelete, String extraId) {
		// Check mode is off and detail taps are enabled; the given extraId is then stored for
		// detail launches.
		super(activity,false, true);
		this.listener = listener;
		this.canDelete = canDelete;

		setExtraId(extraId);
	}
	
	private boolean canEdit;
	
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
		notifyDataSetChanged();
	}
	public void setEditSubsidy(boolean isedit){
		setCanEditSubsidy(isedit);
        notifyDataSetChanged();
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent binds first, so everything below overrides its visibility and background
		// choices.
		convertView = super.getView(position, convertView, parent);
		Track t = (Track) getItem(position);
		SimpleViewHolder holder = (SimpleViewHolder)convertView.getTag();
		holder.setVisible(R.id.check, false);
		holder.setVisible(R.id.ly_mingxi, true);
		holder.setVisible(R.id.v_3, false);
		if(canDelete){
			holder.findView(R.id.delete).setVisibility(View.VISIBLE);
			holder.findView(R.id.delete).setOnClickListener(this);
			// The tag is refreshed on each bind so a delete tap receives the track this row
			// currently shows.
			holder.findView(R.id.delete).setTag(t);
		}else{
			holder.findView(R.id.delete).setVisibility(View.GONE);
		}
		holder.setVisible(R.id.t_orimoney, false);

		holder.setVisible(R.id.t_reason, false);
		holder.setVisible(R.id.t_reason_line, false);

		if(canEdit){
			holder.setVisible(R.id.ivEdit, true);
			holder.findView(R.id.v_5).setOnClickListener(this);
			holder.findView(R.id.v_5).setTag(t);
		}else{
			// Clearing the listener stops a recycled row from firing an edit after editing has
			// been turned off.
			holder.findView(R.id.v_5).setOnClickListener(null);
			holder.setVisible(R.id.ivEdit, false);
		}

		// position is zero-based, so the first row is labelled with item number 1.
		holder.setText(R.id.tx_mingxi, WUtils.getString(R.string.track_add_track_item,position+1));
		convertView.findViewById(R.id.detail).setBackgroundColor(0xfffffffd);
		holder.setVisible(R.id.t_submit_flag, false);
		return convertView;
	}
	
	@Override
	protected boolean trackDetailCanEdit(){
		return canDelete;
	}
	
	@Override
	public void onClick(View v) {
		// The parent handles the detail and top-info ids; delete and v_5 taps match neither there
		// and are handled only here.
		super.onClick(v);
		if(R.id.delete == v.getId()){
			Track t = (Track) v.getTag();
			listener.onDelete(t);
		}else if(R.id.v_5 == v.getId()){
			Track track = (Track) v.getTag();
			AndroidEventManager.getInstance().runEvent(TrackEventCode.TRACK_EDIT_MONEY, track);
		}
	}
	
	@Override
	protected boolean trackDetailShowButton(){
		return false;
	}
}

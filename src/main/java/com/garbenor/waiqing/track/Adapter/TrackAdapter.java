/*
 * Renders tracks in a list view, with total money, distance converted to kilometres, date and time
 * span, user, addresses and subject, plus an optional checkbox selection mode. The selection is a
 * separate list that is tested with contains and remove, so Track equality decides membership.
 * Taps on the detail area open TrackDetailActivity. Taps on the top info area go to a
 * CheckItemListener when one is set, and open the same screen otherwise. Subclasses change the
 * launch flags through trackDetailShowButton and trackDetailCanEdit.
 */
package com.garbenor.waiqing.track.Adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.Track;
import com.garbenor.waiqing.track.TrackDetailActivity;
import com.garbenor.waiqing.track.TrackUtil;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class TrackAdapter extends SetBaseAdapter<Track> implements View.OnClickListener {
    public interface CheckItemListener{
        public void onItemClick(Object item);
    }
	private boolean showCheck;

	/**
	 * Tracks currently checked; getView, toggleSelect and setTrackInfo all read or change this
	 * list.
	 */
	private List<Track> selected;

	private boolean lookDetail;
	
	private String extraId;

	private CheckItemListener listener;
    private BaseActivity activity;

    public TrackAdapter(BaseActivity activity,boolean showCheck,boolean lookDetail){
        selected = new LinkedList<Track>();
        this.showCheck = showCheck;
        this.lookDetail = lookDetail;
        this.activity=activity;
    }

	public List<Track> getSelected() {
		return selected;
	}
	
	public void setListener(CheckItemListener listener) {
		this.listener = listener;
	}
	/**
	 * Copies the given elements into the existing list; the caller's list is not kept.
	 */
	public void setSelected(List<Track> ts){
		selected.clear();
		selected.addAll(ts);
		notifyDataSetChanged();
	}
	
	public void setExtraId(String extraId) {
		this.extraId = extraId;
	}
	
	private boolean canEditSubsidy = false;
	
	public void setCanEditSubsidy(boolean canEditSubsidy) {
		this.canEditSubsidy = canEditSubsidy;
	}

	/**
	 * Every loaded track whose id is in ids gets the new status. The list is redrawn only if at
	 * least one id matched.
	 */
	public void setStatus(Collection<String> ids,Integer status){
		boolean bModify = false;
		for(Track t : getAllItem()){
			if(ids.contains(t.getId())){
				t.status = status;
				bModify = true;
			}
		}
		if(bModify){
			notifyDataSetChanged();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleViewHolder holder = null;
		// Click listeners are attached only when a row view is first inflated. The clicked track
		// is found later through the view tags, which are refreshed on every bind below.
		if(convertView==null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.view_track_list_item);
			holder = new SimpleViewHolder(convertView);
			convertView.setTag(holder);
			
			if(lookDetail){
				convertView.findViewById(R.id.detail).setOnClickListener(this);
			}
			convertView.findViewById(R.id.top_info).setOnClickListener(this);
		}else{
			holder = (SimpleViewHolder)convertView.getTag();
		}
		
		Track item = (Track) getItem(position);
		
		holder.setText(R.id.t_money, WUtils.getString(R.string.track_money_origin,item.total_money));
		holder.setText(R.id.t_total_distance, WUtils.getString(R.string.track_total_distance,TrackUtil.transM2Km(item.total_distance)));
		// A positive end_time marks a finished track. A track from 09:05 to 11:30 shows "09:05 -
		// 11:30", while one with no end time shows "09:05 - ".
		if (item.end_time > 0) {
			holder.setText(R.id.time, String.format("%s", DateFormatUtils.format(item.start_time, DateFormatUtils.getDateFormat("yyyy-MM-dd"))));
			holder.setText(R.id.time2, String.format("%s - %s", 
					DateFormatUtils.format(item.start_time, DateFormatUtils.getDateFormat("HH:mm")),
					DateFormatUtils.format(item.end_time, DateFormatUtils.getDateFormat("HH:mm"))));
		} else {
			holder.setText(R.id.time, String.format("%s", DateFormatUtils.format(item.start_time, DateFormatUtils.getDateFormat("yyyy-MM-dd"))));
			holder.setText(R.id.time2, String.format("%s - ", 
					DateFormatUtils.format(item.start_time, DateFormatUtils.getDateFormat("HH:mm"))));
		}
		holder.setText(R.id.uname, item.user_name);
		holder.setText(R.id.t_start_address, item.start_address);
		holder.setText(R.id.t_end_address, item.end_address);
        holder.setText(R.id.subject_name, item.subject_name);

		holder.setVisible(R.id.check, showCheck);
		if(showCheck){
			if(selected.contains(item)){
				holder.setImageResId(R.id.check,R.drawable.track_checkbox_input);
			}else{
				holder.setImageResId(R.id.check,R.drawable.track_uncheckbox_input);
			}
		}else{
			// Outside check mode, the submitted flag is shown only for tracks with status 2.
			holder.setVisible(R.id.check, android.view.View.GONE);
			holder.setVisible(R.id.t_submit_flag, item.status == 2);
		}

		// Status 2 gets a light green background and every other status a near-white one. Both
		// branches set a colour so recycled rows never keep the wrong one.
		convertView.findViewById(R.id.detail).setBackgroundColor(item.status == 2 ? 0xffdfffcb : 0xfffffffd);
		convertView.findViewById(R.id.detail).setTag(item);
		convertView.findViewById(R.id.top_info).setTag(item);

		return convertView;
	}
	
	/**
	 * Hook that subclasses override to change the button flag passed to TrackDetailActivity.
	 */
	protected boolean trackDetailShowButton(){
		return !showCheck;
	}
	
	@Override
	public void onClick(View v) {
		if(R.id.detail == v.getId()){
			Track t = (Track) v.getTag();
			// Passes extraId, whether it is non-empty, and canEditSubsidy along with the track id.
			TrackDetailActivity.launchActivity(activity, t.getId(), trackDetailShowButton(),trackDetailCanEdit(),extraId,!TextUtils.isEmpty(extraId),canEditSubsidy);
		}else if(R.id.top_info == v.getId()){
			// With a listener set, top-info taps hand the tapped Track to it instead of opening
			// the detail screen.
			if (listener !=null){
				listener.onItemClick(v.getTag());
			}else {
				Track t = (Track) v.getTag();
				TrackDetailActivity.launchActivity(activity, t.getId(), trackDetailShowButton(),trackDetailCanEdit(),extraId,!TextUtils.isEmpty(extraId),canEditSubsidy);
			}
		}
	}
	
	protected boolean trackDetailCanEdit(){
		return true;
	}
	
	public int getSelectedCount(){
		return selected.size();
	}
	
	public void reset() {
		selected.clear();
		notifyDataSetChanged();
	}

	/**
	 * remove returns false when the track is absent, so that track is added. Tapping an unselected
	 * track selects it, and tapping it again deselects it.
	 */
	public void toggleSelect(Track t) {
		if (!selected.remove(t)) {
			selected.add(t);
		}

		notifyDataSetChanged();
	}

	/**
	 * Matches tracks by id in both the selection and the loaded items, so the new subject name
	 * reaches whichever list holds the track.
	 */
	public void setTrackInfo(String track_id,String subject_name){
        for(Track t:selected){
            if (t.getId().equals(track_id)) {
                t.subject_name=subject_name;
            }
        }
        for(Track t:getAllItem()){
            if (t.getId().equals(track_id)) {
                t.subject_name=subject_name;
            }
        }
        notifyDataSetChanged();
    }
}

/*
 * Lets a user change the subject of a track record from a grid overlay on the track detail screen.
 * When editing is allowed, attaching wires the edit button and fetches the subject list; a later
 * edit click inflates the overlay once and fills it. Picking a grid item pushes a change-subject
 * event through the activity, and when that event ends successfully the shared detail object is
 * updated, the title refreshed and a toast shown. setTrackDetailDTO must be called first, since
 * clicks are ignored while detailDTO is null.
 */
package com.garbenor.waiqing.track.activity.plugin.trackdetail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.ToastManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.track.Adapter.SubjectListAdapter;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.TrackDetailActivity;
import com.garbenor.waiqing.track.entity.SubjectDTO;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackDetailAcitivtyEditSubjectPlugin extends ActivityPlugin<TrackDetailActivity>
implements View.OnClickListener,BaseActivity.OnActivityEventEndPlugin,SubjectListAdapter.CheckedListener{

	private TextView title;
	private TrackDetailDTO detailDTO;
	private ViewGroup view;
	private GridView list;
	private SubjectListAdapter adapter;
	private List<SubjectDTO> data;
	
	/**
	 * Editing defaults to allowed when the intent carries no "canEdit" extra.
	 */
	boolean canEdit(){
		return mActivity.getIntent().getBooleanExtra("canEdit", true);
	}
	
	@Override
	protected void onAttachActivity(TrackDetailActivity activity) {
		super.onAttachActivity(activity);

		title = (TextView) mActivity.findViewById(R.id.title);
		if(canEdit()) {
			mActivity.findViewById(R.id.edit).setOnClickListener(this);
			loadData();
		}
	}
	
	public void setTrackDetailDTO(TrackDetailDTO dto){
		detailDTO = dto;
		title.setText(dto.user_name + " - " + dto.subject_name);
		updateStatus();
	}
	
	public void updateStatus(){
		// A status of 2 hides the edit button even when editing is allowed.
		if(detailDTO.status != 2 && canEdit()){
			mActivity.findViewById(R.id.edit).setVisibility(View.VISIBLE);
		}else{
			mActivity.findViewById(R.id.edit).setVisibility(View.GONE);
		}
	}
	
	private void loadData(){
		mActivity.showXProgressDialog();
		AndroidEventManager.getInstance().pushEventEx("/drivingreimbursement/setting/index", new EventManager.OnEventListener() {
            @Override
            public void onEventRunEnd(Event event) {
            	// The reply can arrive after the screen has closed, so all view work is skipped
            	// then.
            	if(!mActivity.isDestroyed() && !mActivity.isFinishing()){
	            	mActivity.dismissXProgressDialog();
	            	JSONObject obj = (JSONObject) event.getReturnParamAtIndex(0);
	            	if(obj==null){
	            		return;
	            	}
	    			// A missing "list" array yields an empty list rather than null, so showData
	    			// then shows an empty grid instead of fetching again.
	    			JSONArray data = obj.optJSONArray("list");
	    			List<SubjectDTO> list = new ArrayList<>();
					if(data!=null){
						for(int i=0;i<data.length();i++){
							list.add(new SubjectDTO(data.optJSONObject(i)));
						}
					}
					// The list is cached here; if the overlay has not been inflated yet, adapter
					// is null and showData shows nothing until the edit button is clicked.
					TrackDetailAcitivtyEditSubjectPlugin.this.data = list;
					showData();
            	}
            }
        },new Object[0]);
	}
	
	private void initView(){
		// Inflated only on first use and laid over the whole activity content; later calls reuse
		// it.
		if(view==null){
			view = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.view_edit_subject_list, null, false);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        mActivity.addContentView(view, params);

	        list = (GridView) view.findViewById(R.id.list);
	        list.setVerticalSpacing(SystemUtils.dipToPixel(mActivity, 25));
	        list.setHorizontalSpacing(SystemUtils.dipToPixel(mActivity, 20));
	        adapter = new SubjectListAdapter().setListener(this);
	        list.setAdapter(adapter);
	        view.findViewById(R.id.close).setOnClickListener(this);
		}
	}
	
	private void showData() {
		// With no cached list the overlay is hidden and a fetch started, whose callback calls back
		// into this method.
		if(data==null){
			view.setVisibility(View.GONE);
			loadData();
		}else if(adapter!=null){
			// Rows are the item count divided by three columns, rounded up and capped at five; for
			// example, 7 subjects give 3 rows and a height of 3*59-12 = 165 dp, and 20 subjects
			// give 7 rows, capped to 5 (283 dp).
			int lineCount = data.size()/3+(data.size()%3==0?0:1);
			lineCount = Math.min(5, lineCount);
			ViewGroup.LayoutParams params = list.getLayoutParams();
			params.height = SystemUtils.dipToPixel(view.getContext(), lineCount*59-12);
			list.setLayoutParams(params);
			adapter.replaceAll(data);
			// The record's current subject is marked by name.
			adapter.setSelected(detailDTO.subject_name);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(detailDTO==null){
			return;
		}
		if (v.getId() == R.id.edit) {
			initView();
			showData();
			return;
		}else if (v.getId() == R.id.close) {
			view.setVisibility(View.GONE);
			return;
		}
	}

	@Override
	public void onActivityEventEnd(Event event) {
		String code = "/drivingreimbursement/record/changeSubject";
		if(event.isEventCode(code) && event.isSuccess()){
			// The subject comes back as the param that onCheck passed to pushEvent.
			SubjectDTO subject = event.findParam(SubjectDTO.class);
			detailDTO.subject_name = subject.name;
			detailDTO.subject_id = subject.getId();
			setTrackDetailDTO(detailDTO);
			ToastManager.getInstance().show(R.string.toast_modify_success);
		}
	}
	@Override
	public void onCheck(SubjectDTO dto) {
		Map<String, Object> params = new HashMap<>();
		params.put("subject_id", dto.getId());
		params.put("subject_name", dto.name);
		// The activity's id names the record being changed; the overlay closes without waiting for
		// the result.
		params.put("id", mActivity.getId());
		mActivity.pushEvent("/drivingreimbursement/record/changeSubject",params,dto);
		view.setVisibility(View.GONE);
	}
	
}

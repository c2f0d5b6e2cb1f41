/*
 * Shows the list of recorded vehicle tracks fetched through the
 * "/drivingreimbursement/record/list" event, either for browsing or, when launched with "choose"
 * set, as a multi-select picker that returns the chosen tracks. The list is built from sections:
 * an optional draft section, a filter-tip row shown only in select mode, and the TrackAdapter
 * rows. Select mode adds a bottom bar with all, cancel and confirm buttons, whose label shows the
 * live selection count. Two bottom buttons start navigation or free track recording once a
 * face-config check event passes. Reimbursement events registered in onCreate either patch rows in
 * place or trigger a pull-to-refresh.
 */
package com.garbenor.waiqing.track;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.TrackEventCode;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.LoginFinishPlugin;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.activity.fun.SimpleListActivityPlugin;
import com.garbenor.waiqing.adapter.SimpleViewAdapter;
import com.garbenor.waiqing.adapter.wrapper.HideableAdapterWrapper;
import com.garbenor.waiqing.baseui.XScreenView;
import com.garbenor.waiqing.track.Adapter.TrackAdapter;
import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;
import com.garbenor.waiqing.ui.clientvisit2.plugin.BottomViewPlugin;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackActivity extends ListItemActivity<Track> implements TrackAdapter.CheckItemListener{
    
	/**
	 * Created in onCreateSetAdapter; it holds both the rows and the current selection in select
	 * mode.
	 */
	private TrackAdapter adapter;
	
	/**
	 * The three select-bar buttons are only assigned in select mode and stay null otherwise.
	 */
	private TextView sure;
	private TextView cancel;
	private TextView all;
	
	/**
	 * A null selection is replaced by an empty list so onCreateSetAdapter always reads a list
	 * back. The list is cast to Serializable, so callers must pass a serializable implementation
	 * such as ArrayList or LinkedList.
	 */
	public static void launchActivityForResult(Activity activity,int request,List<Track> selected){
		Bundle b = new Bundle();
		b.putBoolean("choose", true);
		if (null == selected) {
			selected = new LinkedList<Track>();
		}
		b.putSerializable("fun_id", "110");
		b.putSerializable("default_values", (Serializable) selected);
		SystemUtils.launchActivityForResult(activity, TrackActivity.class, b, request);
	}
	
	/**
	 * Filter-range text read by the tip row each time it is drawn; set in onBuildHttpValues.
	 */
	private String tip;
	/**
	 * Stays null outside select mode, so the filter-tip updates in onBuildHttpValues are skipped
	 * there.
	 */
	private SimpleViewAdapter filterTipAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		XScreenView xView = (XScreenView) findViewById(R.id.xscreen_view);
		if (isSelectMode()) {
			findViewById(R.id.count).setVisibility(View.GONE);
			View view = SystemUtils.inflate(this, R.layout.view_track_record_select);
			all = (TextView) view.findViewById(R.id.all);
			cancel = (TextView) view.findViewById(R.id.cancel);
			sure = (TextView) view.findViewById(R.id.sure);
			sure.setOnClickListener(this);
			cancel.setOnClickListener(this);
			all.setOnClickListener(this);
			
			// Needs adapter to have been assigned by onCreateSetAdapter before this line; the
			// label starts at the size of the preselected list.
			sure.setText(getString(R.string.btn_ensure, adapter.getSelectedCount()));
			
			xView.addBottomView(view,0,new XScreenView.XScreenLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}else{
			findViewById(R.id.count).setVisibility(View.VISIBLE);
		}
		registerPlugin(new SimpleListActivityPlugin());
		// Carries the mode flag along so it can be passed on from this intent.
		ActivityValueTransfer.addContinueTransValue(getIntent(), "choose", isSelectMode());
		// Each code registered here is delivered to onEventRunEnd below.
		addAndManageEventListener("/drivingreimbursement/record/changeSubject");
		addAndManageEventListener("/drivingreimbursement/approve/add");
		addAndManageEventListener("/drivingreimbursement/cost/add");
		addAndManageEventListener("/drivingreimbursement/cost/edit");
		addAndManageEventListener("/drivingreimbursement/approve/fixMoney");
		addAndManageEventListener("/drivingreimbursement/record/add");
		getTabButtonAdapter().clear();//删除直接添加按钮
		
		List<BottomViewPlugin.ButtonInfo> list = new ArrayList<BottomViewPlugin.ButtonInfo>();
		// The navigation button gets weight 2.0F, while the free-recording button gets its own
		// color and background.
		list.add(new BottomViewPlugin.ButtonInfo(getString(R.string.track_start_navigation), R.drawable.ic_direction, 2.0F));
		list.add(new BottomViewPlugin.ButtonInfo(getString(R.string.track_start_free), R.drawable.ic_map, R.color.blue, R.drawable.common_btn_circle_write));
		BottomViewPlugin bottomViewPlugin = new BottomViewPlugin(list);
		bottomViewPlugin.setListener(this);
		registerPlugin(bottomViewPlugin);
	}
	
	public boolean isSelectMode(){
		return getIntent().getBooleanExtra("choose", false);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The label is refreshed after each change to the selection, so it always matches
		// getSelectedCount.
		if (v == cancel) {
			adapter.reset();
			sure.setText(getString(R.string.btn_ensure, adapter.getSelectedCount()));
		} else if (v == sure) {
			// The selected tracks travel back wrapped as the item of a DataContext under the
			// "result" extra, with RESULT_OK.
			Intent intent = new Intent();
			DataContext context = new DataContext("", "");
			context.setItem((Serializable) adapter.getSelected());
			intent.putExtra("result", context);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (v == all) {
			adapter.setSelected(adapter.getAllItem());
			sure.setText(getString(R.string.btn_ensure, adapter.getSelectedCount()));
		} else if (v.getTag() != null && v.getTag() instanceof BottomViewPlugin.ButtonInfo) {
			final BottomViewPlugin.ButtonInfo buttonInfo = (BottomViewPlugin.ButtonInfo) v.getTag();
			final Bundle bundle = new Bundle();
			
			if (buttonInfo.name.equals(getString(R.string.track_start_navigation))) {
				// A free recording already running blocks a navigation start; only an
				// informational dialog is shown.
				if (TrackService.isStartTrackRecord() && !TrackService.isNavigation()) {
					showYesNoDialog(R.string.ok, 0, R.string.track_start_free_message, R.string.qr_code_notification, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				} else {
					// The realtime screen opens only after TRACK_JUDGE_STATUS_PASS arrives; the
					// listener fires once, so each tap needs its own pass event.
					AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getTrackFaceConfigEventCode(), new Object[] {});
					AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.TRACK_JUDGE_STATUS_PASS, new EventManager.OnEventListener() {
						
						@Override
						public void onEventRunEnd(Event event) {
							TrackService.setPreviousActivityName(TrackActivity.this.getClass().getName());
							
							bundle.putBoolean("isNavigation", true);
							Intent intent = new Intent(TrackActivity.this, TrackRealtimeActivity.class);
							intent.putExtras(bundle);
							// REORDER_TO_FRONT brings an existing TrackRealtimeActivity forward
							// instead of stacking a new one.
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
						}
					});
				}
			} else if (buttonInfo.name.equals(getString(R.string.track_start_free))) {
				// Mirror of the navigation branch: a navigation recording already running blocks a
				// free start.
				if (TrackService.isStartTrackRecord() && TrackService.isNavigation()) {
					showYesNoDialog(R.string.ok, 0, R.string.track_start_navigation_message, R.string.qr_code_notification, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				} else {
					AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getTrackFaceConfigEventCode(), new Object[] {});
					AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.TRACK_JUDGE_STATUS_PASS, new EventManager.OnEventListener() {
						
						@Override
						public void onEventRunEnd(Event event) {						
							TrackService.setPreviousActivityName(TrackActivity.this.getClass().getName());
							
							bundle.putBoolean("isNavigation", false);
							Intent intent = new Intent(TrackActivity.this, TrackRealtimeActivity.class);
							intent.putExtras(bundle);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
						}
					});
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		// Runs before the layout is inflated; the title depends on the mode.
		ba.mTitleTextStringId = isSelectMode() ? R.string.fun_track_select : R.string.fun_track_car;
		ba.mActivityLayoutId = R.layout.activity_track_record_pulltorefresh;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// Sections are added in order: draft, then filter tip, then records, and the list shows
		// them in that order.
		SectionAdapter adapter = new SectionAdapter();
		if (getFunctionConfiguration().hasDraft()) {
			mDraftAdapter = onCreateDraftAdapter();
			if (mDraftAdapter != null) {
				BaseAdapter draftAdapter = mDraftAdapter;
				// Each wrap plugin wraps the result of the previous one, so the last plugin
				// returned becomes the outermost adapter.
				for (ListItemActivity.DraftAdapterWrapPlugin wrap : getPlugins(ListItemActivity.DraftAdapterWrapPlugin.class)) {
					draftAdapter = wrap.onWrapDraftAdapter(draftAdapter);
				}
				HideableAdapterWrapper hideableAdapterWrapper = new HideableAdapterWrapper(draftAdapter);
				// The hideable draft wrapper is registered with the empty checker so the draft
				// section counts when deciding whether the list is empty.
				mAdapterEmptyChecker.addCheckAdapter(hideableAdapterWrapper);
				mDraftHideable = hideableAdapterWrapper;
				adapter.addSection(hideableAdapterWrapper);
			}
		}
		if (isSelectMode()) {
			filterTipAdapter = new SimpleViewAdapter(R.layout.view_track_filter_tip) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView tv = (TextView) view.findViewById(R.id.tip);
					// Reading tip at render time is what lets notifyDataSetChanged pick up a new
					// filter text.
					tv.setText(TrackActivity.this.tip);
					return view;
				}
			};
			// Hidden until a time filter is applied.
			filterTipAdapter.setIsShow(false);
			adapter.addSection(filterTipAdapter);
		}
		SetBaseAdapter<Track> setAdapter = onCreateSetAdapter();
		BaseAdapter baseAdapter = setAdapter;
		// mSetAdapter keeps the unwrapped TrackAdapter while the section receives the wrapped one.
		mSetAdapter = setAdapter;
		for (ListItemActivity.SetAdapterWrapPlugin wrap : getPlugins(ListItemActivity.SetAdapterWrapPlugin.class)) {
			baseAdapter = wrap.onWrapSetAdapter(baseAdapter);
		}
		adapter.addSection(baseAdapter);
		return adapter;
	}
	
	@Override
	protected SetBaseAdapter<Track> onCreateSetAdapter() {
		// The mode flag is passed for both constructor options.
		adapter = new TrackAdapter(this,isSelectMode(),isSelectMode());
		if(isSelectMode() ){
			List<Track> selected = (List<Track>) getIntent().getSerializableExtra("default_values");
			// Tracks handed in by launchActivityForResult start out selected; the item listener is
			// only attached in select mode, so onItemClick(Object) only runs there.
			adapter.setSelected(selected);
			adapter.setListener(this);
		}
		return adapter;
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if (event.isSuccess()) {
			JSONObject object = event.findReturnParam(JSONObject.class);
			// On success, static_data.total fills the count view; a malformed total is rethrown as
			// an unchecked exception rather than ignored.
			if (object.has("static_data")) {
				try {
					JSONObject staticDate = object.getJSONObject("static_data");
					TextView tv = (TextView) findViewById(R.id.count);
					tv.setText(WUtils.getString(R.string.track_record_count, staticDate.getInt("total")));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	@Override
	public void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		// A time filter is detected by the presence of start_time, and end_time is then read as
		// well; both are parsed with Long.valueOf, so non-numeric values throw
		// NumberFormatException.
		if (values.containsKey("start_time")) {
			if (filterTipAdapter != null) {
				// The tip reads as "label: start~end" using the pattern yyyy-M-d, so months and
				// days are not zero-padded.
				tip = String.format("%s: %s~%s", WUtils.getString(R.string.track_record_filter_time), 
						DateFormatUtils.format(Long.valueOf(values.get("start_time")), new SimpleDateFormat("yyyy-M-d")), 
						DateFormatUtils.format(Long.valueOf(values.get("end_time")), new SimpleDateFormat("yyyy-M-d")));
				filterTipAdapter.notifyDataSetChanged();
				filterTipAdapter.setIsShow(true);
			}
		} else {
			if (filterTipAdapter != null) {
				tip = "";
				filterTipAdapter.notifyDataSetChanged();
				filterTipAdapter.setIsShow(false);
			}
		}
		if (isSelectMode()) {
			// Added after the base values, so in select mode the request always carries
			// for_driving=1.
			values.put("for_driving", "1");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object object, View view) {
		// In select mode a row tap toggles that track instead of opening it.
		if (isSelectMode()) {
			adapter.toggleSelect((Track) object);
			sure.setText(getString(R.string.btn_ensure, adapter.getSelectedCount()));
		} else {
			super.onItemClick(parent, object, view);
		}
	}

	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// A subject change updates the matching row in place, using the id and subject_name from
		// the request parameters.
		if (event.isEventCode("/drivingreimbursement/record/changeSubject")) {
			if (event.isSuccess()) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> httpValues = (HashMap<String, String>) event
						.findParam(HashMap.class);
				adapter.setTrackInfo(httpValues.get("id"),httpValues.get("subject_name"));
			} 
		} else if (event.isEventCode("/drivingreimbursement/approve/add")) {
			if (event.isSuccess()) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> httpValues = event.findParam(HashMap.class);
				String ids = httpValues.get("driving_record_ids");
				if (!TextUtils.isEmpty(ids)) {
					// The comma-separated ids, for example "3,7", become ["3","7"], and each of
					// those rows gets status 2 before the list is refreshed anyway.
					adapter.setStatus(Arrays.asList(ids.split(",")), 2);
				}
				mPullToRefreshPlugin.startRefresh();
			}
		} else if (event.getEventCode() == TrackEventCode.TRACK_RECORD_COMPLETE) {
			mPullToRefreshPlugin.startRefresh();
		} else if (event.isEventCode("/drivingreimbursement/cost/add") || 
				event.isEventCode("/drivingreimbursement/cost/edit") ||
				event.isEventCode("/drivingreimbursement/approve/fixMoney") ||
				event.isEventCode("/drivingreimbursement/record/add")) {
			if (event.isSuccess()) {
				mPullToRefreshPlugin.startRefresh();
			}
		}
	}
	
	@Override
	public String onGetLoadEventCode() {
		// The base list loads its data through this event code.
		return "/drivingreimbursement/record/list";
	}
	
	@Override
	protected Class<?> getFillActivityClass(Bundle bundle) {
		// Adding or filling an entry opens the realtime tracking screen.
		return TrackRealtimeActivity.class;
	}
	
	@Override
	protected String getAddText() {
		// Select mode uses an empty add label in place of the inherited one.
		return isSelectMode() ? "" : super.getAddText();
	}

	@Override
	public void onItemClick(Object object) {
		if (isSelectMode()) {
			adapter.toggleSelect((Track) object);
			sure.setText(getString(R.string.btn_ensure, adapter.getSelectedCount()));
		}
	}
}
